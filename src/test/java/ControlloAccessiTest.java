import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ControlloAccessiTest extends BancoProva
{
	//ufficio con luce, pulsante, porta e presenza; luci a 400, tempi di spegnimento in millisecondi
	private Ambiente ufficio(int corto, int lungo, int doppio) throws Exception
	{
		gateway("/lights/1/state", "{\"on\": false}");
		return ambiente("ControlloAccessi", "light.luce", "luce-Scrivania", "sensor.pulsante", "switch-Pulsante",
				"sensor.contatto", "contatto-Porta", "sensor.presenza", "presenza-Corridoio", "light.colore.temperatura", "400",
				"tempo.spegnimentoCorto", "" + corto, "tempo.spegnimentoLungo", "" + lungo, "tempo.spegnimentoDoppio", "" + doppio,
				"tempo.durataMovimento", "45", "notifica.alert", "0");
	}
	
	//il primo ciclo vede l'ultima pressione solo come riferimento, poi il pulsante manda l'evento
	private void premi(Ambiente ufficio, int evento) throws Exception
	{
		ciclo(ufficio);
		gateway("/sensors/6/state", "{\"buttonevent\": " + evento + "}");
		ciclo(ufficio);
	}
	
	//una pressione breve accende le luci al colore dell'ufficio, che si spengono passato il tempo corto
	@Test
	public void pressioneBreveAccendeESpegneLeLuci() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/5/state", "{\"presence\": false}");
		Ambiente ufficio = ufficio(1500, 60000, 60000);
		ciclo(ufficio);
		assertEquals(false, statoGateway("/lights/1", "state", "on"));
		
		premi(ufficio, 1002);
		assertEquals(true, statoGateway("/lights/1", "state", "on"));
		assertEquals(400L, statoGateway("/lights/1", "state", "ct"));
		
		Thread.sleep(1600);
		ciclo(ufficio);
		assertEquals(false, statoGateway("/lights/1", "state", "on"));
	}
	
	//pressione lunga e doppia usano i loro tempi; un altro evento non accende
	@Test
	public void pressioneLungaEDoppiaScelgonoIlLoroTempo() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/5/state", "{\"presence\": false}");
		premi(ufficio(1, 1, 1), 1001);
		assertEquals(false, statoGateway("/lights/1", "state", "on"));
		
		premi(ufficio(1, 60000, 1), 1003);
		assertEquals(true, statoGateway("/lights/1", "state", "on"));
		
		premi(ufficio(1, 1, 60000), 1004);
		assertEquals(true, statoGateway("/lights/1", "state", "on"));
	}
	
	//una porta aperta o una presenza accendono le luci; la durata della presenza segue la configurazione
	@Test
	public void portaEPresenzaAccendonoLeLuci() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": true}");
		gateway("/sensors/5/state", "{\"presence\": false}");
		ciclo(ufficio(60000, 60000, 60000));
		assertEquals(true, statoGateway("/lights/1", "state", "on"));
		assertEquals(45L, statoGateway("/sensors/5", "config", "duration"));
		
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/5/state", "{\"presence\": true}");
		ciclo(ufficio(60000, 60000, 60000));
		assertEquals(true, statoGateway("/lights/1", "state", "on"));
	}
	
	//un sensore non raggiungibile manda un ALERT che lo nomina
	@Test
	public void sensoreNonRaggiungibileMandaLAlert() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": false}");
		gateway("/sensors/5/config", "{\"reachable\": false}");
		ciclo(ufficio(60000, 60000, 60000));
		gateway("/sensors/5/config", "{\"reachable\": true}");
		
		assertEquals(List.of("ALERT - Prova"), oggetti());
		assertTrue(corpo("ALERT - Prova").contains("Corridoio"));
	}
}
