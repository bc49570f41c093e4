/*
 * Drives a siren listed under the gateway's lights path: leggiJson only reports alert and
 * reachable without storing them, and the two commands PUT an alert value to the state and return
 * CommandLuce's result.
 */
import java.sql.SQLException;

import org.json.simple.JSONObject;

//sirena (warning device) del gruppo lights
public class Sirena extends Dispositivo
{
	public Sirena(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "lights", "sirena");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		return "alert: " + state.get("alert") + ", reachable: " + state.get("reachable");
	}
	
	//fa suonare la sirena
	public boolean accendi()
	{
		return dd.CommandLuce("PUT", "/lights/" + getId() + "/state", "{\"alert\": \"lselect\"}");
	}
	
	//ferma la sirena
	public boolean spegni()
	{
		return dd.CommandLuce("PUT", "/lights/" + getId() + "/state", "{\"alert\": \"none\"}");
	}
}
