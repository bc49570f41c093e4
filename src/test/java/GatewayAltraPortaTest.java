/*
 * Starts a second Python gateway on port 8088 and points discovery at its discover URL through the
 * deconz.discover system property, then expects port 8088 to be stored and a light command to
 * reach that process.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

public class GatewayAltraPortaTest extends BancoProva
{
	//un gateway su una porta diversa da 80: pairing, dispositivi e comandi vanno alla porta data dalla discovery
	@Test
	public void pairingEComandiVannoAllaPortaDelGateway() throws Exception
	{
		Process altroGateway = new ProcessBuilder("python3", "stubs/deconz.py", "--port", "8088").redirectErrorStream(true).start();
		
		try
		{
			// Blocks until the second process prints its first line, which BancoProva treats as
			// the sign that it is listening.
			new BufferedReader(new InputStreamReader(altroGateway.getInputStream())).readLine();
			System.setProperty("deconz.discover", "http://127.0.0.1:8088/discover");
			DeviceDiscover dd = DeviceDiscover.getDeviceDiscover();
			assertEquals("8088", leggiDb("SELECT internalport FROM zigbee_configurazioneGenerale"));
			
			assertTrue(((Luce) dd.getDispositivoByName("luce-Scrivania")).accendi());
			String luce = new String(new URL("http://127.0.0.1:8088/api/" + dd.getApikey() + "/lights/1").openStream().readAllBytes(), "UTF-8");
			assertEquals(true, ((JSONObject) ((JSONObject) new JSONParser().parse(luce)).get("state")).get("on"));
		} finally
		{
			// Runs even when an assertion fails, so the 8088 process does not outlive the test.
			altroGateway.destroy();
			altroGateway.waitFor();
		}
	}
}
