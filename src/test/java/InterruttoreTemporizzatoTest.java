import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class InterruttoreTemporizzatoTest extends BancoProva
{
	//l'interruttore Rack, con la fascia generale data e, se richiesta, una fascia di attivazione attorno ad adesso
	private Ambiente temporizzato(boolean fasciaAdesso, String... fasciaGenerale) throws Exception
	{
		Ambiente ambiente = ambiente("InterruttoreTemporizzato", "light.interruttore", "interruttore-Rack", "notifica.cambioStato", "1",
				"ora1.generale", fasciaGenerale.length > 0 ? fasciaGenerale[0] : "", "ora2.generale", fasciaGenerale.length > 0 ? fasciaGenerale[1] : "");
		
		if(fasciaAdesso)
			sql("INSERT INTO interruttoreTemporizzato_orariAttivazione (id_ambiente, data_giorno, data_start, data_stop, ordinamento) "
					+ "VALUES (?, CURDATE(), NOW() - INTERVAL 1 HOUR, NOW() + INTERVAL 1 HOUR, 1)", ambiente.getKey());
		
		return ambiente;
	}
	
	//una fascia di attivazione attorno ad adesso accende l'interruttore e manda la mail del cambio
	@Test
	public void fasciaAttivaAccendeEMandaLaMail() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": false}");
		ciclo(temporizzato(true));
		
		assertEquals(true, statoGateway("/lights/3", "state", "on"));
		assertEquals(List.of("INFO - Prova"), oggetti());
		assertTrue(corpo("INFO - Prova").contains("Rack \u00e8 stato acceso"));
	}
	
	//senza fascia attiva ne' fascia generale l'interruttore si spegne
	@Test
	public void senzaFasceSiSpegne() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": true}");
		ciclo(temporizzato(false));
		
		assertEquals(false, statoGateway("/lights/3", "state", "on"));
		assertTrue(corpo("INFO - Prova").contains("Rack \u00e8 stato spento"));
	}
	
	//la sola fascia generale che comprende l'ora attuale lo accende
	@Test
	public void fasciaGeneraleAccende() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": false}");
		ciclo(temporizzato(false, "0", "23"));
		
		assertEquals(true, statoGateway("/lights/3", "state", "on"));
	}
	
	//spento a mano (stato_manuale 0) resta spento anche dentro una fascia attiva
	@Test
	public void spentoAManoRestaSpento() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": false}");
		sql("UPDATE zigbee_configurazioneDispositivo SET stato_manuale = 0 WHERE tipo_iot = 'interruttore' AND nome_dispositivo = 'Rack'");
		ciclo(temporizzato(true));
		
		assertEquals(false, statoGateway("/lights/3", "state", "on"));
		assertEquals(List.of(), oggetti());
	}
}
