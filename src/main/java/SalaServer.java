/*
 * Controls a server room from its temperature and door sensors. Each cycle reloads the
 * configuration and takes the highest reading of all temperature sensors. That value goes through
 * three steps in order: cooling switches with a gap between tempMin and tempMax, a red or blue
 * light colour, and sirens with mails by threshold. Door contacts are then checked against working
 * hours. Static mail timestamps throttle each kind of notice across instances, while coloreLuci
 * and allarme record per instance what was last sent, so commands repeat only on a change.
 */
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

public class SalaServer extends Logica{
	
	/**
	 * Static, like the mail timestamps of AllarmeCasa: each throttle is shared by every SalaServer
	 * instance, so a reload of the ambienti does not send the same notice again.
	 */
	private static long dataMailOk = 0;
	private static long dataMailAlert = 0;
	private static long dataMailAlarm = 0;
	private static long dataMailEnd = 0;
	private static long dataMailPorta = 0;
	
	/**
	 * Each interval, in milliseconds, is passed to Commands.invioMail with the static timestamp of
	 * the same kind.
	 */
	private int intervalloNotificaOk;
	private int intervalloNotificaAlert;
	private int intervalloNotificaAlarm;
	private int intervalloNotificaEnd;
	
	private String nomeAmbiente;
	
	private ArrayList<Luce> listaLuce = new ArrayList<Luce>();
	private ArrayList<Interruttore> listaInterruttore = new ArrayList<Interruttore>();
	private ArrayList<SensoreTemperatura> listaSensoreTemperatura = new ArrayList<SensoreTemperatura>();
	private ArrayList<SensoreContatto> listaSensoreContatto = new ArrayList<SensoreContatto>();
	private ArrayList<Sirena> listaSirena = new ArrayList<Sirena>();
	
	//soglie di temperatura in gradi
	private double tempMax;
	private double tempMin;
	/**
	 * The siren threshold, compared with >=; the split between OK and ALERT mails uses tempMax
	 * with a strict >.
	 */
	private double tempAlta;
	
	//temperature colore delle luci
	private int coloreRosso;
	private int coloreBlu;
	
	//orario di lavoro, ore comprese
	private int orarioInizioLavoro;
	private int orarioFineLavoro;
	
	/**
	 * Starts at 0, so the first cycle sends a colour unless the chosen colour is itself 0.
	 */
	private int coloreLuci = 0; //ultimo colore inviato alle luci
	/**
	 * Makes the sirens start and stop once per crossing of tempAlta instead of on every cycle.
	 */
	private boolean allarme = false; //true mentre la temperatura e' alla soglia di allarme
	
	private Commands com = new Commands();
	
	public SalaServer(Ambiente ambiente) throws Exception
	{
		super(ambiente,DeviceDiscover.getDeviceDiscover());
		this.nomeAmbiente = ambiente.getNome();
		// 60*60*1000 = 3,600,000, one hour in milliseconds.
		this.intervalloNotificaOk = 60*60*1000;
		this.intervalloNotificaAlert = 60*60*1000;
		this.intervalloNotificaAlarm = 60*60*1000;
		this.intervalloNotificaEnd = 60*60*1000;
	}
	
	public void setListaLuce(Luce luce) {
		this.listaLuce.add(luce);
	}
	
	public void setListaInterruttore(Interruttore interruttore) {
		this.listaInterruttore.add(interruttore);
	}
	
	public void setListaSensoreTemperatura(SensoreTemperatura sensoreTemperatura) {
		this.listaSensoreTemperatura.add(sensoreTemperatura);
	}
	
	public void setListaSensoreContatto(SensoreContatto sensoreContatto) {
		this.listaSensoreContatto.add(sensoreContatto);
	}
	
	public void setListaSirena(Sirena sirena) {
		this.listaSirena.add(sirena);
	}
	
	public void resetArray()
	{
		this.listaLuce.clear();
		this.listaInterruttore.clear();
		this.listaSensoreTemperatura.clear();
		this.listaSensoreContatto.clear();
		this.listaSirena.clear();
	}
	
