import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MainTest extends BancoProva
{
	//l'avvio carica i dispositivi dello stand-in, manda la mail di avvio e il ciclo esegue l'ambiente attivo
	@Test
	public void avvioCaricaIDispositiviEMandaLaMailDiAvvio() throws Exception
	{
		int id = sql("INSERT INTO zigbee_configurazioneAmbiente (nomeAmbiente, nomeLogica, attivo) VALUES ('Prova', 'ControlloTensione', '1')");
		sql("INSERT INTO zigbee_configurazioneAmbienteDispositivo (ext_id_ambiente, chiave, valore) VALUES (?, 'light.interruttore', 'interruttore-Rack')", id);
		
		Thread programma = new Thread(() -> {
			try
			{
				Main.main(new String[0]);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		programma.setDaemon(true);
		programma.start();
		
		assertTrue(greenMail.waitForIncomingEmail(20000, 1));
		assertEquals("START - Prova", oggetti().get(0));
		assertEquals("11", leggiDb("SELECT COUNT(*) FROM zigbee_configurazioneDispositivo"));
		assertEquals("1", leggiDb("SELECT stato FROM zigbee_configurazioneDispositivo WHERE tipo_iot = 'interruttore' AND nome_dispositivo = 'Rack'"));
		
		//l'interruttore spento sullo stand-in: il ciclo lo rilegge, lo scrive nel database e la logica manda l'ALERT
		gateway("/lights/3/state", "{\"on\": false}");
		assertTrue(greenMail.waitForIncomingEmail(20000, 2));
		assertEquals("ALERT - Prova", oggetti().get(1));
		assertEquals("0", leggiDb("SELECT stato FROM zigbee_configurazioneDispositivo WHERE tipo_iot = 'interruttore' AND nome_dispositivo = 'Rack'"));
	}
}
