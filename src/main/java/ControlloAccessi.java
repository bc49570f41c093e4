/*
 * Switches one environment's lights from push buttons, door contacts and presence sensors. Each
 * eseguiLogica cycle reloads configuration, then lets button presses and entries push a single off
 * deadline, dataSpegnimento, only later. Lights get a command only when the current time crosses
 * that deadline. gestionePulsante keeps dataLastUpdate as the newest press seen, so each press
 * acts once. The contact and presence checks send alert mails for unreachable sensors, throttled
 * through a static timestamp that all instances share.
 */
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

public class ControlloAccessi extends Logica{
	
	/**
	 * Static, like the alert timestamp of AllarmeCasa: the throttle of the unreachable-sensor
	 * alerts is shared by every ControlloAccessi instance.
	 */
	private static long dataMailAlert = 0;
	
	/**
	 * Milliseconds handed to Commands.invioMail with dataMailAlert; the default 60*60*1000 is
	 * 3,600,000, one hour.
	 */
	private int intervalloNotificaAlert;
	/**
	 * Unlike the other intervals this is in seconds: it is the presence sensor duration, default
	 * 60.
	 */
	private int intervalloAggiornamentoMovimento;
	
	//millisecondi per cui le luci restano accese dopo una pressione breve (o un ingresso), lunga, doppia
	private int intervalloSpegnimentoCorto;
	private int intervalloSpegnimentoLungo;
	private int intervalloSpegnimentoDoppio;
	
	private int temperaturaColoreUfficio; //temperatura colore delle luci accese
	
	private String nomeAmbiente;
	
	private ArrayList<Luce> listaLuce = new ArrayList<Luce>();
	private ArrayList<SensoreContatto> listaSensoreContatto = new ArrayList<SensoreContatto>();
	private ArrayList<SensoreSwitch> listaSensorePulsante = new ArrayList<SensoreSwitch>();
	private ArrayList<SensorePresenza> listaSensorePresenza = new ArrayList<SensorePresenza>();
	
	private OffsetDateTime dataLastUpdate; //ultima pressione vista dei pulsanti
	private boolean pulsanteAttivo = false; //true mentre le luci sono accese da questa logica
	private OffsetDateTime dataSpegnimento; //fino a quando le luci restano accese
	
	private Commands com = new Commands();
	
	public ControlloAccessi(Ambiente ambiente) throws Exception
	{
		super(ambiente,DeviceDiscover.getDeviceDiscover());
		this.nomeAmbiente = ambiente.getNome();
		this.intervalloNotificaAlert = 60*60*1000;
		this.intervalloAggiornamentoMovimento = 60;
		// Intervals are int milliseconds; two hours is 7,200,000, far below the int limit of about
		// 24.8 days.
		this.intervalloSpegnimentoCorto = 15*60*1000;
		this.intervalloSpegnimentoLungo = 60*60*1000;
		this.intervalloSpegnimentoDoppio = 2*60*60*1000;
		this.temperaturaColoreUfficio = 250;
	}
	
	public void setListaLuce(Luce luce) {
		this.listaLuce.add(luce);
	}
	
	public void setListaSensoreContatto(SensoreContatto sensoreContatto) {
		this.listaSensoreContatto.add(sensoreContatto);
	}
	
	public void setListaSensorePulsante(SensoreSwitch sensoreSwitch) {
		this.listaSensorePulsante.add(sensoreSwitch);
	}
	
	public void setListaSensorePresenza(SensorePresenza sensorePresenza) {
		this.listaSensorePresenza.add(sensorePresenza);
	}
	
	/**
	 * Only the device lists are emptied; dataLastUpdate, dataSpegnimento and pulsanteAttivo keep
	 * their values.
	 */
	public void resetArray()
	{
		this.listaLuce.clear();
		this.listaSensoreContatto.clear();
		this.listaSensorePulsante.clear();
		this.listaSensorePresenza.clear();
	}
	
	public void setTemperaturaColoreUfficio(int temperaturaColoreUfficio) {
		this.temperaturaColoreUfficio = temperaturaColoreUfficio;
	}
	
