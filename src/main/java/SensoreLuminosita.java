/*
 * Holds the light level in lux and the reachability of a light sensor, both overwritten from the
 * state and config sections each time leggiJson reads the device JSON.
 */
import java.sql.SQLException;

import org.json.simple.JSONObject;

//sensore di luminosita' (ZHALightLevel)
public class SensoreLuminosita extends Dispositivo
{
	private int lux; //luminosita' in lux
	private boolean reachable; //raggiungibile dal deconz
	
	public SensoreLuminosita(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "sensors", "luminosita");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		JSONObject config = (JSONObject) json.get("config");
		// Any JSON number is accepted and cut to an int, so 20.7 lux is stored as 20.
		lux = ((Number) state.get("lux")).intValue();
		reachable = Boolean.TRUE.equals(config.get("reachable"));
		return "lux: " + lux + ", reachable: " + reachable;
	}
	
	public int getLux()
	{
		return lux;
	}
	
	public boolean getReachable()
	{
		return reachable;
	}
}
