/*
 * Watches switches for loss of power and only sends mails, never commands. Each cycle reloads the
 * configuration and then checks each switch. An unreachable switch counts as having no power and
 * raises an error mail, while a reachable switch that is off raises a warning. Two static
 * timestamps, shared by every instance and by all switches, throttle these two kinds of mail
 * separately.
 */
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

public class ControlloTensione extends Logica{
	
	/**
	 * Static, like the mail timestamps of AllarmeCasa: each throttle is shared by every
	 * ControlloTensione instance and by all of its switches.
	 */
	private static long dataMailTensione = 0;
	/**
	 * Kept apart from dataMailTensione, so a power mail and an off-switch warning each keep their
	 * own timestamp.
	 */
	private static long dataMailAlert = 0;
	
	/**
	 * Milliseconds between power-loss mails; the setter can replace the one-hour default.
	 */
	private int intervalloNotificaTensione;
	private int intervalloNotificaAlert;
	
	private String nomeAmbiente;
	
	private ArrayList<Interruttore> listaInterruttore = new ArrayList<Interruttore>();
	
	public ControlloTensione(Ambiente ambiente) throws Exception
	{
		super(ambiente,DeviceDiscover.getDeviceDiscover());
		this.nomeAmbiente = ambiente.getNome();
		// 60*60*1000 = 3,600,000, one hour in milliseconds.
		this.intervalloNotificaTensione = 60*60*1000;
		this.intervalloNotificaAlert = 60*60*1000;
	}
	
	public void setListaInterruttore(Interruttore interruttore) {
		this.listaInterruttore.add(interruttore);
	}
	
	public void resetArray()
	{
		this.listaInterruttore.clear();
	}
	
	public void setIntervalloNotificaTensione(int intervalloNotificaTensione) {
		this.intervalloNotificaTensione = intervalloNotificaTensione;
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
			
			// An error here is logged and does not stop eseguiLogica, which goes on with the
			// current switch list.
			Commands.getDbValueDispAmbienteControlloTensione(ambiente, getDd());
			
	    	Commands.scriviLogDebug("A fare il refreshConf di: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
	    }
		catch(Exception e)
		{
			Commands.scriviLogError("Ambiente: ["+ambiente.getNome()+"] | Logica: ["+ambiente.getTipoLogica()+"] | Method: [refreshConf] | "+e.getMessage());
		}
	}
	
	//nessun comando ai dispositivi: solo le notifiche
	@Override
	public void eseguiLogica() throws MessagingException, AddressException, NoSuchProviderException, IOException 
	{
		try
		{
			refreshConf();
			
			long dataInizio = System.currentTimeMillis();
			
			// With an empty list no mail is sent, because only this loop calls invioMail.
			for(Interruttore interruttore : listaInterruttore)
			{
				//un interruttore non raggiungibile non riceve tensione
				if(!interruttore.getReachable())
				{
					String corpoMail = "L'interruttore " + interruttore.getName() + " non \u00e8 raggiungibile: manca la tensione";
					// Reachability is checked first, so a switch that cannot be read never gets
					// the off warning; getStato is read only for a reachable switch.
					dataMailTensione = Commands.invioMail(dataMailTensione, intervalloNotificaTensione, "TENSIONE - " + nomeAmbiente, corpoMail, Commands.mail_error);
				}
				else if(!interruttore.getStato())
				{
					String corpoMail = "L'interruttore " + interruttore.getName() + " \u00e8 spento";
					// All switches use one timestamp: if two switches are off, the second call in
					// the same cycle receives the value that the first call returned.
					dataMailAlert = Commands.invioMail(dataMailAlert, intervalloNotificaAlert, "ALERT - " + nomeAmbiente, corpoMail, Commands.mail_warning);
				}
			}
			
			Commands.scriviLogDebug("A eseguire la logica: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
			
		} catch (Exception e) {
			
			Commands.scriviLogError("Errore logica ControlloTensione | "+e.getMessage()+" | Metodo eseguiLogica");
		}
	}
}
