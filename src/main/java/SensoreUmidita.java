import java.sql.SQLException;

import org.json.simple.JSONObject;

//sensore di umidita' (ZHAHumidity)
public class SensoreUmidita extends Dispositivo
{
	private double umidita; //in percentuale
	
	public SensoreUmidita(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "sensors", "umidita");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		//il deconz la da' in centesimi di punto percentuale
		umidita = ((Number) state.get("humidity")).doubleValue() / 100;
		return "humidity: " + umidita;
	}
	
	public double getUmidita()
	{
		return umidita;
	}
}
