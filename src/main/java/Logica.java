import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

//logica di un ambiente: ogni tipo di ambiente ha la sua
public abstract class Logica
{
	protected Ambiente ambiente; //ambiente a cui appartiene la logica
	private DeviceDiscover dd; //dispositivi del deconz
	
	public Logica(Ambiente ambiente, DeviceDiscover dd)
	{
		this.ambiente = ambiente;
		this.dd = dd;
	}
	
	public DeviceDiscover getDd()
	{
		return dd;
	}
	
	//rilegge dal database la configurazione dell'ambiente
	public abstract void refreshConf();
	
	//esegue un ciclo della logica dell'ambiente
	public abstract void eseguiLogica() throws MessagingException, AddressException, NoSuchProviderException, IOException;
}
