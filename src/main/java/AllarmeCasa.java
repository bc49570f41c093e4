/*
 * Runs a home-alarm logic for one environment. Each eseguiLogica cycle first calls refreshConf,
 * which compares the alarm state before and after com.getDbValueDispAmbienteAllarmeCasa and mails
 * an on or off notice on the first call and on every change; while the alarm is armed it also
 * aligns presence-sensor durations and checks batteries. Then, if armed, movement on a presence
 * sensor triggers a warning mail. When there are no presence sensors, a change of contact sensors
 * since the last notice triggers it instead. Each mail call returns a value that is stored in a
 * static field and passed back with a fixed interval on the next call.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

import org.json.simple.parser.ParseException;

public class AllarmeCasa extends Logica{
	
	/**
	 * Static, so every AllarmeCasa instance shares it. Movement alerts and unreachable-sensor
	 * mails both pass it to Commands and store what comes back.
	 */
	private static long dataMailAlert = 0;
	
	/**
	 * One value per sensor type, not per sensor, shared by all instances; each battery mail call
	 * receives it with a 12-hour interval and replaces it with the result.
	 */
	private static long dataMailBatteryPresenza = 0;
	private static long dataMailBatteryContatto = 0;
	
	private int intervalloNotificaBatteryPresenza;
	private int intervalloNotificaBatteryContatto;
	
    private Config conf;
    
    /**
     * Scratch text for the unreachable-sensor and battery mails; refreshConf and
     * gestioneNotificaAllarme use locals of the same names instead.
     */
    private String corpoMail;
	private String oggettoMail;
	private String corpoLog;
	private String nomeAmbiente;
	
	private boolean statoAllarme = false;

	private ArrayList<SensoreContatto> listaSensoreContatto = new ArrayList<SensoreContatto>();
	private ArrayList<SensorePresenza> listaSensorePresenza = new ArrayList<SensorePresenza>();
	private ArrayList<Sirena> listaSirena = new ArrayList<Sirena>();
    
    private int intervalloNotificaAlert;
	
	private int intervalloAggiornamentoMovimento;
	
	private String strEtag;
	private OffsetDateTime dataLastUpdate;

	private boolean pulsanteAttivo;
	private OffsetDateTime dataPulsanteOn;
	
	private Commands com = new Commands();
	
	public boolean getStatoAllarme() {
		return statoAllarme;
	}

	public void setStatoAllarme(boolean allarmeCasa) {
		this.statoAllarme = allarmeCasa;
	}

	/**
	 * Returns the list itself, so callers see and change the same list that the checks iterate.
	 */
	public ArrayList<SensoreContatto> getListaSensoreContatto() {
		return listaSensoreContatto;
	}

	/**
	 * Appends rather than replaces; adding the same sensor twice makes it checked twice per cycle.
	 */
	public void setListaSensoreContatto(SensoreContatto sensoreContatto) {
		this.listaSensoreContatto.add(sensoreContatto);
	}
	
	public ArrayList<SensorePresenza> getListaSensorePresenza() {
		return listaSensorePresenza;
	}

	public void setListaSensorePresenza(SensorePresenza sensorePresenza) {
		this.listaSensorePresenza.add(sensorePresenza);
	}
	
	public ArrayList<Sirena> getListaSirena() {
		return listaSirena;
	}

	public void setListaSirena(Sirena sirena) {
		this.listaSirena.add(sirena);
	}

	/**
	 * Only contact and presence sensors are cleared; sirens stay.
	 */
	public void resetArray()
	{
		this.listaSensoreContatto.clear();
		this.listaSensorePresenza.clear();
	}
	
	public int getIntervalloNotificaAlert() {
		return intervalloNotificaAlert;
	}

	public void setIntervalloNotificaAlert(int intervalloNotificaAlert) {
		this.intervalloNotificaAlert = intervalloNotificaAlert;
	}

	public int getIntervalloAggiornamentoMovimento() {
		return intervalloAggiornamentoMovimento;
	}

	public void setIntervalloAggiornamentoMovimento(int intervalloAggiornamentoMovimento) {
		this.intervalloAggiornamentoMovimento = intervalloAggiornamentoMovimento;
	}

	/**
	 * Defaults: the alert interval is 60*60*1000 = 3,600,000 ms (one hour), each battery interval
	 * is 24*60*60*1000/2 = 43,200,000 ms (12 hours), and the presence duration target is 60.
	 */
	public AllarmeCasa(Ambiente ambiente) throws AddressException, MessagingException, NoSuchProviderException, IOException, MalformedURLException, ParseException, SQLException, ClassNotFoundException, Exception
	{		
		super(ambiente,DeviceDiscover.getDeviceDiscover());
		conf = new Config();
		this.nomeAmbiente = ambiente.getNome();
		this.intervalloNotificaAlert = 60*60*1000;
		this.strEtag = "";
		this.intervalloAggiornamentoMovimento = 60;
		this.intervalloNotificaBatteryPresenza = 24*60*60*1000/2;		
		this.intervalloNotificaBatteryContatto = 24*60*60*1000/2;				
	}
    
    /**
     * cambiatoStatoAllarme is recomputed on each refresh; numeroAttivazioniAllarme counts the
     * state mails sent, and while it is zero a state mail is forced.
     */
    private boolean cambiatoStatoAllarme = false;
	private int numeroAttivazioniAllarme = 0;
	private int numeroAttivazioniContatto = 0;
    
	@Override
	public void refreshConf()
	{
		try
		{

			long dataInizio = System.currentTimeMillis();
			
			// Saved before the database call so that a change made during that call shows up in
			// the comparison below.
			boolean statoAllarmePrecedente = this.statoAllarme;
			
			com.getDbValueDispAmbienteAllarmeCasa(ambiente, getDd());
			
			if(statoAllarmePrecedente != this.statoAllarme)
			{
				cambiatoStatoAllarme = true;
			}
			else
			{
				cambiatoStatoAllarme = false;
			}
			
			// Example: on the first call the state stays false and the count is 0, so "ALLARME
			// DISATTIVATA" is sent and the count becomes 1.
			if(cambiatoStatoAllarme || numeroAttivazioniAllarme == 0)
			{
				String oggettoMail = "";
				String corpoMail = "";
				OffsetDateTime now = OffsetDateTime.now();
			
				// Local date and time without the offset, whatever the zone ("Z" or "+02:00").
				String nowString = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				
				if(this.statoAllarme)
				{
					oggettoMail = "ALLARME ATTIVA";
					corpoMail = "Stato dell'allarme: ATTIVA\nData e ora: "+nowString+"\n";	
				}
				else
				{
					oggettoMail = "ALLARME DISATTIVATA";
					corpoMail = "Stato dell'allarme: DISATTIVA\nData e ora: "+nowString+"\n";
				}
				
				// Each state mail makes the current contact reading the new reference and clears
				// the repeat flag, so contact alerts restart from this moment.
				contattoRiferimento = contattoAttuale;
				cambiatoContatto = false;
				
				com.invioMailAllarmeAttivazione(oggettoMail, corpoMail);	
				
				numeroAttivazioniAllarme ++;
			}

			if(this.statoAllarme)
			{
				if (listaSensorePresenza.size()>0)
				{
					for(SensorePresenza sensorePresenza : listaSensorePresenza)
					{
						// cambiaDurata runs only on a mismatch, but the battery check below runs
						// for every sensor either way.
						if(sensorePresenza.getDuration() != this.intervalloAggiornamentoMovimento)
							sensorePresenza.cambiaDurata(this.intervalloAggiornamentoMovimento);			
						
							controlloBatteriaSensorePresenza(sensorePresenza);
					}
				}
				
				if (listaSensoreContatto.size()>0)
				{
					for(SensoreContatto sensoreContatto : listaSensoreContatto)
					{
						controlloBatteriaSensoreContatto(sensoreContatto);
					}
				}
			}
			
	    	Commands.scriviLogDebug("A fare il refreshConf di: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
		
	    }
		catch(Exception e)
		{
			// Exceptions are logged and swallowed. A failed state mail leaves the count unchanged,
			// so it is retried on a later refresh only while the count is still zero.
			Commands.scriviLogError("Ambiente: ["+ambiente.getNome()+"] | Logica: ["+ambiente.getTipoLogica()+"] | Method: [refreshConf] | "+e.getMessage());
		}
	}
	
	public void gestioneNotificaAllarme(int tipologiaNotifica) throws AddressException, MessagingException, NoSuchProviderException, IOException
	{	
		String oggettoMail = nomeAmbiente;
	
		OffsetDateTime now = OffsetDateTime.now();
		
		String nowString = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		
		String corpoMail = "\nRilevato del movimento nel tuo ambiente "+nomeAmbiente+"\nData e ora: "+nowString+"\n";
		
		dataMailAlert = com.invioMailAllarme(dataMailAlert,this.intervalloNotificaAlert,oggettoMail,corpoMail,com.mail_warning);	
		
	}

	/**
	 * contattoRiferimento holds the contact state at the last state mail. Once cambiatoContatto is
	 * set, contact alerts keep going until refreshConf sends the next state mail.
	 */
	boolean contattoRiferimento = false;
	boolean cambiatoContatto = false;
	
	@Override
	public void eseguiLogica() throws MessagingException, AddressException, NoSuchProviderException, IOException 
	{

		try
		{
				
			refreshConf();
						
			long dataInizio = System.currentTimeMillis();
				
			// With presence sensors the alarm follows their movement.
			if(statoAllarme && presenzaSensoreMovimento() && gestioneMovimento())
			{
				this.gestioneNotificaAllarme(1);
			}
			
			// Example: the reference is false and a door opens, so gestioneContatto returns true,
			// which differs. A mail goes out and cambiatoContatto becomes true, and after the door
			// closes the flag still triggers a mail on each cycle.
			if(statoAllarme && !presenzaSensoreMovimento() && presenzaContatto())
			{
				contattoAttuale = gestioneContatto();
				
				if(contattoRiferimento != contattoAttuale || cambiatoContatto)
				{			
					this.gestioneNotificaAllarme(1);
					cambiatoContatto = true;
				}
			}
			
			Commands.scriviLogDebug("A eseguire la logica: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
	    	
		} catch (Exception e) {
			
			Commands.scriviLogError("Errore logica ControlloAccessi | "+e.getMessage()+" | Metodo eseguiLogica");		
		}	
	}
	
	public boolean gestioneMovimento() throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
        boolean movimento = false;

		// Movement on any reachable sensor gives true; an unreachable one counts as no movement and
		// an empty list gives false.
		for (SensorePresenza sensorePresenza : listaSensorePresenza)
		{
			if(sensorePresenza.getReachable())
			{
				if (sensorePresenza.getPresence())
				{
					movimento = true;
				}
			}
			else
			{
				// An unreachable sensor is reported only when getChanged is true, and its mail
				// reuses dataMailAlert together with movement alerts.
				if(sensorePresenza.getChanged())
				{
					com.scriviLogLogica("Ho provato a leggere il sensore movimento ma non \u00e8 online: " + sensorePresenza.getName());
					
					corpoMail = "Ho provato a leggere il sensore movimento ma non \u00e8 online: " + sensorePresenza.getName();
					oggettoMail = "ALERT - " + nomeAmbiente;	

					dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail, com.mail_warning);		
				}
			}
		}
		return movimento;	
	}
	
	private boolean contattoAttuale = false;
	
	public boolean gestioneContatto() throws MessagingException, AddressException, NoSuchProviderException, IOException, SQLException, ClassNotFoundException
	{
        // Stays false for an empty list or when no sensor's getContatto is true.
        boolean contatto = false;
        
		for (SensoreContatto sensoreContatto : listaSensoreContatto)
		{
			// The first open sensor ends the loop, so an opening on any sensor is returned.
			if(sensoreContatto.getContatto())
			{
				contatto = sensoreContatto.getContatto();
				break;
			}
		}
		return contatto;	
	}
	
	/**
	 * eseguiLogica combines this with presenzaSensoreMovimento to run at most one of its two
	 * checks.
	 */
	public boolean presenzaContatto()
	{		
		if (listaSensoreContatto.size()>0)
			return true;
		
		return false;
	}

	public boolean presenzaSensoreMovimento()
	{		
		if (listaSensorePresenza.size()>0)
			return true;
		
		return false;
	}
	
	public void controlloBatteriaSensorePresenza(SensorePresenza sensorePresenza) throws AddressException, MessagingException, NoSuchProviderException, IOException, ClassNotFoundException
	{
		// The threshold is inclusive: a reading of 10 sends a mail and 11 does not.
		if(sensorePresenza.getBattery()<=10)
		{
			String posizioneDisp = Commands.selectPosizioneDisp(sensorePresenza.getName());
			corpoMail = "La batteria del dispositivo: " + sensorePresenza.getName() + " \u00e8 scarica ("+sensorePresenza.getBattery()+"%)\nIl dispostivo si trova: " + posizioneDisp;
			oggettoMail = "BATTERY - " + nomeAmbiente;
			dataMailBatteryPresenza = com.invioMail(dataMailBatteryPresenza, intervalloNotificaBatteryPresenza, oggettoMail, corpoMail, com.mail_warning);
		}
	}
	
	public void controlloBatteriaSensoreContatto(SensoreContatto sensoreContatto) throws AddressException, MessagingException, NoSuchProviderException, IOException, ClassNotFoundException
	{
		// Same rule as for presence sensors, but with its own stored value,
		// dataMailBatteryContatto.
		if(sensoreContatto.getBattery()<=10)
		{
			String posizioneDisp = Commands.selectPosizioneDisp(sensoreContatto.getName());
			corpoMail = "La batteria del dispositivo: " + sensoreContatto.getName() + " \u00e8 scarica ("+sensoreContatto.getBattery()+"%)\nIl dispostivo si trova: " + posizioneDisp;
			oggettoMail = "BATTERY - " + nomeAmbiente;
			dataMailBatteryContatto = com.invioMail(dataMailBatteryContatto, intervalloNotificaBatteryContatto, oggettoMail, corpoMail, com.mail_warning);
		}
	}
	
	private void resetStatoManuale(Luce luce) throws SQLException, ClassNotFoundException
	{
		// Sets stato_manuale to NULL on the row that matches the light's id and device type.
		Commands.dbInsertUpdateZigbee("UPDATE zigbee_configurazioneDispositivo SET stato_manuale = NULL "
				+ "WHERE id_dispositivo = " + luce.getId() + " AND tipo_dispositivo = '" + luce.getDeviceType() + "'");	
	}
}
