import java.sql.SQLException;

import org.json.simple.JSONObject;

//luce del gruppo lights: si accende e si spegne come un interruttore e cambia colore
public class Luce extends Interruttore
{
	public Luce(JSONObject json, DeviceDiscover dd, String id, Commands comm) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, comm, "luce");
	}
	
	//accende la luce alla temperatura colore ct
	public boolean cambiaColore(int ct) throws SQLException, ClassNotFoundException
	{
		return comando("{\"on\": true, \"ct\": " + ct + "}", true);
	}
}
