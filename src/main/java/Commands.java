/*
 * Gathers the program's shared static services: MySQL access over JDBC, SMTP mail with a resend
 * interval, and log4j logging to named loggers. The constructor loads db.url, db.user and
 * db.password through Config into static fields that every query reads, so an instance must be
 * created before the first database call. The mail settings and flags are public static fields
 * that this class reads but only sets to defaults. Each database method loads the MySQL driver,
 * opens its own connection, runs its statement and closes everything, logging most failures
 * through scriviLogError instead of rethrowing them. The getDbValueDisp methods read an ambiente's
 * key/value rows into the logic object taken from ambiente.getLogica(), and updateStatoDispositivo
 * writes a device state only when its two check queries allow it.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

//classe per tutti i comandi piu' importanti 
public class Commands 
{
	/**
	 * Assigned only in the constructor and read only there. It is static, so every new Commands
	 * replaces it.
	 */
	private static Config conf; //oggetto per prendere i parametri di configurazione
	/**
	 * The database methods append "?user=...&password=..." to this value. It is therefore expected
	 * to be a JDBC MySQL URL with no query string of its own.
	 */
	public static String url; //url database
	public static String user; //username database
	/**
	 * Sent as part of the connection URL string on every connection, not through a Properties
	 * object.
	 */
	public static String password; //password di accesso al database
	
	//campi relativi ai parametri di invio mail
	public static String username = ""; //username dell'account
	/**
	 * Used only by transport.connect, together with host and username.
	 */
	public static String passwordMail = ""; //password dell'account
	/**
	 * An empty host stops all three mail methods before they connect. The message is still built
	 * first, and the debug timing is still written.
	 */
	public static String host = ""; //indirizzo del server SMTP
	/**
	 * Used both as mail.smtp.port and as the socket factory port. Combined with SSLSocketFactory,
	 * this makes JavaMail open a TLS connection from the first byte on that port.
	 */
	public static String porta = ""; //numero di porta del server SMTP
	/**
	 * Stored as a string property, so the text put in mail.smtp.auth (for example "true") is what
	 * JavaMail reads.
	 */
	public static String auth = ""; //impostazione dell'ATTRIBUTO authentication
	/**
	 * Parsed with InternetAddress.parse, so a comma-separated list sends to several recipients. A
	 * null or empty value skips the send.
	 */
	public static String destinatario = ""; //indirizzo del destinatario
	public static String mittente = ""; //indirizzo del mittente
	/**
	 * Put after "Salve, " on the first line of every mail body.
	 */
	public static String nomeAzienda = ""; //nome dell'azienda che sfrutta il servizio
	
	//campi relativi all'invio o meno delle mail dei dispositivi
	public static boolean mail_info = false; //se true invia le mail di tipo info
	public static boolean mail_warning = false; //se true invia le mail di tipo warning
	public static boolean mail_error = false; //se true invia le mail di tipo error
	public static boolean mail_start = false; //se true invia le mail di tipo start
	public static boolean refresh_program = false; //flag di ricaricamento del programma
	/**
	 * Master switch for the mail methods. When it is false, invioMail and invioMailAllarme return
	 * dataMail unchanged, and invioMailAllarmeAttivazione does nothing.
	 */
	public static boolean mail_general = false; //se true invia o meno tutte le mail
	/**
	 * When false, scriviLogDebug returns before log4j is even configured, so the debug logger
	 * receives nothing.
	 */
	public static boolean debug_program = false; //se true scrive o no il file di log debug
	
	/**
	 * The last message written by scriviLogInfo. It starts as null, so the first message is always
	 * written because equals(null) is false. It is static and shared by every caller.
	 */
	private static String strLogInfoOld;
	/**
	 * The last message written by scriviLogError. It is kept apart from strLogInfoOld, so an info
	 * line never suppresses an error line.
	 */
	private static String strLogErrorOld;
	
	//costruttore che inizializza i campi con i dati di access
	public Commands()
	{
		// Every construction re-reads the configuration and overwrites the static url, user and
		// password used by all the static query methods.
		conf = new Config();
		url = conf.getPropertyValue("db.url");
		user = conf.getPropertyValue("db.user");
		password = conf.getPropertyValue("db.password");
	}
	
	//metodo che converte una data in stringa in formato OffsetDateTime
	public OffsetDateTime ConvertDate(String data_stringa)
	{		
		OffsetDateTime offDateTime = null;
		// The literal "none" gives null. Any other text gets a "Z" appended, so it must be an ISO
		// local date-time with no offset. It is parsed as UTC, then shifted to the JVM default
		// zone's offset. A null argument throws NullPointerException at equals.
		if(!data_stringa.equals("none")) offDateTime = Instant.parse(data_stringa + "Z").atZone(ZoneId.systemDefault()).toOffsetDateTime();
		return offDateTime;
	}

	//metodo che converte una data in stringa in formato OffsetDateTime
	public OffsetDateTime ConvertDateShort(String data_stringa)
	{
		// Drops the last character and appends ":00.000Z". An input shaped like yyyy-MM-ddTHH:mmZ
		// therefore becomes yyyy-MM-ddTHH:mm:00.000Z, read as UTC and moved to the system zone. An
		// empty string makes substring(0, -1) throw StringIndexOutOfBoundsException.
		OffsetDateTime offDateTime = Instant.parse(data_stringa.substring(0,data_stringa.length()-1)+":00.000Z").atZone(ZoneId.systemDefault()).toOffsetDateTime();
		return offDateTime;
	}
	
	//METODO per l'invio mail
	public  static long invioMail(long dataMail, double timeNotifica, String oggetto_mail, String messaggio, boolean tipo_mail) throws NoSuchProviderException, AddressException, MessagingException, FileNotFoundException, IOException
	{
		// Throttled sender. The caller keeps the returned timestamp and passes it back as
		// dataMail, so a new mail goes out only after timeNotifica milliseconds. Example: the last
		// send was 30000 ms ago and timeNotifica is 60000; 30000 > 60000 is false, so dataMail
		// comes back unchanged. A dataMail of 0 lets the first call through.
		if(Commands.mail_general)
		{
			//velocizzazione codice
			long dataInizio = System.currentTimeMillis();
		
			// Taken once, and used both for the interval check and as the new returned timestamp.
			long date1 = new Date().getTime();
			// The comparison is strict, so an elapsed time exactly equal to timeNotifica does not
			// send yet.
			if((date1 - dataMail) > timeNotifica)
			{
				// Any failure inside is logged, not rethrown, and date1 is still returned below. A
				// failed attempt therefore restarts the waiting interval just like a successful
				// one.
				try
				{
					Properties prop = new Properties();
					prop.put("mail.smtp.host", Commands.host);
					prop.put("mail.smtp.port", Commands.porta);
					prop.put("mail.smtp.auth", Commands.auth);
					prop.put("mail.smtp.socketFactory.port", Commands.porta);
					// This and the socketFactory.port entry make the SMTP connection use implicit
					// TLS instead of a plain connection.
					prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					//oggetto per la creazione del messaggio (indirizzi mittente e destinatario)
					Session session = Session.getInstance(prop);
					// Obtaining the transport does not connect. A connection is made only inside
					// the guarded block below.
					Transport transport = session.getTransport("smtp");
					//oggetto del messaggio
					Message message = new MimeMessage(session);
					message.setFrom(new InternetAddress(Commands.mittente));
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Commands.destinatario));
					message.setSubject(oggetto_mail);
					// The body is the greeting line with nomeAzienda, a newline, then the caller's
					// text.
					message.setText("Salve, " + Commands.nomeAzienda + "\n" + messaggio);
					
					// When tipo_mail is false, nothing is sent, but date1 is still returned, so
					// the caller's interval restarts as if a mail had gone out.
					if(tipo_mail)
					{
						// Sending needs a non-empty host and a non-empty destinatario. Otherwise
						// the method falls through, still treating the attempt as done.
						if(!Commands.host.equals("") && Commands.destinatario != null && !Commands.destinatario.equals(""))
						{
							// Connects using the explicit host and credentials, so the
							// mail.smtp.auth property only decides whether the provider
							// authenticates with them.
							transport.connect(Commands.host, Commands.username, Commands.passwordMail);
							transport.sendMessage(message, message.getAllRecipients());
							// Reached only when sendMessage succeeds. If it throws, the catch
							// below runs without reaching this close.
							transport.close();
						}
					}
					Commands.scriviLogDebug("Il metodo invioMail in Commands ha impiegato: " + (System.currentTimeMillis()- dataInizio));
				} catch (Exception e)
				{
			        // Goes through scriviLogError, so the same error text repeated on consecutive
			        // attempts is written only once.
			        Commands.scriviLogError("Errore durante l'invio mail (" + e.getMessage() + ")");
				}
				// Returned on both success and failure, marking when this attempt started.
				return date1;
			}else
			{
				// The interval has not passed, so the old timestamp is kept and the caller keeps
				// waiting from the same point.
				return dataMail;
			}
		}else
		{
			// Mail is disabled, so the timestamp is unchanged and the clock is not read.
			return dataMail;
		}
	}
	

	//METODO per l'invio mail
	public  static long invioMailAllarme(long dataMail, double timeNotifica, String oggetto_mail, String messaggio, boolean tipo_mail) throws NoSuchProviderException, AddressException, MessagingException, FileNotFoundException, IOException
	{
		// Same throttling, send conditions and return rules as invioMail; only the debug label
		// differs. With timeNotifica = 0, any positive elapsed time sends.
		if(Commands.mail_general)
		{
			//velocizzazione codice
			long dataInizio = System.currentTimeMillis();
		
			long date1 = new Date().getTime();
			// Strict comparison, as in invioMail: equal elapsed time does not send.
			if((date1 - dataMail) > timeNotifica)
			{
				try
				{
					Properties prop = new Properties();
					prop.put("mail.smtp.host", Commands.host);
					prop.put("mail.smtp.port", Commands.porta);
					prop.put("mail.smtp.auth", Commands.auth);
					prop.put("mail.smtp.socketFactory.port", Commands.porta);
					prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					//oggetto per la creazione del messaggio (indirizzi mittente e destinatario)
					Session session = Session.getInstance(prop);
					Transport transport = session.getTransport("smtp");
					//oggetto del messaggio
					Message message = new MimeMessage(session);
					message.setFrom(new InternetAddress(Commands.mittente));
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Commands.destinatario));
					message.setSubject(oggetto_mail);
					message.setText("Salve, " + Commands.nomeAzienda + "\n" + messaggio);
					
					// With tipo_mail false, no mail is sent, yet date1 is returned below and
					// restarts the interval.
					if(tipo_mail)
					{
						if(!Commands.host.equals("") && Commands.destinatario != null && !Commands.destinatario.equals(""))
						{
							transport.connect(Commands.host, Commands.username, Commands.passwordMail);
							transport.sendMessage(message, message.getAllRecipients());
							transport.close();
						}
					}
					Commands.scriviLogDebug("Il metodo invioMailAllarme in Commands ha impiegato: " + (System.currentTimeMillis()- dataInizio));
				} catch (Exception e)
				{
			        Commands.scriviLogError("Errore durante l'invio mail (" + e.getMessage() + ")");
				}
				// The new timestamp for the caller to store, whether or not the send succeeded.
				return date1;
			}else
			{
				return dataMail;
			}
		}else
		{
			return dataMail;
		}
	}
	
	//Metodo invio mail di allerta ALLARME
	public  static void invioMailAllarmeAttivazione(String oggetto_mail, String messaggio) throws NoSuchProviderException, AddressException, MessagingException, FileNotFoundException, IOException
	{
		// Unthrottled: with mail_general on, each call tries to send right away, with no timestamp
		// or type flag. Nothing is returned, so the caller cannot see a failure; it is only
		// logged.
		if(Commands.mail_general)
		{
			//velocizzazione codice
			long dataInizio = System.currentTimeMillis();
		
			try
			{
				Properties prop = new Properties();
				prop.put("mail.smtp.host", Commands.host);
				prop.put("mail.smtp.port", Commands.porta);
				prop.put("mail.smtp.auth", Commands.auth);
				prop.put("mail.smtp.socketFactory.port", Commands.porta);
				prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				//oggetto per la creazione del messaggio (indirizzi mittente e destinatario)
				Session session = Session.getInstance(prop);
				Transport transport = session.getTransport("smtp");
				//oggetto del messaggio
				Message message = new MimeMessage(session);
				message.setFrom(new InternetAddress(Commands.mittente));
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Commands.destinatario));
				message.setSubject(oggetto_mail);
				message.setText("Salve, " + Commands.nomeAzienda + "\n" + messaggio);
				

				// The same host and recipient guard as the throttled senders, but here it is the
				// only condition before sending.
				if(!Commands.host.equals("") && Commands.destinatario != null && !Commands.destinatario.equals(""))
				{
					transport.connect(Commands.host, Commands.username, Commands.passwordMail);
					transport.sendMessage(message, message.getAllRecipients());
					transport.close();
				}
				Commands.scriviLogDebug("Il metodo invioMailAllarmeAttivazione in Commands ha impiegato: " + (System.currentTimeMillis()- dataInizio));
			} catch (Exception e)
			{
		        // Failures are only logged, and scriviLogError drops a message identical to the
		        // previous one.
		        Commands.scriviLogError("Errore durante l'invio mail (" + e.getMessage() + ")");
			}
		}
	}
	
	//metodo per scrivere una stringa nel file di log per i dispositivi
	public static void scriviLogDisp(String strLog)
	{
		// Re-reads log4j.properties from the working directory on every call, so changes to that
		// file apply at the next log line. Where the "disp" logger writes is decided there.
		PropertyConfigurator.configure("log4j.properties");
		Logger disp = Logger.getLogger("disp");
		disp.info(strLog);
	}
	
	
	//metodo per scrivere una stringa nel file di log per la logica
	public static void scriviLogLogica(String strLog)
	{
		// Same per-call reconfiguration as scriviLogDisp. Output goes to the "logica" logger at
		// info level.
		PropertyConfigurator.configure("log4j.properties");
		Logger logica = Logger.getLogger("logica");
		logica.info(strLog);
	}
	
	//metodo per scrivere una stringa nel file di log per tutto il programma (ignora le ripetizioni consecutive)
	public static void scriviLogInfo(String strLog)
	{
		PropertyConfigurator.configure("log4j.properties");
		Logger info = Logger.getLogger("info");
		// Skips a message only when it matches the last one written. Example: "A", "A", "B", "A"
		// writes A, B, A. A null strLog throws NullPointerException here.
		if(!strLog.equals(strLogInfoOld))
		{
			info.info(strLog);
			// Updated only when a line is actually written, so the comparison is always against
			// the last logged text.
			strLogInfoOld = strLog;
		}
	}
	
	
	//metodo per scrivere una stringa nel file di log per gli errori del programma (ignora le ripetizioni consecutive)
	public static void scriviLogError(String strLog)
	{
		PropertyConfigurator.configure("log4j.properties");
		Logger error = Logger.getLogger("error");
		// The same consecutive-duplicate rule as scriviLogInfo, kept in its own field and written
		// at error level.
		if(!strLog.equals(strLogErrorOld))
		{
			error.error(strLog);
			strLogErrorOld = strLog;
		}
	}
	
	//metodo per scrivere una stringa nel file di log per il debug del programma
	public static void scriviLogDebug(String strLog)
	{
		// The flag is checked before configuring log4j. The line must then also pass the "debug"
		// logger's level set in log4j.properties.
		if(debug_program)
		{
			PropertyConfigurator.configure("log4j.properties");
			Logger debug = Logger.getLogger("debug");
			debug.debug(strLog);
		}
	}
	
	
	/**
	 * Returns its argument unchanged; no formatting is applied.
	 */
	public static String createStringLog(String tipoLogDispostivo)
	{
		return tipoLogDispostivo;
	}
	
	/**
	 * Runs the given SQL text as it is, with no parameters. Returns true when execute completes
	 * and false on any exception, which is printed and logged. The caller gets a status, never a
	 * row count.
	 */
	public static boolean dbInsertUpdateZigbee (String sqlCommand) throws SQLException, ClassNotFoundException 
	{
		
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Connection conn = null;
		Statement st = null;

		try
		{
			// Loads the MySQL Connector/J driver class so DriverManager can resolve the jdbc:mysql
			// URL. Here it sits inside the try, so a missing driver returns false instead of
			// throwing.
			Class.forName("com.mysql.cj.jdbc.Driver");
			
			// A new connection is opened per call, with no pooling. The credentials travel in the
			// URL query string.
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			st.execute(sqlCommand);

			st.close();
			conn.close();
			// Debug timing is written only on success. The catch path logs an error instead.
			Commands.scriviLogDebug("A fare il dbInsertUpdateZigbee in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			return true;
		} catch (Exception e){
			e.printStackTrace();
			try 
			{ 
				// Each close is guarded by a null check, because the failure may have happened
				// before the connection or statement existed.
				if (conn != null) conn.close();						
				if (st != null)st.close();
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			// Includes the driver's message, so the same failure repeated back to back is logged
			// once by scriviLogError.
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: dbInsertUpdateZigbee" + " | Class: " + Commands.class.getSimpleName());
			return false;
		}
	}
	
	//Seleziona le configurazioni di tutti gli ambienti
	public static ArrayList<Ambiente> dbSelectConfigurazioneAmbiente (String sqlCommand) throws SQLException, ClassNotFoundException, AddressException, MessagingException, NoSuchProviderException, IOException 
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		// Outside the try, so a missing driver throws ClassNotFoundException to the caller instead
		// of being logged.
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		// Created before the try, so if a later row fails, the ambienti already added are still
		// returned.
		ArrayList<Ambiente> listaAmbienti = new ArrayList<Ambiente>();
		
		try
		{
			// The query text comes from the caller and is executed as it is. Its result must
			// provide the columns id, nomeAmbiente, nomeLogica and attivo.
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			rs = st.executeQuery(sqlCommand);
			//Legge i risultati della query
			while (rs.next())
			{	
				// Each row builds a fresh Ambiente bound to the DeviceDiscover from
				// getDeviceDiscover().
				Ambiente ambiente = new Ambiente(DeviceDiscover.getDeviceDiscover());
				ambiente.setKey(rs.getString("id"));
				ambiente.setNome(rs.getString("nomeAmbiente"));
				ambiente.setTipoLogica(rs.getString("nomeLogica"));
				String stringAttivo = rs.getString("attivo");
				
				// Only the exact text "1" activates the ambiente; any other text deactivates it. A
				// null attivo throws NullPointerException, which ends the loop through the catch.
				if(stringAttivo.equals("1"))
				{
					ambiente.setAttivo(true);
				}else
				{
					ambiente.setAttivo(false);
				}
				
				// Runs before the add, so if refreshConf throws, that ambiente is left out and the
				// remaining rows are not read.
				ambiente.getLogica().refreshConf();
				listaAmbienti.add(ambiente);
			}
			rs.close();
			st.close();
			conn.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();

			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: dbSelectConfigurazioneAmbiente" + " | Class: " + Commands.class.getSimpleName());
		} 
		// Reached on both the success and the error path, so the timing covers failed loads too.
		Commands.scriviLogDebug("A fare il dbSelectConfigurazioneAmbiente in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
		return listaAmbienti;
	}
	
	
	//seleziona le configurazioni di logica per ciascun  ambiente di tipo sala server
	public static String getDbValueDispAmbienteSalaServer (Ambiente ambiente, DeviceDiscover dd) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		// Outside the try, like the other getDbValueDisp methods, so ClassNotFoundException
		// reaches the caller.
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			// Reads every key/value row for this ambiente. The key is written into the SQL text as
			// is, with no bound parameter.
			rs = st.executeQuery("SELECT * FROM zigbee_configurazioneAmbienteDispositivo WHERE ext_id_ambiente = " + ambiente.getKey());
			String valore = null;
			String chiave = "";
			// If this ambiente's logic is not a SalaServer, the cast throws ClassCastException.
			// The catch logs it, null is returned, and resetArray is never called.
			SalaServer ss = (SalaServer) ambiente.getLogica();
			// Called before any row is applied, so whatever it resets happens before the setLista
			// calls below add the devices read now.
			ss.resetArray();
			
			while (rs.next()) 
			{
				// No null check: a null chiave or valore throws NullPointerException at equals,
				// which ends the loop in the catch. Settings applied from earlier rows stay in
				// place.
				chiave = rs.getString("chiave");
				//per la luce
				if(chiave.equals("light.luce") && !rs.getString("valore").equals(""))
				{
					// valore holds a device name, looked up through the DeviceDiscover passed in.
					// Each light.luce row makes one setListaLuce call, so several rows pass
					// several lights.
					Luce luce = (Luce) dd.getDispositivoByName(rs.getString("valore"));
					ss.setListaLuce(luce);
				}
				
				//per l'interruttore
				if(chiave.equals("light.interruttore") && !rs.getString("valore").equals(""))
				{
					Interruttore interruttore = (Interruttore) dd.getDispositivoByName(rs.getString("valore"));
					ss.setListaInterruttore(interruttore);
				}
				
				//per temperatura
				if(chiave.equals("sensor.temperatura") && !rs.getString("valore").equals(""))
				{
					SensoreTemperatura sensoreTemperatura = (SensoreTemperatura) dd.getDispositivoByName(rs.getString("valore"));
					ss.setListaSensoreTemperatura(sensoreTemperatura);
				}
				//per contatto
				if(chiave.equals("sensor.contatto") && !rs.getString("valore").equals(""))
				{
					SensoreContatto sensoreContatto = (SensoreContatto) dd.getDispositivoByName(rs.getString("valore"));
					ss.setListaSensoreContatto(sensoreContatto);
				}
				//per sirena
				if(chiave.equals("light.sirena") && !rs.getString("valore").equals(""))
				{
					Sirena sensoreSirena = (Sirena) dd.getDispositivoByName(rs.getString("valore"));
					ss.setListaSirena(sensoreSirena);
				}
				//parametri di settaggio temperatura
				if(chiave.equals("sensor.temperatura.Max") && !rs.getString("valore").equals(""))
				{
					// Parsed as a double, so "22.5" becomes 22.5. Non-numeric text throws
					// NumberFormatException, which stops the loop through the catch.
					ss.setTempMax(Double.parseDouble(rs.getString("valore")));
				}
				
				if(chiave.equals("sensor.temperatura.Min") && !rs.getString("valore").equals(""))
				{
					ss.setTempMin(Double.parseDouble(rs.getString("valore")));
				}
				
				if(chiave.equals("sensor.temperatura.Alta") && !rs.getString("valore").equals(""))
				{
					ss.setTempAlta(Double.parseDouble(rs.getString("valore")));
				}
				
				if(chiave.equals("light.colore.temperatura.Max") && !rs.getString("valore").equals(""))
				{
					// The key light.colore.temperatura.Max sets the red colour value, and the Min
					// key below sets the blue one.
					ss.setColoreRosso(Integer.parseInt(rs.getString("valore")));
				}
				
				if(chiave.equals("light.colore.temperatura.Min") && !rs.getString("valore").equals(""))
				{
					ss.setColoreBlu(Integer.parseInt(rs.getString("valore")));
				}
				
				//Parametri di settaggio notifiche
				if(chiave.equals("notifica.ok") && !rs.getString("valore").equals(""))
				{
					// The notifica values are parsed as int, so a decimal such as "1.5" throws and
					// ends the loop through the catch.
					ss.setIntervalloNotificaOk(Integer.parseInt(rs.getString("valore")));
				}
				
				if(chiave.equals("notifica.alert") && !rs.getString("valore").equals(""))
				{
					ss.setIntervalloNotificaAlert(Integer.parseInt(rs.getString("valore")));
				}
				
				if(chiave.equals("notifica.alarm") && !rs.getString("valore").equals(""))
				{
					ss.setIntervalloNotificaAlarm(Integer.parseInt(rs.getString("valore")));
				}
				
				if(chiave.equals("notifica.end") && !rs.getString("valore").equals(""))
				{
					ss.setIntervalloNotificaEnd(Integer.parseInt(rs.getString("valore")));
				}
				
				//parametri di settaggio orario
				if(chiave.equals("orario.inizioLavoro") && !rs.getString("valore").equals(""))
				{
					// orario.inizioLavoro and orario.fineLavoro are parsed as plain int values,
					// not as time strings.
					ss.setOrarioInizioLavoro(Integer.parseInt(rs.getString("valore")));
				}
				
				if(chiave.equals("orario.fineLavoro") && !rs.getString("valore").equals(""))
				{
					ss.setOrarioFineLavoro(Integer.parseInt(rs.getString("valore")));
				}
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il getDbValueDispAmbienteSalaServer in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			// valore is never assigned above, so a successful load returns null, the same as the
			// catch branch.
			return valore;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: getDbValueDispAmbienteSalaServer" + " | Class: " + Commands.class.getSimpleName());
			// Returned after the error is logged. Logic settings applied before the failure are
			// not undone.
			return null;
		}
	}
	
	
	//seleziona le configurazioni di logica per i dispositivi di tipo controllo accessi
	public static String getDbValueDispAmbienteControlloAccessi (Ambiente ambiente, DeviceDiscover dd) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM zigbee_configurazioneAmbienteDispositivo WHERE ext_id_ambiente = " + ambiente.getKey());
			String valore = null;
			String chiave = "";
			// Fails with ClassCastException, logged by the catch, when the ambiente's logic is not
			// a ControlloAccessi.
			ControlloAccessi ca = (ControlloAccessi) ambiente.getLogica();
			ca.resetArray();
			
			while (rs.next()) 
			{
				chiave = rs.getString("chiave");
				
				// Unlike SalaServer, null or empty keys and values are skipped here instead of
				// ending the loop.
				if(chiave != null && !chiave.equals(""))
				{
					//per la luce
					if(chiave.equals("light.luce") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						Luce luce = (Luce) dd.getDispositivoByName(rs.getString("valore"));
						ca.setListaLuce(luce);
					}
					
					//per il contatto
					if(chiave.equals("sensor.contatto") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						SensoreContatto sensoreContatto = (SensoreContatto) dd.getDispositivoByName(rs.getString("valore"));
						ca.setListaSensoreContatto(sensoreContatto);
					}
					
					//per il pulsante
					if(chiave.equals("sensor.pulsante") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						// sensor.pulsante rows are cast to SensoreSwitch and passed to
						// setListaSensorePulsante.
						SensoreSwitch sensoreSwitch = (SensoreSwitch) dd.getDispositivoByName(rs.getString("valore"));
						ca.setListaSensorePulsante(sensoreSwitch);
					}
					
					//per il sensore di presenza
					if(chiave.equals("sensor.presenza") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						SensorePresenza sensorePresenza = (SensorePresenza) dd.getDispositivoByName(rs.getString("valore"));
						ca.setListaSensorePresenza(sensorePresenza);
					}
					
					//se settata luce colore temperatura
					if(chiave.equals("light.colore.temperatura") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						// A single integer colour-temperature value for the office lighting,
						// parsed as int.
						ca.setTemperaturaColoreUfficio(Integer.parseInt(rs.getString("valore")));
					}
					
					//se settato l'intervallo di notifica alert
					if(chiave.equals("notifica.alert") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						ca.setIntervalloNotificaAlert(Integer.parseInt(rs.getString("valore")));
					}
					
					//se settato il tempo di spegnimento
					if(chiave.equals("tempo.spegnimentoCorto") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						// spegnimentoCorto, spegnimentoLungo and spegnimentoDoppio each set their
						// own integer interval. A row with non-numeric text throws and stops the
						// load.
						ca.setIntervalloSpegnimentoCorto(Integer.parseInt(rs.getString("valore")));
					}
					
					if(chiave.equals("tempo.spegnimentoLungo") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						ca.setIntervalloSpegnimentoLungo(Integer.parseInt(rs.getString("valore")));
					}
					
					if(chiave.equals("tempo.spegnimentoDoppio") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						ca.setIntervalloSpegnimentoDoppio(Integer.parseInt(rs.getString("valore")));
					}
					
					//se c'e' la durata del movimento
					if(chiave.equals("tempo.durataMovimento") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						// tempo.durataMovimento is stored through
						// setIntervalloAggiornamentoMovimento, so the database key and the setter
						// name differ.
						ca.setIntervalloAggiornamentoMovimento(Integer.parseInt(rs.getString("valore")));
					}
				}
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il getDbValueDispAmbienteControlloAccessi in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			// null on success too, because valore is never assigned.
			return valore;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: getDbValueDispAmbienteControlloAccessi" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	
	//seleziona le configurazioni di logica per i dispositivi di tipo controllo tensione
	public static String getDbValueDispAmbienteControlloTensione (Ambiente ambiente, DeviceDiscover dd) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM zigbee_configurazioneAmbienteDispositivo WHERE ext_id_ambiente = " + ambiente.getKey());
			String valore = null;
			String chiave = "";
			// The cast requires a ControlloTensione logic. Otherwise the catch logs the error and
			// returns null.
			ControlloTensione ct = (ControlloTensione) ambiente.getLogica();
			ct.resetArray();
			
			while (rs.next()) 
			{
				// Without a null check, a null chiave or valore ends the loop through the catch.
				chiave = rs.getString("chiave");
				//per l'interruttore
				if(chiave.equals("light.interruttore") && !rs.getString("valore").equals(""))
				{
					Interruttore interruttore = (Interruttore) dd.getDispositivoByName(rs.getString("valore"));
					ct.setListaInterruttore(interruttore);
				}
				
				//per l'intervallo di notifica della tensione
				if(chiave.equals("notifica.tensione") && !rs.getString("valore").equals(""))
				{
					// The voltage notification interval and the alert interval come from separate
					// keys, and both are parsed as int.
					ct.setIntervalloNotificaTensione(Integer.parseInt(rs.getString("valore")));
				}
				//se settato il tempo per l'invio di ALERT
				if(chiave.equals("notifica.alert") && !rs.getString("valore").equals(""))
				{
					ct.setIntervalloNotificaAlert(Integer.parseInt(rs.getString("valore")));
				}
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il getDbValueDispAmbienteControlloTensione in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			return valore;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: getDbValueDispAmbienteControlloTensione" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	
	//seleziona le configurazioni di logica per i dispositivi di tipo interruttore temporizzato
	public static String getDbValueDispAmbienteInterruttoreTempo (Ambiente ambiente, DeviceDiscover dd) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		// Declared outside the try in this method, but it is only used inside it.
		String chiave = "";
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM zigbee_configurazioneAmbienteDispositivo WHERE ext_id_ambiente = " + ambiente.getKey());
			String valore = null;
			// The cast requires an InterruttoreTemporizzato logic, and resetArray runs only after
			// it succeeds.
			InterruttoreTemporizzato it = (InterruttoreTemporizzato) ambiente.getLogica();
			it.resetArray();
			
			while (rs.next()) 
			{
				chiave = rs.getString("chiave");
				//per l'interruttore
				if(chiave.equals("light.interruttore") && !rs.getString("valore").equals(""))
				{
					Interruttore interruttore = (Interruttore) dd.getDispositivoByName(rs.getString("valore"));
					it.setListaInterruttore(interruttore);
				}
				
				//per la prima fascia oraria generale
				if(chiave.equals("ora1.generale") && !rs.getString("valore").equals(""))
				{
					// The time-slot values are passed on as raw strings without parsing here, so
					// their format is checked only where they are used.
					it.setStrOraGenerale1(rs.getString("valore"));
				}
				
				if(chiave.equals("ora2.generale") && !rs.getString("valore").equals(""))
				{
					it.setStrOraGenerale2(rs.getString("valore"));
				}
				
				//check notifica per cambio stato
				if(chiave.equals("notifica.cambioStato") && !rs.getString("valore").equals(""))
				{
					// The notification flag is also passed as raw text, not converted to a
					// boolean.
					it.setNotificaCambioStato(rs.getString("valore"));
				}
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il getDbValueDispAmbienteInterruttoreTemporizzato in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			return valore;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: getDbValueDispAmbienteInterruttoreTempo" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	
	//seleziona le configurazioni di logica per i dispositivi di tipo controllo luci esterne
	public static String getDbValueDispAmbienteControlloLuciEsterne (Ambiente ambiente, DeviceDiscover dd) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		String chiave = "";
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM zigbee_configurazioneAmbienteDispositivo WHERE ext_id_ambiente = " + ambiente.getKey());
			String valore = null;
			// The cast requires a ControlloLuciEsterne logic. Otherwise the catch logs the error
			// and returns null.
			ControlloLuciEsterne cle = (ControlloLuciEsterne) ambiente.getLogica();
			cle.resetArray();
			
			while (rs.next()) 
			{
				chiave = rs.getString("chiave");
				//per il sensore luminosita'
				if(chiave.equals("sensor.luminosita") && !rs.getString("valore").equals(""))
				{
					// The sensor named in valore is looked up through the DeviceDiscover passed in
					// and cast to SensoreLuminosita.
					SensoreLuminosita sensoreLuminosita = (SensoreLuminosita) dd.getDispositivoByName(rs.getString("valore"));
					cle.setListaSensoreLuminosita(sensoreLuminosita);
				}
				
				//per la lampada
				if(chiave.equals("light.luce") && !rs.getString("valore").equals(""))
				{
					Luce lampada = (Luce) dd.getDispositivoByName(rs.getString("valore"));
					cle.setListaLuce(lampada);
				}
				
				//per il livello minimo lux
				if(chiave.equals("livello.MinimoLux") && !rs.getString("valore").equals(""))
				{
					// The lux threshold is parsed as int, so a decimal value throws and stops the
					// load.
					cle.setLivelloMinimoLux(Integer.parseInt(rs.getString("valore")));
				}
				
				//se c'e' l'intervallo di notifica alert
				if(chiave.equals("notifica.alert") && !rs.getString("valore").equals(""))
				{
					cle.setIntervalloNotificaAlert(Integer.parseInt(rs.getString("valore")));
				}
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il getDbValueDispAmbienteControlloTensione in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			return valore;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: getDbValueDispAmbienteControlloLuciEsterne" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	
	//seleziona le configurazioni di logica per i dispositivi di tipo allarme casa
	public static String getDbValueDispAmbienteAllarmeCasa (Ambiente ambiente, DeviceDiscover dd) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		Statement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM zigbee_configurazioneAmbienteDispositivo WHERE ext_id_ambiente = " + ambiente.getKey());
			String valore = null;
			String chiave = "";
			// The cast requires an AllarmeCasa logic. Otherwise the catch logs the error and
			// returns null.
			AllarmeCasa ac = (AllarmeCasa) ambiente.getLogica();
			ac.resetArray();
			
			while (rs.next()) 
			{
				chiave = rs.getString("chiave");
				
				// Like ControlloAccessi, null or empty keys and values are skipped instead of
				// failing.
				if(chiave != null && !chiave.equals(""))
				{
					//per lo stato dell'allarme
					if(chiave.equals("stato.allarme") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						// Only "1" arms the alarm; any other non-empty text disarms it. If several
						// stato.allarme rows exist, the last one read wins.
						if(rs.getString("valore").equals("1"))
						{
							ac.setStatoAllarme(true);
						}else
						{
							ac.setStatoAllarme(false);
						}
					}
					
					//per il contatto
					if(chiave.equals("sensor.contatto") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						SensoreContatto sensoreContatto = (SensoreContatto) dd.getDispositivoByName(rs.getString("valore"));
						ac.setListaSensoreContatto(sensoreContatto);
					}
	
					//per il sensore di presenza
					if(chiave.equals("sensor.presenza") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						SensorePresenza sensorePresenza = (SensorePresenza) dd.getDispositivoByName(rs.getString("valore"));
						ac.setListaSensorePresenza(sensorePresenza);
					}
					
					//se settato l'intervallo di notifica alert
					if(chiave.equals("notifica.alert") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						ac.setIntervalloNotificaAlert(Integer.parseInt(rs.getString("valore")));
					}
					
					//se c'e' la durata del movimento
					if(chiave.equals("tempo.durataMovimento") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						ac.setIntervalloAggiornamentoMovimento(Integer.parseInt(rs.getString("valore")));
					}
					
					//per la sirena
					if(chiave.equals("light.sirena") && rs.getString("valore") != null && !rs.getString("valore").equals(""))
					{
						// light.sirena rows are cast to Sirena, as in the SalaServer load.
						Sirena sirena = (Sirena) dd.getDispositivoByName(rs.getString("valore"));
						ac.setListaSirena(sirena);
					}
				}
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il getDbValueDispAmbienteAllarmeCasa in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			return valore;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: getDbValueDispAmbienteAllarmeCasa" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	
	
	/**
	 * Returns the Posizione of the named device. It returns "" when no row matches and null when
	 * the query fails, so callers can tell the two apart.
	 */
	public static String selectPosizioneDisp(String nomeDisp) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		String posizione = "";
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			// The device name is bound as a parameter instead of being concatenated into the SQL.
			st = conn.prepareStatement("SELECT Posizione FROM zigbee_configurazioneDispositivo zcd WHERE nome_dispositivo = ?");
			st.setString(1, nomeDisp);
			rs = st.executeQuery();
			
			while (rs.next()) 
			{
				// JDBC column labels are case-insensitive, so "posizione" reads the selected
				// Posizione column. With several matching rows, the last one wins.
				posizione = rs.getString("posizione");
			}
			rs.close();
			st.close();
			conn.close();
			Commands.scriviLogDebug("A fare il selectPosizioneDisp in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			return posizione;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: selectPosizioneDisp" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	

	/**
	 * Returns "true" or "false" for whether the switch has an active time slot in this ambiente
	 * now, and sets the switch's manual-state text as a side effect. It returns null when the
	 * query or connection fails.
	 */
	public static String selectControlloFasciaOraria(Ambiente ambiente, String idOrario, Interruttore interruttore) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		String acceso = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			
			try
			{
				//restituisce se l'interruttore e' in una fascia oraria attiva e se e' stato acceso manualmente
				String query = "SELECT IF(COUNT(*) > 0 AND oa.id_ambiente IS NOT NULL, 'true', 'false') AS AZIONE, IF(stato_manuale = 0, 'false', IF(stato_manuale = 1, 'true', NULL)) AS ACCESO_MANUALMENTE " + 
						"FROM zigbee_configurazioneDispositivo cd " + 
						"LEFT JOIN interruttoreTemporizzato_orariAttivazione oa " + 
						"ON id_ambiente = " + ambiente.getKey() + " AND NOW() BETWEEN oa.data_start AND oa.data_stop " + 
						"WHERE cd.id_dispositivo = ? AND cd.tipo_dispositivo = ? " + 
						"ORDER BY oa.ordinamento, oa.data_giorno, oa.data_start, oa.data_stop " + 
						"LIMIT 1";
				
				// The LEFT JOIN keeps the device row even with no slot whose data_start..data_stop
				// window contains NOW(); oa.id_ambiente is then NULL and AZIONE is 'false'.
				// stato_manuale 0 gives 'false', 1 gives 'true', and any other value gives NULL.
				st = conn.prepareStatement(query);
				// The id and device type are bound as strings, with String.valueOf converting
				// whatever types the getters return.
				st.setString(1, String.valueOf(interruttore.getId()));
				st.setString(2, String.valueOf(interruttore.getDeviceType()));
				rs = st.executeQuery();
				
				// COUNT(*) without GROUP BY yields exactly one row. Even for an unknown device,
				// AZIONE is 'false' and ACCESO_MANUALMENTE is NULL, so setAccesoManualmente
				// receives null.
				while (rs.next()) 
				{
					acceso = rs.getString("AZIONE");
					interruttore.setAccesoManualmente(rs.getString("ACCESO_MANUALMENTE"));
				}
				rs.close();
				st.close();
				conn.close();
				// The success path returns here without writing the debug timing line.
				return acceso;
			}catch (Exception e)
			{
				// The inner catch handles failures of the query itself. The outer catch handles
				// getConnection failures and anything thrown while these closes run.
				rs.close();
				st.close();
				conn.close();
				e.printStackTrace();
				Commands.scriviLogError("Errore durante l'esecuzione della query | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
				Commands.scriviLogDebug("A fare il selectPosizioneDisp in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
				return null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
			return null;
		}
	}
	
	
	/**
	 * Refreshes only the light's manual-state text from stato_manuale: 'true' for 1, 'false' for
	 * 0, null otherwise. Nothing is returned, and failures are only logged.
	 */
	public static void selectControlloLuceManuale(Luce luce) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			
			try
			{
				// There is no aggregate here, so an unknown device gives no row and the setter is
				// never called; the light keeps its previous value.
				String query = "SELECT IF(stato_manuale = 0, 'false', IF(stato_manuale = 1, 'true', NULL)) AS ACCESO_MANUALMENTE " + 
						"FROM zigbee_configurazioneDispositivo cd " + 
						"WHERE cd.id_dispositivo = ? AND cd.tipo_dispositivo = ?";
				
				st = conn.prepareStatement(query);
				st.setString(1, String.valueOf(luce.getId()));
				st.setString(2, String.valueOf(luce.getDeviceType()));
				rs = st.executeQuery();
				
				while (rs.next()) 
				{
					// With several matching rows, the last one read sets the final value.
					luce.setAccesoManualmente(rs.getString("ACCESO_MANUALMENTE"));
				}
				rs.close();
				st.close();
				conn.close();
			}catch (Exception e)
			{
				rs.close();
				st.close();
				conn.close();
				e.printStackTrace();
				Commands.scriviLogError("Errore durante l'esecuzione della query | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
			}
			
			// Written after the inner try whether the query succeeded or was caught there.
			Commands.scriviLogDebug("A fare il selectPosizioneDisp in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
		}
	}
	
	
	/**
	 * The same lookup as selectControlloLuceManuale, applied to an Interruttore. The state becomes
	 * 'true', 'false' or null, and is left untouched when no row matches.
	 */
	public static void selectControlloInterruttoreManuale(Interruttore interruttore) throws ClassNotFoundException, IOException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			
			try
			{
				String query = "SELECT IF(stato_manuale = 0, 'false', IF(stato_manuale = 1, 'true', NULL)) AS ACCESO_MANUALMENTE " + 
						"FROM zigbee_configurazioneDispositivo cd " + 
						"WHERE cd.id_dispositivo = ? AND cd.tipo_dispositivo = ?";
				
				st = conn.prepareStatement(query);
				st.setString(1, String.valueOf(interruttore.getId()));
				st.setString(2, String.valueOf(interruttore.getDeviceType()));
				rs = st.executeQuery();
				
				while (rs.next()) 
				{
					// Called once per matching row, so the last row decides the stored value.
					interruttore.setAccesoManualmente(rs.getString("ACCESO_MANUALMENTE"));
				}
				rs.close();
				st.close();
				conn.close();
			}catch (Exception e)
			{
				rs.close();
				st.close();
				conn.close();
				e.printStackTrace();
				Commands.scriviLogError("Errore durante l'esecuzione della query | " + e.getMessage() + " | Method: selectControlloInterruttoreManuale" + " | Class: " + Commands.class.getSimpleName());
			}
			
			Commands.scriviLogDebug("A fare il selectControlloInterruttoreManuale in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: selectControlloInterruttoreManuale" + " | Class: " + Commands.class.getSimpleName());
		}
	}
	
	/**
	 * Clears refresh_program on every row of zigbee_configurazioneGenerale, since the statement
	 * has no WHERE clause. The true/false result of dbInsertUpdateZigbee is not checked; a failure
	 * is only logged there.
	 */
	public static void changeRefreshValue() throws SQLException, ClassNotFoundException
	{
		String sqlCommand = "UPDATE zigbee_configurazioneGenerale SET refresh_program = 0";
		dbInsertUpdateZigbee(sqlCommand);
	}
	
	/**
	 * Each call runs two check queries, then at most one UPDATE, opening a separate connection for
	 * each. It writes only if the device is referenced by some ambiente or is in manual state.
	 */
	public void updateStatoDispositivo(String id, String dispName, boolean stato) throws SQLException, ClassNotFoundException
	{
		// These checks return false on their own failures, which makes the method skip the write.
		boolean update = checkDispositivoInLogica(id, dispName);
		boolean checkManuale = checkDispositivoStatoManuale(id, dispName);
		if(update || checkManuale)
		{
			String statoStr = "0";
			// Manual state forces "1". Example: stato = false, checkManuale = true gives "1";
			// stato = false, update = true, checkManuale = false gives "0". "0" is written only
			// for stato false and no manual state.
			if(stato == false && !checkManuale)
			{
				statoStr = "0";
			}else
			{
				statoStr = "1";
			}
			
			//i valori sono passati come parametri della query
			String sqlCommand = "UPDATE zigbee_configurazioneDispositivo SET stato = ? WHERE id_dispositivo = ? AND nome_dispositivo = ?";
			
			//velocizzazione codice
			long dataInizio = System.currentTimeMillis();
			
			Connection conn = null;
			PreparedStatement st = null;
			
			try
			{
				Class.forName("com.mysql.cj.jdbc.Driver");
				
				conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
				st = conn.prepareStatement(sqlCommand);
				st.setString(1, statoStr);
				st.setString(2, id);
				st.setString(3, dispName);
				// A matching row count of zero is not an error; the statement still completes and
				// nothing changes.
				st.execute();
				
				st.close();
				conn.close();
				Commands.scriviLogDebug("A fare il dbInsertUpdateZigbee in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			} catch (Exception e){
				e.printStackTrace();
				try 
				{ 
					if (st != null)st.close();
					if (conn != null) conn.close();
				} catch (SQLException es) 
				{
					es.printStackTrace(); 
				}
				// The failure is logged only. The caller sees no exception and no status.
				Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: updateStatoDispositivo" + " | Class: " + Commands.class.getSimpleName());
			}
		}
	}
	
	/**
	 * Returns true when the device row matches at least one reference in
	 * zigbee_configurazioneAmbienteDispositivo. Query and connection failures both give false.
	 */
	public boolean checkDispositivoInLogica(String id, String dispName) throws SQLException, ClassNotFoundException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		// Stays false unless a row is read, so a failure inside the inner try also returns false.
		boolean check = false;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			
			try
			{
				//verifica se il dispositivo e' usato in una logica di qualche ambiente
				String query = "SELECT CASE WHEN COUNT(*) > 0 THEN 'true' ELSE 'false' END AS check_if_in_logica "
						+ "FROM zigbee_configurazioneDispositivo zcd "
						+ "JOIN zigbee.zigbee_configurazioneAmbienteDispositivo zad ON CONCAT(zcd.tipo_iot, '-', zcd.nome_dispositivo) = zad.valore "
						+ "WHERE id_dispositivo = ? AND nome_dispositivo = ?";
						
				// Device references in zigbee_configurazioneAmbienteDispositivo.valore are matched
				// as tipo_iot, a dash, then nome_dispositivo; for example, tipo_iot "light" and
				// name "lamp1" match valore "light-lamp1". The joined table is qualified with the
				// schema zigbee, so it is read from that schema whatever schema db.url selects.
				// The aggregate returns a single row, and the result is true for one match or
				// more, so a device used by several ambienti is written too.
				st = conn.prepareStatement(query);
				st.setString(1, id);
				st.setString(2, dispName);
				rs = st.executeQuery();
				
				while (rs.next()) 
				{
					// parseBoolean accepts only "true", ignoring case; any other text, or null,
					// gives false.
					check = Boolean.parseBoolean(rs.getString("check_if_in_logica"));
				}
				rs.close();
				st.close();
				conn.close();
			}catch (Exception e)
			{
				rs.close();
				st.close();
				conn.close();
				e.printStackTrace();
				Commands.scriviLogError("Errore durante l'esecuzione della query | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
			}
			
			Commands.scriviLogDebug("A fare il selectPosizioneDisp in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			// Reached after a caught query failure too, returning the default false.
			return check;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
			return false;
		}
	}
	
	/**
	 * Returns true only when stato_manuale is 1 for the given id and name. A value of 0, NULL or
	 * anything else falls to the ELSE branch and gives false, as does no matching row or any
	 * failure.
	 */
	public boolean checkDispositivoStatoManuale(String id, String dispName) throws SQLException, ClassNotFoundException
	{
		//velocizzazione codice
		long dataInizio = System.currentTimeMillis();
		
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean check = false;
		Class.forName("com.mysql.cj.jdbc.Driver");
		
		Connection conn = null;
		
		try 
		{
			conn = DriverManager.getConnection(url + "?user=" + user + "&password=" + password );
			
			try
			{
				// CASE with stato_manuale NULL compares as unknown, so NULL takes the ELSE branch
				// and yields 'false'.
				String query = "SELECT CASE WHEN zcd.stato_manuale = 1 THEN 'true' ELSE 'false' END AS check_if_stato_manuale " +
									"FROM zigbee_configurazioneDispositivo zcd " +
									"WHERE id_dispositivo = ? AND nome_dispositivo = ?";
				
				st = conn.prepareStatement(query);
				st.setString(1, id);
				st.setString(2, dispName);
				rs = st.executeQuery();
				
				while (rs.next()) 
				{
					// With several matching rows, the last row read decides the result.
					check = Boolean.parseBoolean(rs.getString("check_if_stato_manuale"));
				}
				rs.close();
				st.close();
				conn.close();
			}catch (Exception e)
			{
				rs.close();
				st.close();
				conn.close();
				e.printStackTrace();
				Commands.scriviLogError("Errore durante l'esecuzione della query | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
			}
			
			Commands.scriviLogDebug("A fare il selectPosizioneDisp in Commands ho impiegato: " + (System.currentTimeMillis()- dataInizio));
			// Returns the default false if the inner catch ran, so callers cannot tell a failure
			// from a device not in manual state.
			return check;
		} catch (Exception e)
		{
			e.printStackTrace();
 
			try 
			{ 
				if (rs != null) rs.close();						
				if (st != null)st.close();							
				if (conn != null) conn.close();						
			} catch (SQLException es) 
			{
				es.printStackTrace(); 
			}
			Commands.scriviLogError("Conessione non riuscita con il DataBase | " + e.getMessage() + " | Method: selectControlloFasciaOraria" + " | Class: " + Commands.class.getSimpleName());
			return false;
		}
	}
}
