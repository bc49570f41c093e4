/*
 * Switches timed outlets on and off by time of day. Each cycle reloads the configuration, then
 * decides for each switch whether it should be on. That choice comes from a per-switch interval
 * looked up through Commands, or from the general window strOraGenerale1 to strOraGenerale2, and a
 * manual setting overrides it. A command is sent only when the wanted state differs from the
 * current one. A successful change is logged and, when notificaCambioStato is "1", also mailed.
 */
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

public class InterruttoreTemporizzato extends Logica{
	
	private String strOraGenerale1; //ora di inizio della fascia generale, vuota se non c'e'
	private String strOraGenerale2; //ora di fine della fascia generale, vuota se non c'e'
	private String notificaCambioStato; //"1" per una mail a ogni cambio di stato
	
	private String nomeAmbiente;
	
	private ArrayList<Interruttore> listaInterruttore = new ArrayList<Interruttore>();
	
	private Commands com = new Commands();
	
	public InterruttoreTemporizzato(Ambiente ambiente) throws Exception
	{
		super(ambiente,DeviceDiscover.getDeviceDiscover());
		this.nomeAmbiente = ambiente.getNome();
		// Empty strings make fasciaGenerale return false until refreshConf sets real hours.
		this.strOraGenerale1 = "";
		this.strOraGenerale2 = "";
		this.notificaCambioStato = "";
	}
	
	public void setListaInterruttore(Interruttore interruttore) {
		this.listaInterruttore.add(interruttore);
	}
	
	public void resetArray()
	{
		this.listaInterruttore.clear();
	}
	
	public void setStrOraGenerale1(String strOraGenerale1) {
		this.strOraGenerale1 = strOraGenerale1;
	}
	
	public void setStrOraGenerale2(String strOraGenerale2) {
		this.strOraGenerale2 = strOraGenerale2;
	}
	
	public void setNotificaCambioStato(String notificaCambioStato) {
		this.notificaCambioStato = notificaCambioStato;
	}
	
	@Override
	public void refreshConf()
	{
		try
		{
			long dataInizio = System.currentTimeMillis();
			
			Commands.getDbValueDispAmbienteInterruttoreTempo(ambiente, getDd());
			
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
			
			for(Interruttore interruttore : listaInterruttore)
			{
				// Tells whether an activation interval holds now and sets the switch's manual state.
				String fasciaAttiva = Commands.selectControlloFasciaOraria(ambiente, "", interruttore);
				// Either source can turn the switch on. The interval result must be exactly
				// "true", so null or any other value counts as inactive.
				boolean acceso = "true".equals(fasciaAttiva) || fasciaGenerale();
				
				// A switch set by hand ("true" or "false") is kept as set.
				if(interruttore.getAccesoManualmente() != null)
					acceso = interruttore.getAccesoManualmente().equals("true");
				
				// The command runs only on a mismatch, and the ternary picks accendi or spegni. A
				// failed command skips the log and the mail, so the next cycle tries again.
				if(acceso != interruttore.getStato() && (acceso ? interruttore.accendi() : interruttore.spegni()))
				{
					String corpoLog = "L'interruttore " + interruttore.getName() + " \u00e8 stato " + (acceso ? "acceso" : "spento");
					com.scriviLogLogica(nomeAmbiente + ": " + corpoLog);
					
					// This mail passes 0 and 0 and discards the returned timestamp, so no throttle
					// state is kept between state changes.
					if(notificaCambioStato.equals("1"))
						Commands.invioMail(0, 0, "INFO - " + nomeAmbiente, corpoLog, Commands.mail_info);
				}
			}
			
			Commands.scriviLogDebug("A eseguire la logica: "+ambiente.getNome()+" ha impiegato: "+ (System.currentTimeMillis() - dataInizio));
			
		} catch (Exception e) {
			
			Commands.scriviLogError("Errore logica InterruttoreTemporizzato | "+e.getMessage()+" | Metodo eseguiLogica");
		}
	}
	
	//true se l'ora attuale e' nella fascia generale, ore comprese come in checkOrarioLavoro
	private boolean fasciaGenerale()
	{
		// Both ends must be set; one empty end turns off the general window.
		if(strOraGenerale1.equals("") || strOraGenerale2.equals(""))
			return false;
		
		// The hours are trimmed and parsed as integers, so " 8" and "18" become 8 and 18. A value
		// that is not a number throws NumberFormatException; eseguiLogica catches and logs it, and
		// the rest of that cycle is skipped.
		return getDd().checkOrarioLavoro(Integer.parseInt(strOraGenerale1.trim()), Integer.parseInt(strOraGenerale2.trim()));
	}
}
