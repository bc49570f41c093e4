import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class AllarmeCasaTest extends BancoProva
{
	//la riga stato.allarme arma e disarma l'allarme, e ogni cambio manda la sua mail con data e ora
	@Test
	public void armareEDisarmareMandaLeMail() throws Exception
	{
		Ambiente casa = ambiente("AllarmeCasa", "stato.allarme", "1");
		assertEquals(List.of("ALLARME ATTIVA"), oggetti());
		assertTrue(corpo("ALLARME ATTIVA").matches("(?s).*Data e ora: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\s*"));
		
		sql("UPDATE zigbee_configurazioneAmbienteDispositivo SET valore = '0' WHERE chiave = 'stato.allarme'");
		ciclo(casa);
		ciclo(casa);
		assertEquals(List.of("ALLARME ATTIVA", "ALLARME DISATTIVATA"), oggetti());
	}
	
	//ad allarme armato una porta aperta manda l'allarme, ma non se l'ambiente ha un sensore di presenza
	@Test
	public void portaApertaMandaLAllarmeSenzaSensoreDiPresenza() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": false}");
		Ambiente casa = ambiente("AllarmeCasa", "stato.allarme", "1", "sensor.contatto", "contatto-Porta", "notifica.alert", "0");
		ciclo(casa);
		gateway("/sensors/4/state", "{\"open\": true}");
		ciclo(casa);
		assertEquals(List.of("ALLARME ATTIVA", "Prova"), oggetti());
		assertTrue(corpo("Prova").contains("Rilevato del movimento"));
		
		gateway("/sensors/4/state", "{\"open\": false}");
		Ambiente casaConPresenza = ambiente("AllarmeCasa", "stato.allarme", "1", "sensor.contatto", "contatto-Porta",
				"sensor.presenza", "presenza-Corridoio", "notifica.alert", "0");
		ciclo(casaConPresenza);
		gateway("/sensors/4/state", "{\"open\": true}");
		ciclo(casaConPresenza);
		assertEquals(List.of("ALLARME ATTIVA", "Prova", "ALLARME ATTIVA"), oggetti());
	}
	
	//ad allarme armato l'apertura di un contatto che non e' il primo manda l'allarme, e con un sensore di presenza lo manda il movimento
	@Test
	public void finestraApertaEMovimentoMandanoLAllarme() throws Exception
	{
		gateway("/sensors/4/state", "{\"open\": false}");
		Ambiente casa = ambiente("AllarmeCasa", "stato.allarme", "1", "sensor.contatto", "contatto-Porta", "sensor.contatto", "contatto-Finestra", "notifica.alert", "0");
		ciclo(casa);
		gateway("/sensors/7/state", "{\"open\": true}");
		ciclo(casa);
		assertEquals(List.of("ALLARME ATTIVA", "Prova"), oggetti());
		
		Ambiente casaConPresenza = ambiente("AllarmeCasa", "stato.allarme", "1", "sensor.presenza", "presenza-Corridoio", "notifica.alert", "0");
		ciclo(casaConPresenza);
		gateway("/sensors/5/state", "{\"presence\": true}");
		ciclo(casaConPresenza);
		gateway("/sensors/5/state", "{\"presence\": false}");
		assertEquals(List.of("ALLARME ATTIVA", "Prova", "ALLARME ATTIVA", "Prova"), oggetti());
		assertTrue(corpo("Prova").contains("Rilevato del movimento"));
	}
	
	//ad allarme armato una batteria al 10% manda la mail con la posizione, e la durata del sensore segue la configurazione
	@Test
	public void batteriaScaricaEDurataDelMovimento() throws Exception
	{
		gateway("/sensors/5/config", "{\"battery\": 10}");
		sql("UPDATE zigbee_configurazioneDispositivo SET Posizione = 'Ingresso' WHERE tipo_iot = 'presenza' AND nome_dispositivo = 'Corridoio'");
		Ambiente casa = ambiente("AllarmeCasa", "stato.allarme", "1", "sensor.presenza", "presenza-Corridoio", "tempo.durataMovimento", "120");
		ciclo(casa);
		
		assertEquals(List.of("ALLARME ATTIVA", "BATTERY - Prova"), oggetti());
		assertTrue(corpo("BATTERY - Prova").matches("(?s).*Corridoio \u00e8 scarica \\(10%\\)\\s+Il dispostivo si trova: Ingresso.*"));
		assertEquals(120L, statoGateway("/sensors/5", "config", "duration"));
	}
}