	public void setIntervalloNotificaAlert(int intervalloNotificaAlert) {
		this.intervalloNotificaAlert = intervalloNotificaAlert;
	}
	
	public void setIntervalloSpegnimentoCorto(int intervalloSpegnimentoCorto) {
		this.intervalloSpegnimentoCorto = intervalloSpegnimentoCorto;
	}
	
	public void setIntervalloSpegnimentoLungo(int intervalloSpegnimentoLungo) {
		this.intervalloSpegnimentoLungo = intervalloSpegnimentoLungo;
	}
	
	public void setIntervalloSpegnimentoDoppio(int intervalloSpegnimentoDoppio) {
		this.intervalloSpegnimentoDoppio = intervalloSpegnimentoDoppio;
	}
	
	public void setIntervalloAggiornamentoMovimento(int intervalloAggiornamentoMovimento) {
		this.intervalloAggiornamentoMovimento = intervalloAggiornamentoMovimento;
	}
	
	@Override
	public void refreshConf()
	{
		try
		{
			long dataInizio = System.currentTimeMillis();
			
			Commands.getDbValueDispAmbienteControlloAccessi(ambiente, getDd());
			
			for(SensorePresenza sensorePresenza : listaSensorePresenza)
			{
				// Only a sensor whose duration differs gets a PUT, so a steady configuration sends
				// nothing. cambiaDurata stores the new value only on success, so a failed change
				// is retried next cycle.
				if(sensorePresenza.getDuration() != this.intervalloAggiornamentoMovimento)
					sensorePresenza.cambiaDurata(this.intervalloAggiornamentoMovimento);
			}
			
	    	Commands.scriviLogDebug("A fare il refreshConf di: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
	    }
		catch(Exception e)
		{
			// The error is only logged, so eseguiLogica goes on with whatever lists and intervals
			// were already set.
			Commands.scriviLogError("Ambiente: ["+ambiente.getNome()+"] | Logica: ["+ambiente.getTipoLogica()+"] | Method: [refreshConf] | "+e.getMessage());
		}
	}
	
	@Override
	public void eseguiLogica() throws MessagingException, AddressException, NoSuchProviderException, IOException 
	{
		try
		{
			// Runs first so the lists and intervals reflect the database before this cycle reads
			// them.
			refreshConf();
			
			long dataInizio = System.currentTimeMillis();
			// One instant serves both as the start of an entry's interval and for the on/off
			// comparison below.
			OffsetDateTime now = OffsetDateTime.now();
			
			gestionePulsante();
			
			//un ingresso (porta aperta o presenza) tiene accese le luci per l'intervallo corto da adesso;
			//"|" e non "||": tutti e due i controlli girano per le notifiche
			if(gestioneContatto() | gestioneMovimento())
				mantieniLuciAccese(now, intervalloSpegnimentoCorto);
			
			// Example: an entry at 10:00 with a 15-minute short interval sets the deadline to
			// 10:15. Lights are on at 10:14 and off at exactly 10:15, since isBefore is strict. A
			// null deadline means nothing has lit them yet.
			boolean luciAccese = dataSpegnimento != null && now.isBefore(dataSpegnimento);
			
			// Commands are sent only when the state of the lights changes.
			if(luciAccese && !pulsanteAttivo)
			{
				// Each light is switched on with the office colour temperature in a single PUT.
				for(Luce luce : listaLuce)
					luce.cambiaColore(temperaturaColoreUfficio);
				
				pulsanteAttivo = true;
				com.scriviLogLogica(nomeAmbiente + ": luci accese fino a " + dataSpegnimento);
			}
			
			if(!luciAccese && pulsanteAttivo)
			{
				for(Luce luce : listaLuce)
					luce.spegni();
				
				pulsanteAttivo = false;
				com.scriviLogLogica(nomeAmbiente + ": luci spente");
			}
			
			Commands.scriviLogDebug("A eseguire la logica: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
			
		} catch (Exception e) {
			
			Commands.scriviLogError("Errore logica ControlloAccessi | "+e.getMessage()+" | Metodo eseguiLogica");
		}
	}
	
	//le luci restano accese almeno fino a da + millisecondi
	private void mantieniLuciAccese(OffsetDateTime da, int millisecondi)
	{
		// Example: da 10:00 plus 900,000 ms gives 10:15.
		OffsetDateTime fine = da.plus(millisecondi, ChronoUnit.MILLIS);
		
		// The deadline only moves later. A double press at 9:30 with two hours sets 11:30; a short
		// press at 10:00 then gives 10:15, which is not after 11:30, so 11:30 stays.
		if(dataSpegnimento == null || fine.isAfter(dataSpegnimento))
			dataSpegnimento = fine;
	}
	
	//una pressione e' nuova se e' piu' recente dell'ultima vista; la prima vista fa solo da riferimento
	public void gestionePulsante()
	{
		// A snapshot, so every button is compared with the newest press known before this call. If
		// two buttons were pressed between cycles, the first one updating dataLastUpdate does not
		// hide the second.
		OffsetDateTime ultimaVista = dataLastUpdate;
		
		for(SensoreSwitch sensoreSwitch : listaSensorePulsante)
		{
			// A null date skips this button, both for acting and for updating the reference.
			OffsetDateTime dataPressione = com.ConvertDate(sensoreSwitch.getLastUpdated());
			
			if(dataPressione == null)
				continue;
			
			if(ultimaVista != null && dataPressione.isAfter(ultimaVista))
			{
				// 1002 short release, 1003 long release, 1004 double press; other events are ignored.
				if(sensoreSwitch.getButtonEvent() == 1002)
					mantieniLuciAccese(dataPressione, intervalloSpegnimentoCorto);
				
				if(sensoreSwitch.getButtonEvent() == 1003)
					mantieniLuciAccese(dataPressione, intervalloSpegnimentoLungo);
				
				if(sensoreSwitch.getButtonEvent() == 1004)
					mantieniLuciAccese(dataPressione, intervalloSpegnimentoDoppio);
				
				com.scriviLogLogica(nomeAmbiente + ": pulsante " + sensoreSwitch.getName() + " evento " + sensoreSwitch.getButtonEvent());
			}
			
			// dataLastUpdate ends as the latest press over all buttons, whether or not that press
			// acted.
			if(dataLastUpdate == null || dataPressione.isAfter(dataLastUpdate))
				dataLastUpdate = dataPressione;
		}
	}
	
	//true se un sensore di contatto raggiungibile e' aperto
	public boolean gestioneContatto() throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
		// The loop does not stop at the first open contact, so every unreachable sensor still gets
		// its notification.
		boolean contatto = false;
		
		for(SensoreContatto sensoreContatto : listaSensoreContatto)
		{
			if(sensoreContatto.getReachable())
				contatto = contatto || sensoreContatto.getContatto();
			else
				notificaNonRaggiungibile(sensoreContatto.getName());
		}
		return contatto;
	}
	
	//true se un sensore di presenza raggiungibile rileva qualcuno
	public boolean gestioneMovimento() throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
		boolean movimento = false;
		
		for(SensorePresenza sensorePresenza : listaSensorePresenza)
		{
			if(sensorePresenza.getReachable())
				movimento = movimento || sensorePresenza.getPresence();
			else
				notificaNonRaggiungibile(sensorePresenza.getName());
		}
		return movimento;
	}
	
	private void notificaNonRaggiungibile(String nomeSensore) throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
		String corpoMail = "Ho provato a leggere il sensore ma non \u00e8 online: " + nomeSensore;
		// The returned value replaces the shared timestamp. The next call, from this or any other
		// ControlloAccessi, is throttled against it using intervalloNotificaAlert.
		dataMailAlert = Commands.invioMail(dataMailAlert, intervalloNotificaAlert, "ALERT - " + nomeAmbiente, corpoMail, Commands.mail_warning);
	}
}
