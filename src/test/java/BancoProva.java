import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetupTest;

//banco di prova comune: righe del database, stand-in del deconz sulla porta 80, GreenMail in SMTPS
public abstract class BancoProva
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS);
	
	private static Process deconz;
	
	static
	{
		//il programma apre sempre un socket SSL: cosi' accetta il certificato di prova di GreenMail
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}
	
	//database come al primo avvio (gateway a NULL, posta verso GreenMail, tutti i flag a "1") e stand-in avviato
	@BeforeAll
	static void avviaBanco() throws Exception
	{
		new Commands();
		sql("DELETE FROM zigbee_configurazioneDispositivo");
		sql("UPDATE zigbee_configurazioneGenerale SET internalipaddress = NULL, internalport = NULL, macaddress = NULL, "
				+ "publicipaddress = NULL, api_key = NULL, mail_host = '127.0.0.1', mail_smtp_port = ?, mail_smtp_auth = 'false', "
				+ "mail_to = 'casa@prova.it', mail_from = 'zigbee@prova.it', nome_azienda = 'Prova', mail_info = '1', mail_warning = '1', "
				+ "mail_error = '1', mail_start = '1', refresh_program = '0', mail_general = '1', debug_program = '0'", ServerSetupTest.SMTPS.getPort());
		
		deconz = new ProcessBuilder("python3", "stubs/deconz.py").redirectErrorStream(true).start();
		
		//la prima riga arriva quando lo stand-in ascolta sulla porta 80, un errore se non puo'
		String riga = new BufferedReader(new InputStreamReader(deconz.getInputStream())).readLine();
		
		if(riga == null || !riga.startsWith("deCONZ stand-in"))
			throw new IllegalStateException("Stand-in del deconz non avviato: " + riga);
	}
	
	@AfterAll
	static void fermaBanco() throws InterruptedException
	{
		deconz.destroy();
		deconz.waitFor();
	}
	
	@BeforeEach
	void pulisciAmbienti() throws Exception
	{
		sql("DELETE FROM zigbee_configurazioneAmbiente");
		sql("DELETE FROM zigbee_configurazioneAmbienteDispositivo");
		sql("DELETE FROM interruttoreTemporizzato_orariAttivazione");
		sql("UPDATE zigbee_configurazioneDispositivo SET stato_manuale = NULL");
	}
	
	static int sql(String query, Object... valori) throws Exception
	{
		try (Connection conn = DriverManager.getConnection(Commands.url, Commands.user, Commands.password);
				PreparedStatement st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
		{
			for(int i = 0; i < valori.length; i++)
				st.setObject(i + 1, valori[i]);
			
			st.executeUpdate();
			ResultSet chiavi = st.getGeneratedKeys();
			return chiavi.next() ? chiavi.getInt(1) : 0;
		}
	}
	
	static String leggiDb(String query, Object... valori) throws Exception
	{
		try (Connection conn = DriverManager.getConnection(Commands.url, Commands.user, Commands.password);
				PreparedStatement st = conn.prepareStatement(query))
		{
			for(int i = 0; i < valori.length; i++)
				st.setObject(i + 1, valori[i]);
			
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
	
	//un ambiente attivo "Prova" con le sue chiavi, caricato come lo carica il programma
	static Ambiente ambiente(String logica, String... chiaviValori) throws Exception
	{
		DeviceDiscover.getDeviceDiscover();
		int id = sql("INSERT INTO zigbee_configurazioneAmbiente (nomeAmbiente, nomeLogica, attivo) VALUES ('Prova', ?, '1')", logica);
		
		for(int i = 0; i < chiaviValori.length; i += 2)
			sql("INSERT INTO zigbee_configurazioneAmbienteDispositivo (ext_id_ambiente, chiave, valore) VALUES (?, ?, ?)", id, chiaviValori[i], chiaviValori[i + 1]);
		
		return Commands.dbSelectConfigurazioneAmbiente("SELECT id, nomeAmbiente, nomeLogica, attivo FROM zigbee_configurazioneAmbiente WHERE id = " + id).get(0);
	}
	
	//un giro del ciclo del programma per l'ambiente
	static void ciclo(Ambiente ambiente) throws Exception
	{
		DeviceDiscover.getDeviceDiscover().RefreshDevices();
		ambiente.getLogica().eseguiLogica();
	}
	
	//legge (body null) o cambia un dispositivo sullo stand-in, come fa l'hardware
	static JSONObject gateway(String percorso, String body) throws Exception
	{
		URL url = new URL("http://127.0.0.1/api/" + DeviceDiscover.getDeviceDiscover().getApikey() + percorso);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		if(body != null)
		{
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes("UTF-8"));
		}
		
		Object risposta = new JSONParser().parse(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
		return risposta instanceof JSONObject ? (JSONObject) risposta : null;
	}
	
	static Object statoGateway(String dispositivo, String parte, String chiave) throws Exception
	{
		return ((JSONObject) gateway(dispositivo, null).get(parte)).get(chiave);
	}
	
	//oggetti delle mail ricevute
	static List<String> oggetti() throws Exception
	{
		List<String> oggetti = new ArrayList<String>();
		
		for(MimeMessage messaggio : greenMail.getReceivedMessages())
			oggetti.add(messaggio.getSubject());
		
		return oggetti;
	}
	
	//testo della prima mail con quell'oggetto, null se non c'e'
	static String corpo(String oggetto) throws Exception
	{
		for(MimeMessage messaggio : greenMail.getReceivedMessages())
		{
			if(messaggio.getSubject().equals(oggetto))
				return (String) messaggio.getContent();
		}
		return null;
	}
}
