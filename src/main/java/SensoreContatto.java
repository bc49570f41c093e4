/*
 * Keeps the open flag, battery percentage and reachability of a door or window contact, refreshed
 * from the gateway's sensor JSON; leggiJson overwrites all three fields on each read and returns a
 * one-line summary of them.
 */
import java.sql.SQLException;

import org.json.simple.JSONObject;

//sensore di contatto di porte e finestre (ZHAOpenClose)
public class SensoreContatto extends Dispositivo
{
	private boolean contatto; //true se aperto
	private int battery; //livello della batteria in percentuale
	private boolean reachable; //raggiungibile dal deconz
	
	public SensoreContatto(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "sensors", "contatto");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		JSONObject config = (JSONObject) json.get("config");
		// A missing or non-boolean open value counts as closed, since only Boolean.TRUE matches.
		contatto = Boolean.TRUE.equals(state.get("open"));
		battery = leggiBatteria(config);
		reachable = Boolean.TRUE.equals(config.get("reachable"));
		return "open: " + contatto + ", battery: " + battery + ", reachable: " + reachable;
	}
	
	public boolean getContatto()
	{
		return contatto;
	}
	
	public int getBattery()
	{
		return battery;
	}
	
	public boolean getReachable()
	{
		return reachable;
	}
}
