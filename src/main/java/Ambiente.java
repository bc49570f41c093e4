/**
 * Holds one environment's key, name, active flag and device discoverer, and builds the logic
 * object that matches its logic-type name. The constructor stores the discoverer; setTipoLogica
 * then creates the logic, passing this environment to it.
 */
public class Ambiente
{
	private String key = "";
	private String nome = "";
	private String tipoLogica;
	private Logica logica;
	private boolean attivo;
	private DeviceDiscover dd;
	
	public Ambiente(DeviceDiscover dd)
	{
		this.dd = dd;
	}
	
	public String getTipoLogica()
	{
		return tipoLogica;
	}
	
	/**
	 * tipoLogica is stored before any constructor runs, so a throwing constructor or an unknown
	 * name leaves logica as it was: null if it was never set.
	 */
	public void setTipoLogica(String tipoLogica) throws Exception
	{
		this.tipoLogica = tipoLogica;
		
		if(tipoLogica.equals("SalaServer"))
			this.logica = new SalaServer(this);
		
		if(tipoLogica.equals("ControlloAccessi"))
			this.logica = new ControlloAccessi(this);
		
		if(tipoLogica.equals("ControlloTensione"))
			this.logica = new ControlloTensione(this);
		
		if(tipoLogica.equals("ControlloLuciEsterne"))
			this.logica = new ControlloLuciEsterne(this);
		
		if(tipoLogica.equals("InterruttoreTemporizzato"))
			this.logica = new InterruttoreTemporizzato(this);
		
		if(tipoLogica.equals("AllarmeCasa"))
			this.logica = new AllarmeCasa(this);
	}
	
	public String getKey()
	{
		return key;
	}
	
	public void setKey(String key)
	{
		this.key=key;
	}
	
	public String getNome()
	{
		return nome;
	}
	
	public void setNome(String nome)
	{
		this.nome=nome;
	}
	
	public Logica getLogica()
	{
		return logica;
	}
	
	public void setAttivo(boolean attivo)
	{
		this.attivo = attivo;
	}
	
	public boolean getAttivo()
	{
		return attivo;
	}
}
