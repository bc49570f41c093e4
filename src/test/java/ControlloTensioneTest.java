import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ControlloTensioneTest extends BancoProva
{
	private Ambiente controllo() throws Exception
	{
		return ambiente("ControlloTensione", "light.interruttore", "interruttore-Rack", "notifica.tensione", "0", "notifica.alert", "0");
	}
	
	//un interruttore non raggiungibile non ha tensione: mail TENSIONE che lo nomina
	@Test
	public void interruttoreNonRaggiungibileMandaTensione() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": true, \"reachable\": false}");
		ciclo(controllo());
		
		assertEquals(List.of("TENSIONE - Prova"), oggetti());
		assertTrue(corpo("TENSIONE - Prova").contains("Rack"));
	}
	
	//raggiungibile ma spento manda l'ALERT; acceso e raggiungibile nessuna mail, e nessun comando
	@Test
	public void interruttoreSpentoMandaLAlert() throws Exception
	{
		gateway("/lights/3/state", "{\"on\": false, \"reachable\": true}");
		Ambiente controllo = controllo();
		ciclo(controllo);
		assertEquals(List.of("ALERT - Prova"), oggetti());
		assertEquals(false, statoGateway("/lights/3", "state", "on"));
		
		gateway("/lights/3/state", "{\"on\": true}");
		ciclo(controllo);
		assertEquals(List.of("ALERT - Prova"), oggetti());
	}
}
