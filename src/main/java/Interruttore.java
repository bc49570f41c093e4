import java.sql.SQLException;

import org.json.simple.JSONObject;

//interruttore (presa on/off) del gruppo lights
public class Interruttore extends Dispositivo
{
	private Boolean stato; //acceso o spento, null prima della prima lettura
	private boolean reachable; //raggiungibile dal deconz
	private String accesoManualmente; //"true" o "false" se impostato a mano, altrimenti null
	private Commands comm;
	
	public Interruttore(JSONObject json, DeviceDiscover dd, String id, Commands comm) throws SQLException, ClassNotFoundException
	{
		this(json, dd, id, comm, "interruttore");
	}
	
	//usato da Luce, che e' un interruttore con il colore
	protected Interruttore(JSONObject json, DeviceDiscover dd, String id, Commands comm, String tipoIot) throws SQLException, ClassNotFoundException
	{
		super(json, dd, id, "lights", tipoIot);
		this.comm = comm;
		aggiorna(json);
	}
	
	@Override
	protected String leggiJson(JSONObject json) throws SQLException, ClassNotFoundException
	{
		JSONObject state = (JSONObject) json.get("state");
		reachable = Boolean.TRUE.equals(state.get("reachable"));
		setStato(Boolean.TRUE.equals(state.get("on")));
		return "on: " + stato + ", reachable: " + reachable;
	}
	
	//lo stato cambiato va nel database
	private void setStato(boolean nuovoStato) throws SQLException, ClassNotFoundException
	{
		if(stato != null && stato != nuovoStato)
			comm.updateStatoDispositivo(getId(), getName(), nuovoStato);
		
		stato = nuovoStato;
	}
	
	public boolean getStato()
	{
		return stato;
	}
	
	public boolean getReachable()
	{
		return reachable;
	}
	
	public String getAccesoManualmente()
	{
		return accesoManualmente;
	}
	
	public void setAccesoManualmente(String accesoManualmente)
	{
		this.accesoManualmente = accesoManualmente;
	}
	
	public boolean accendi() throws SQLException, ClassNotFoundException
	{
		return comando("{\"on\": true}", true);
	}
	
	public boolean spegni() throws SQLException, ClassNotFoundException
	{
		return comando("{\"on\": false}", false);
	}
	
	//invia il comando al deconz: se riesce il dispositivo tiene il nuovo stato
	protected boolean comando(String body, boolean nuovoStato) throws SQLException, ClassNotFoundException
	{
		if(dd.CommandLuce("PUT", "/lights/" + getId() + "/state", body))
		{
			setStato(nuovoStato);
			return true;
		}
		return false;
	}
}