	public void setTempMax(double tempMax) {
		this.tempMax = tempMax;
	}
	
	public void setTempMin(double tempMin) {
		this.tempMin = tempMin;
	}
	
	public void setTempAlta(double tempAlta) {
		this.tempAlta = tempAlta;
	}
	
	public void setColoreRosso(int coloreRosso) {
		this.coloreRosso = coloreRosso;
	}
	
	public void setColoreBlu(int coloreBlu) {
		this.coloreBlu = coloreBlu;
	}
	
	public void setIntervalloNotificaOk(int intervalloNotificaOk) {
		this.intervalloNotificaOk = intervalloNotificaOk;
	}
	
	public void setIntervalloNotificaAlert(int intervalloNotificaAlert) {
		this.intervalloNotificaAlert = intervalloNotificaAlert;
	}
	
	public void setIntervalloNotificaAlarm(int intervalloNotificaAlarm) {
		this.intervalloNotificaAlarm = intervalloNotificaAlarm;
	}
	
	public void setIntervalloNotificaEnd(int intervalloNotificaEnd) {
		this.intervalloNotificaEnd = intervalloNotificaEnd;
	}
	
	public void setOrarioInizioLavoro(int orarioInizioLavoro) {
		this.orarioInizioLavoro = orarioInizioLavoro;
	}
	
	public void setOrarioFineLavoro(int orarioFineLavoro) {
		this.orarioFineLavoro = orarioFineLavoro;
	}
	
