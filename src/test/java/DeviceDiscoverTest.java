/*
 * Checks that discovery, starting from the NULL gateway row set by BancoProva, stores the address,
 * port 80 and API key, and registers exactly one Dispositivo per listed device, each matching one
 * database row; it then checks that RefreshDevices picks up state changed on the local Python
 * gateway, and that light commands change both the gateway and the stored stato column.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DeviceDiscoverTest extends BancoProva
{
	//primo avvio con la riga del gateway vuota: discovery, pairing, ogni tipo di dispositivo in memoria e nel database
	@Test
	public void primoAvvioTrovaIlGatewayEIDispositivi() throws Exception
	{
		DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
		
		assertEquals("127.0.0.1", leggiDb("SELECT internalipaddress FROM zigbee_configurazioneGenerale"));
		assertEquals("80", leggiDb("SELECT internalport FROM zigbee_configurazioneGenerale"));
		assertEquals(dd.getApikey(), leggiDb("SELECT api_key FROM zigbee_configurazioneGenerale"));
		assertFalse(dd.getApikey().isEmpty());
		
		// Keys are the iot type and the device name joined by a dash, the form that
		// getDispositivoByName looks up.
		String[] chiavi = {"luce-Scrivania", "luce-Giardino", "interruttore-Rack", "sirena-Sirena", "temperatura-SalaServer",
				"umidita-SalaServer", "luminosita-Esterno", "contatto-Porta", "contatto-Finestra", "presenza-Corridoio", "switch-Pulsante"};
		
		for(String chiave : chiavi)
		{
			Dispositivo dispositivo = dd.getDispositivoByName(chiave);
			assertNotNull(dispositivo, chiave);
			assertEquals(chiave, dispositivo.getIotType() + "-" + dispositivo.getName());
			// COUNT must be exactly 1, so a missing or duplicated row for this id, device type and
			// key fails.
			assertEquals("1", leggiDb("SELECT COUNT(*) FROM zigbee_configurazioneDispositivo WHERE id_dispositivo = ? AND tipo_dispositivo = ? AND CONCAT(tipo_iot, '-', nome_dispositivo) = ?",
					dispositivo.getId(), dispositivo.getDeviceType(), chiave));
		}
		// The size check makes sure that no device beyond the eleven listed was registered.
		assertEquals(chiavi.length, dd.dispositivo.size());
		assertEquals(21.5, ((SensoreTemperatura) dd.getDispositivoByName("temperatura-SalaServer")).getTemperatura());
	}
	
	//uno stato cambiato sullo stand-in si vede dopo RefreshDevices; una luce usata da due ambienti va nel database
	@Test
	public void refreshLeggeIlGatewayEIComandiLoCambiano() throws Exception
	{
		DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
		ambiente("ControlloAccessi", "light.luce", "luce-Scrivania");
		ambiente("ControlloAccessi", "light.luce", "luce-Scrivania");
		gateway("/sensors/1/state", "{\"temperature\": 3050}");
		// This sends a null battery with reachable false; the assertions below expect reachable to
		// read false and the battery to read 100.
		gateway("/sensors/4/config", "{\"battery\": null, \"reachable\": false}");
		gateway("/lights/1/state", "{\"on\": true}");
		
		dd.RefreshDevices();
		
		// 3050 sent as the temperature becomes 30.5 after SensoreTemperatura divides it by 100.
		assertEquals(30.5, ((SensoreTemperatura) dd.getDispositivoByName("temperatura-SalaServer")).getTemperatura());
		SensoreContatto porta = (SensoreContatto) dd.getDispositivoByName("contatto-Porta");
		assertFalse(porta.getReachable());
		assertEquals(100, porta.getBattery());
		Luce scrivania = (Luce) dd.getDispositivoByName("luce-Scrivania");
		assertTrue(scrivania.getStato());
		assertEquals("1", leggiDb("SELECT stato FROM zigbee_configurazioneDispositivo WHERE tipo_iot = 'luce' AND nome_dispositivo = 'Scrivania'"));
		
		// Commands are checked on the gateway itself; spegni must then also clear getStato and
		// write 0 to the stored stato.
		assertTrue(scrivania.cambiaColore(400));
		assertEquals(400L, statoGateway("/lights/1", "state", "ct"));
		assertTrue(scrivania.spegni());
		assertEquals(false, statoGateway("/lights/1", "state", "on"));
		assertFalse(scrivania.getStato());
		assertEquals("0", leggiDb("SELECT stato FROM zigbee_configurazioneDispositivo WHERE tipo_iot = 'luce' AND nome_dispositivo = 'Scrivania'"));
	}
}
