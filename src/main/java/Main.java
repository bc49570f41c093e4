/*
 * Starts the program. It loads the database parameters, the devices and the configured ambienti,
 * then announces the start by log and mail. After that it loops forever, refreshing the devices
 * and running the logic of each active ambiente, with a one-second pause between cycles.
 */
import java.util.ArrayList;

//avvio del programma: carica configurazione, dispositivi e ambienti, poi esegue il ciclo
public class Main
{
	private static final String QUERY_AMBIENTI = "SELECT id, nomeAmbiente, nomeLogica, attivo FROM zigbee_configurazioneAmbiente";
	
	public static void main(String[] args) throws Exception
	{
		//carica i parametri del database
		new Commands();
		DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
		ArrayList<Ambiente> listaAmbienti = Commands.dbSelectConfigurazioneAmbiente(QUERY_AMBIENTI);
		
		String avvio = "avviato con " + dd.dispositivo.size() + " dispositivi e " + listaAmbienti.size() + " ambienti";
		Commands.scriviLogInfo("Programma " + avvio);
		Commands.invioMail(0, 0, "START - " + Commands.nomeAzienda, "Il programma \u00e8 stato " + avvio, Commands.mail_start);
		
		while(true)
		{
			try
			{
				dd.RefreshDevices();
				
				for(Ambiente ambiente : listaAmbienti)
				{
					if(ambiente.getAttivo())
						ambiente.getLogica().eseguiLogica();
				}
				
				DeviceDiscover.refreshConfigurazione();
				
				//ricarica gli ambienti quando richiesto dal database
				if(Commands.refresh_program)
				{
					// The list is reloaded only when Commands.refresh_program is set;
					// changeRefreshValue is called right after the reload.
					listaAmbienti = Commands.dbSelectConfigurazioneAmbiente(QUERY_AMBIENTI);
					Commands.changeRefreshValue();
					Commands.scriviLogInfo("Ambienti ricaricati: " + listaAmbienti.size());
				}
			} catch (Exception e)
			{
				// Any exception in a cycle is logged and the loop continues, so one failing cycle
				// does not end the program.
				Commands.scriviLogError("Errore nel ciclo principale | " + e.getMessage() + " | Class: Main");
			}
			
			// The sleep sits outside the try, so the pause also follows a failed cycle.
			Thread.sleep(1000);
		}
	}
}
