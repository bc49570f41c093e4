import java.sql.SQLException;

import org.json.simple.JSONObject;

//sensore di temperatura (ZHATemperature)
public class SensoreTemperatura extends Dispositivo
{
	private double temperatura; //in gradi
	
	public SensoreTemperatura(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "sensors", "temperatura");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		//il deconz la da' in centesimi di grado
		temperatura = ((Number) state.get("temperature")).doubleValue() / 100;
		return "temperature: " + temperatura;
	}
	
	public double getTemperatura()
	{
		return temperatura;
	}
}
