import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

//dispositivo collegato al deconz, letto dal gruppo lights o sensors
public abstract class Dispositivo
{
	private String id; //id del dispositivo nel suo gruppo
	private String nome; //nome del dispositivo
	private String tipoDispositivo; //gruppo del deconz: lights o sensors
	private String tipoIot; //tipo: luce, interruttore, temperatura, umidita, contatto, presenza, sirena, luminosita, switch
	private String statoLog = ""; //ultimo stato scritto nel log dei dispositivi
	protected DeviceDiscover dd; //per inviare i comandi al deconz
	
	public Dispositivo(JSONObject json, DeviceDiscover dd, String id, String tipoDispositivo, String tipoIot)
	{
		this.id = id;
		this.nome = (String) json.get("name");
		this.dd = dd;
		this.tipoDispositivo = tipoDispositivo;
		this.tipoIot = tipoIot;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return nome;
	}
	
	public String getDeviceType()
	{
		return tipoDispositivo;
	}
	
	public String getIotType()
	{
		return tipoIot;
	}
	
	//legge lo stato dal json del dispositivo e lo restituisce come testo per il log
	protected abstract String leggiJson(JSONObject json) throws SQLException, ClassNotFoundException;
	
	//aggiorna il dispositivo dal suo json e scrive nel log dei dispositivi lo stato se e' cambiato
	protected void aggiorna(JSONObject json) throws SQLException, ClassNotFoundException
	{
		String stato = leggiJson(json);
		
		if(!stato.equals(statoLog))
		{
			Commands.scriviLogDisp(tipoIot + "-" + nome + " (id " + id + "): " + stato);
			statoLog = stato;
		}
	}
	
	//rilegge il dispositivo dal deconz (metodo GET)
	public void refreshJson(String ip, Long port, String apikey) throws IOException, ParseException, SQLException, ClassNotFoundException
	{
		URL url = new URL("http://" + ip + ":" + port + "/api/" + apikey + "/" + tipoDispositivo + "/" + id);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		String resp = new String(conn.getInputStream().readAllBytes(), "UTF-8");
		aggiorna((JSONObject) new JSONParser().parse(resp));
	}
	
	//livello della batteria nel config di un sensore: un sensore senza batteria non e' scarico
	protected static int leggiBatteria(JSONObject config)
	{
		Object battery = config.get("battery");
		return battery == null ? 100 : ((Number) battery).intValue();
	}
}
