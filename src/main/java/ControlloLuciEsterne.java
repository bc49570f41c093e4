/*
 * Drives outdoor lights from light-level sensors. Each cycle eseguiLogica reloads the
 * configuration through refreshConf and asks gestioneLuminosita whether any reachable sensor reads
 * below livelloMinimoLux. It then turns each light on or off to match, unless a manual setting
 * overrides the result. The setters fill the sensor and light lists, and resetArray empties them.
 * An unreachable sensor leads to a warning mail, whose timestamp is kept in a static field shared
 * by every instance.
 */
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

public class ControlloLuciEsterne extends Logica{
	
	/**
	 * Static, like the alert timestamp of AllarmeCasa: the throttle of the unreachable-sensor
	 * alerts is shared by every ControlloLuciEsterne instance.
	 */
	private static long dataMailAlert = 0;
	
	/**
	 * Minimum gap between unreachable-sensor mails, in milliseconds; it is passed to
	 * Commands.invioMail together with the shared timestamp.
	 */
	private int intervalloNotificaAlert;
	/**
	 * The comparison is a strict less-than, so a reading equal to this level does not count as
	 * dark.
	 */
	private int livelloMinimoLux; //sotto questo livello e' buio
	
	private String nomeAmbiente;
	
	private ArrayList<SensoreLuminosita> listaSensoreLuminosita = new ArrayList<SensoreLuminosita>();
	private ArrayList<Luce> listaLuce = new ArrayList<Luce>();
	
	private Commands com = new Commands();
	
	public ControlloLuciEsterne(Ambiente ambiente) throws Exception
	{
		super(ambiente,DeviceDiscover.getDeviceDiscover());
		this.nomeAmbiente = ambiente.getNome();
		// 60*60*1000 = 3,600,000, one hour in milliseconds.
		this.intervalloNotificaAlert = 60*60*1000;
	}
	
	public void setListaSensoreLuminosita(SensoreLuminosita sensoreLuminosita) {
		this.listaSensoreLuminosita.add(sensoreLuminosita);
	}
	
	public void setListaLuce(Luce luce) {
		this.listaLuce.add(luce);
	}
	
	public void resetArray()
	{
		this.listaSensoreLuminosita.clear();
		this.listaLuce.clear();
	}
	
	public void setLivelloMinimoLux(int livelloMinimoLux) {
		this.livelloMinimoLux = livelloMinimoLux;
	}
	
	public void setIntervalloNotificaAlert(int intervalloNotificaAlert) {
		this.intervalloNotificaAlert = intervalloNotificaAlert;
	}
	
	@Override
	public void refreshConf()
	{
		try
		{
			long dataInizio = System.currentTimeMillis();
			
			// Any exception from this reload is caught and logged below, so eseguiLogica carries
			// on with the lists it already has.
			Commands.getDbValueDispAmbienteControlloLuciEsterne(ambiente, getDd());
			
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
			
			// Computed once per cycle, so every light in the list follows the same reading.
			boolean buio = gestioneLuminosita();
			
			for(Luce luce : listaLuce)
			{
				// A light set by hand ("true" or "false") is kept as set; the others follow the dark.
				Commands.selectControlloLuceManuale(luce);
				// The default is the dark flag; a manual value read just below replaces it for
				// this light only.
				boolean accesa = buio;
				
				if(luce.getAccesoManualmente() != null)
					accesa = luce.getAccesoManualmente().equals("true");
				
				// The getStato check avoids sending a command to a light that is already on. The
				// log line is written only when accendi reports success; after a failure the light
				// is still off, so the next cycle tries again.
				if(accesa && !luce.getStato() && luce.accendi())
					com.scriviLogLogica(nomeAmbiente + ": accesa " + luce.getName());
				
				if(!accesa && luce.getStato() && luce.spegni())
					com.scriviLogLogica(nomeAmbiente + ": spenta " + luce.getName());
			}
			
			Commands.scriviLogDebug("A eseguire la logica: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
			
		} catch (Exception e) {
			
			Commands.scriviLogError("Errore logica ControlloLuciEsterne | "+e.getMessage()+" | Metodo eseguiLogica");
		}
	}
	
	//e' buio se un sensore raggiungibile legge meno di livelloMinimoLux
	public boolean gestioneLuminosita() throws AddressException, MessagingException, NoSuchProviderException, IOException
	{
		// Starts false, so with no sensors, or only unreachable ones, it never counts as dark and
		// lights without a manual value are turned off.
		boolean buio = false;
		
		for(SensoreLuminosita sensoreLuminosita : listaSensoreLuminosita)
		{
			if(sensoreLuminosita.getReachable())
			{
				// An OR over the readings, so one dark sensor is enough: with readings 40 and 300
				// and a level of 50 the result is true.
				buio = buio || sensoreLuminosita.getLux() < livelloMinimoLux;
			}
			else
			{
				String corpoMail = "Ho provato a leggere il sensore di luminosit\u00e0 ma non \u00e8 online: " + sensoreLuminosita.getName();
				// Each unreachable sensor makes a call, and the returned timestamp is stored back
				// into the static field, so the next call receives it.
				dataMailAlert = Commands.invioMail(dataMailAlert, intervalloNotificaAlert, "ALERT - " + nomeAmbiente, corpoMail, Commands.mail_warning);
			}
		}
		return buio;
	}
}
