import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class SalaServerTest extends BancoProva
{
	//sala con soglie 20, 25 e 30 gradi, luci rosse 500 e blu 153, notifiche senza attesa
	private Ambiente sala(int inizioLavoro, int fineLavoro) throws Exception
	{
		return ambiente("SalaServer", "sensor.temperatura", "temperatura-SalaServer", "light.interruttore", "interruttore-Rack",
				"light.luce", "luce-Scrivania", "light.sirena", "sirena-Sirena", "sensor.contatto", "contatto-Porta",
				"sensor.temperatura.Max", "25", "sensor.temperatura.Min", "20", "sensor.temperatura.Alta", "30",
				"light.colore.temperatura.Max", "500", "light.colore.temperatura.Min", "153",
				"notifica.ok", "0", "notifica.alert", "0", "notifica.alarm", "0", "notifica.end", "0",
				"orario.inizioLavoro", "" + inizioLavoro, "orario.fineLavoro", "" + fineLavoro);
	}
	
	//sala calda: raffreddamento acceso, luci rosse e ALERT
	@Test
	public void salaCaldaAccendeIlRaffreddamento() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": false}");
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/1/state", "{\"temperature\": 2700}");
		ciclo(sala(0, 23));
		
		assertEquals(true, statoGateway("/lights/3", "state", "on"));
		assertEquals(true, statoGateway("/lights/1", "state", "on"));
		assertEquals(500L, statoGateway("/lights/1", "state", "ct"));
		assertEquals(List.of("ALERT - Prova"), oggetti());
	}
	
	//alla soglia di allarme suona la sirena e parte l'ALARM; sotto la soglia la sirena si ferma e arriva END
	@Test
	public void allarmeEFineAllarme() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/1/state", "{\"temperature\": 3000}");
		Ambiente sala = sala(0, 23);
		ciclo(sala);
		assertEquals("lselect", statoGateway("/lights/4", "state", "alert"));
		assertEquals(List.of("ALARM - Prova"), oggetti());
		assertTrue(corpo("ALARM - Prova").contains("30.0 gradi"));
		
		gateway("/sensors/1/state", "{\"temperature\": 2200}");
		ciclo(sala);
		assertEquals("none", statoGateway("/lights/4", "state", "alert"));
		assertEquals(List.of("ALARM - Prova", "END - Prova", "OK - Prova"), oggetti());
	}
	
	//tra le soglie il raffreddamento resta com'e', sotto la minima si spegne; luci blu e OK con la temperatura
	@Test
	public void salaFreddaSpegneIlRaffreddamento() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": true}");
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/1/state", "{\"temperature\": 2200}");
		Ambiente sala = sala(0, 23);
		ciclo(sala);
		assertEquals(true, statoGateway("/lights/3", "state", "on"));
		
		gateway("/sensors/1/state", "{\"temperature\": 1800}");
		ciclo(sala);
		assertEquals(false, statoGateway("/lights/3", "state", "on"));
		assertEquals(153L, statoGateway("/lights/1", "state", "ct"));
		assertEquals(List.of("OK - Prova", "OK - Prova"), oggetti());
		assertTrue(corpo("OK - Prova").contains("22.0 gradi"));
	}
	
	//una porta aperta fuori dall'orario di lavoro manda un ALERT che la nomina
	@Test
	public void portaApertaFuoriOrario() throws Exception
	{
		int oraFuori = DeviceDiscover.oraAttuale() + 1;
		gateway("/sensors/4/state", "{\"open\": true}");
		gateway("/sensors/1/state", "{\"temperature\": 2200}");
		ciclo(sala(oraFuori, oraFuori));
		
		assertEquals(List.of("OK - Prova", "ALERT - Prova"), oggetti());
		assertTrue(corpo("ALERT - Prova").contains("Porta"));
	}
}