	@Override
	public void refreshConf()
	{
		try
		{
			long dataInizio = System.currentTimeMillis();
			
			Commands.getDbValueDispAmbienteSalaServer(ambiente, getDd());
			
	    	Commands.scriviLogDebug("A fare il refreshConf di: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
	    }
		catch(Exception e)
		{
			Commands.scriviLogError("Ambiente: ["+ambiente.getNome()+"] | Logica: ["+ambiente.getTipoLogica()+"] | Method: [refreshConf] | "+e.getMessage());
		}
	}
	
	@Override
	public void eseguiLogica() throws MessagingException, AddressException, NoSuchProviderException, IOException 
	{
		try
		{
			refreshConf();
			
			long dataInizio = System.currentTimeMillis();
			
			// Without a temperature sensor no temperature rule runs.
			if(listaSensoreTemperatura.size()>0)
			{
				//la temperatura della sala e' la piu' alta letta dai sensori
				double temperatura = listaSensoreTemperatura.get(0).getTemperatura();
				
				// Starting from the first element and taking Math.max over all of them gives the
				// highest reading: 22.5, 27.0 and 24.1 give 27.0.
				for(SensoreTemperatura sensoreTemperatura : listaSensoreTemperatura)
					temperatura = Math.max(temperatura, sensoreTemperatura.getTemperatura());
				
				// All three steps see the same value within one cycle.
				gestioneRaffreddamento(temperatura);
				gestioneColore(temperatura);
				gestioneNotificaTemperatura(temperatura);
			}
			
			// Runs even when there is no temperature sensor.
			gestionePorta();
			
			Commands.scriviLogDebug("A eseguire la logica: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
			
		} catch (Exception e) {
			
			Commands.scriviLogError("Errore logica SalaServer | "+e.getMessage()+" | Metodo eseguiLogica");
		}
	}
	
	//accende il raffreddamento sopra tempMax e lo spegne sotto tempMin; in mezzo resta com'e'
	private void gestioneRaffreddamento(double temperatura) throws Exception
	{
		for(Interruttore interruttore : listaInterruttore)
		{
			// Between tempMin and tempMax neither branch acts: with 20 and 25, a reading of 23
			// leaves each switch as it is. Each command is sent only when the switch is not
			// already in the target state.
			if(temperatura > tempMax && !interruttore.getStato() && interruttore.accendi())
				com.scriviLogLogica(nomeAmbiente + ": acceso " + interruttore.getName() + " a " + temperatura + " gradi");
			
			if(temperatura < tempMin && interruttore.getStato() && interruttore.spegni())
				com.scriviLogLogica(nomeAmbiente + ": spento " + interruttore.getName() + " a " + temperatura + " gradi");
		}
	}
	
	//luci rosse sopra tempMax, blu altrimenti; il colore e' inviato solo quando cambia
	private void gestioneColore(double temperatura) throws Exception
	{
		// A reading exactly equal to tempMax gives blue.
		int colore = temperatura > tempMax ? coloreRosso : coloreBlu;
		
		if(colore != coloreLuci)
		{
			boolean inviato = true;
			
			for(Luce luce : listaLuce)
				inviato = luce.cambiaColore(colore) && inviato;
			
			// After any failure coloreLuci keeps its old value, so the next cycle sends the colour
			// to all lights again. With no lights inviato stays true and the colour is simply
			// recorded.
			if(inviato)
			{
				coloreLuci = colore;
				com.scriviLogLogica(nomeAmbiente + ": luci al colore " + colore + " a " + temperatura + " gradi");
			}
		}
	}
	
	public void gestioneNotificaTemperatura(double temperatura) throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
		String corpoMail = "Temperatura della sala " + nomeAmbiente + ": " + temperatura + " gradi";
		
		// At or above tempAlta the ALARM mail is attempted on every cycle, limited by
		// intervalloNotificaAlarm, while the sirens start only on the first such cycle.
		if(temperatura >= tempAlta)
		{
			if(!allarme)
			{
				for(Sirena sirena : listaSirena)
					sirena.accendi();
				
				allarme = true;
				com.scriviLogLogica(nomeAmbiente + ": sirene accese a " + temperatura + " gradi");
			}
			
			dataMailAlarm = Commands.invioMail(dataMailAlarm, intervalloNotificaAlarm, "ALARM - " + nomeAmbiente, corpoMail, Commands.mail_error);
		}
		else
		{
			// The first reading below tempAlta after an alarm stops the sirens.
			if(allarme)
			{
				for(Sirena sirena : listaSirena)
					sirena.spegni();
				
				allarme = false;
				com.scriviLogLogica(nomeAmbiente + ": sirene spente a " + temperatura + " gradi");
				// The END mail is attempted only on the cycle that clears the alarm.
				dataMailEnd = Commands.invioMail(dataMailEnd, intervalloNotificaEnd, "END - " + nomeAmbiente, corpoMail, Commands.mail_info);
			}
			
			// Below tempAlta, a reading above tempMax attempts an ALERT mail and any other reading
			// an OK mail, so one of the two is attempted on each cycle.
			if(temperatura > tempMax)
			{
				dataMailAlert = Commands.invioMail(dataMailAlert, intervalloNotificaAlert, "ALERT - " + nomeAmbiente, corpoMail, Commands.mail_warning);
			}
			else
			{
				dataMailOk = Commands.invioMail(dataMailOk, intervalloNotificaOk, "OK - " + nomeAmbiente, corpoMail, Commands.mail_info);
			}
		}
	}
	
	//una porta aperta fuori dall'orario di lavoro manda un ALERT
	public void gestionePorta() throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
		// Works only outside working hours; inside them an open contact is ignored.
		if(!getDd().checkOrarioLavoro(orarioInizioLavoro, orarioFineLavoro))
		{
			for(SensoreContatto sensoreContatto : listaSensoreContatto)
			{
				if(sensoreContatto.getContatto())
				{
					String corpoMail = "Il contatto " + sensoreContatto.getName() + " della sala " + nomeAmbiente + " \u00e8 aperto fuori dall'orario di lavoro";
					// Uses intervalloNotificaAlert but its own timestamp dataMailPorta, so door
					// alerts and temperature alerts are throttled apart even though both carry the
					// ALERT subject.
					dataMailPorta = Commands.invioMail(dataMailPorta, intervalloNotificaAlert, "ALERT - " + nomeAmbiente, corpoMail, Commands.mail_warning);
				}
			}
		}
	}
}
