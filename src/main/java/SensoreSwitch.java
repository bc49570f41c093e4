import java.sql.SQLException;

import org.json.simple.JSONObject;

//pulsante (ZHASwitch)
public class SensoreSwitch extends Dispositivo
{
	private int buttonEvent; //ultimo evento del pulsante, ad esempio 1002 pressione breve
	private String lastUpdated; //data dell'ultimo evento come la scrive il deconz
	
	public SensoreSwitch(JSONObject json, DeviceDiscover dd, String id) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "sensors", "switch");
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json)
	{
		JSONObject state = (JSONObject) json.get("state");
		
		if(state.get("buttonevent") != null)
			buttonEvent = ((Number) state.get("buttonevent")).intValue();
		
		lastUpdated = (String) state.get("lastupdated");
		return "buttonevent: " + buttonEvent + ", lastupdated: " + lastUpdated;
	}
	
	public int getButtonEvent()
	{
		return buttonEvent;
	}
	
	public String getLastUpdated()
	{
		return lastUpdated;
	}
}
