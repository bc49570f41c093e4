/*
 * Checks that outdoor lights follow the brightness sensor against a 100 lux threshold, that they
 * respect a manual off state, and that an unreachable sensor sends an ALERT mail without switching
 * the lights on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ControlloLuciEsterneTest extends BancoProva
{
	/**
	 * Each call inserts a new active environment named Prova with the sensor, the light and a
	 * threshold of 100 lux.
	 */
	private Ambiente esterno() throws Exception
	{
		return ambiente("ControlloLuciEsterne", "sensor.luminosita", "luminosita-Esterno", "light.luce", "luce-Giardino",
				"livello.MinimoLux", "100", "notifica.alert", "0");
	}
	
	//poca luce accende le luci, molta le spegne
	@Test
	public void leLuciSeguonoILux() throws Exception
	{
		// Reachability is set first because another test here leaves the sensor unreachable on the
		// shared gateway process, and test order is not fixed.
		gateway("/sensors/3/config", "{\"reachable\": true}");
		gateway("/sensors/3/state", "{\"lux\": 20}");
		Ambiente esterno = esterno();
		ciclo(esterno);
		assertEquals(true, statoGateway("/lights/2", "state", "on"));
		
		gateway("/sensors/3/state", "{\"lux\": 800}");
		ciclo(esterno);
		assertEquals(false, statoGateway("/lights/2", "state", "on"));
	}
	
	//una luce spenta a mano (stato_manuale 0) resta spenta al buio
	@Test
	public void luceSpentaAManoRestaSpenta() throws Exception
	{
		gateway("/sensors/3/config", "{\"reachable\": true}");
		gateway("/sensors/3/state", "{\"lux\": 20}");
		gateway("/lights/2/state", "{\"on\": false}");
		// pulisciAmbienti resets stato_manuale to NULL before each test, so this manual off state
		// lasts only for this test.
		sql("UPDATE zigbee_configurazioneDispositivo SET stato_manuale = 0 WHERE tipo_iot = 'luce' AND nome_dispositivo = 'Giardino'");
		ciclo(esterno());
		
		assertEquals(false, statoGateway("/lights/2", "state", "on"));
	}
	
	//un sensore non raggiungibile manda un ALERT che lo nomina e non fa buio
	@Test
	public void sensoreNonRaggiungibileMandaLAlert() throws Exception
	{
		gateway("/sensors/3/state", "{\"lux\": 20}");
		gateway("/sensors/3/config", "{\"reachable\": false}");
		gateway("/lights/2/state", "{\"on\": false}");
		ciclo(esterno());
		
		assertEquals(List.of("ALERT - Prova"), oggetti());
		assertTrue(corpo("ALERT - Prova").contains("Esterno"));
		assertEquals(false, statoGateway("/lights/2", "state", "on"));
	}
}
