import java.sql.SQLException;

import org.json.simple.JSONObject;

//sensore di presenza (ZHAPresence)
public class SensorePresenza extends Dispositivo
{
	private boolean presence; //true se rileva qualcuno
	private boolean reachable; //raggiungibile dal deconz
	private int battery; //livello della batteria in percentuale
	private int duration; //secondi per cui la presenza resta attiva
	private boolean changed; //true se l'ultima lettura ha cambiato presenza o raggiungibilita'
	
	public SensorePresenza(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "sensors", "presenza");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		JSONObject config = (JSONObject) json.get("config");
		boolean nuovaPresenza = Boolean.TRUE.equals(state.get("presence"));
		boolean nuovoReachable = Boolean.TRUE.equals(config.get("reachable"));
		changed = nuovaPresenza != presence || nuovoReachable != reachable;
		presence = nuovaPresenza;
		reachable = nuovoReachable;
		battery = leggiBatteria(config);
		
		if(config.get("duration") != null)
			duration = ((Number) config.get("duration")).intValue();
		
		return "presence: " + presence + ", reachable: " + reachable + ", battery: " + battery + ", duration: " + duration;
	}
	
	public boolean getPresence()
	{
		return presence;
	}
	
	public boolean getReachable()
	{
		return reachable;
	}
	
	public int getBattery()
	{
		return battery;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public boolean getChanged()
	{
		return changed;
	}
	
	//imposta sul deconz i secondi per cui la presenza resta attiva
	public boolean cambiaDurata(int durata)
	{
		if(dd.CommandMovimento("PUT", "/sensors/" + getId() + "/config", "{\"duration\": " + durata + "}"))
		{
			duration = durata;
			return true;
		}
		return false;
	}
}
