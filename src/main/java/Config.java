import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

//classe per leggere i parametri di configurazione dal file config.properties
public class Config
{
	private Properties prop = new Properties();
	
	//il file e' letto dalla cartella di lavoro, come log4j.properties
	public Config()
	{
		try (FileInputStream file = new FileInputStream("config.properties"))
		{
			prop.load(file);
		} catch (IOException e)
		{
			Commands.scriviLogError("Lettura di config.properties non riuscita | " + e.getMessage() + " | Class: Config");
		}
	}
	
	//restituisce la proprieta' di sistema con quel nome se impostata, altrimenti il valore del file
	public String getPropertyValue(String key)
	{
		return System.getProperty(key, prop.getProperty(key));
	}
}
