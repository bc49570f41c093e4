/*
 * Connects the program to a gateway's HTTP JSON API and mirrors its devices both in memory and in
 * MySQL tables. getDeviceDiscover builds one shared instance: it loads gateway and mail settings
 * from zigbee_configurazioneGenerale into this object and into static fields of Commands, runs an
 * HTTP discovery request when the stored address is incomplete, asks for an API key by POST when
 * none is stored, and then fetches the full device list once per device category. Each set* method
 * parses that JSON, picks entries whose type contains a given substring, stores a device object in
 * the dispositivo table under a prefix-plus-name key, and upserts a row in
 * zigbee_configurazioneDispositivo. Address and port must be set before the key is requested, and
 * the key must be set before device lists or commands, because those URLs are built from them.
 * RefreshDevices and the Command* methods then reuse the same address, port and key to poll
 * devices and to send JSON commands.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The gateway address, port and key in the fields below are read on every request, so changing
 * them through the setters redirects all later calls made on this instance.
 */
public class DeviceDiscover {

    private String strInternalipaddress;
    private String strMacaddress;
    /**
     * Boxed so it can stay null until the port is set from the database row or from discovery; the
     * URL builders concatenate it as text.
     */
    private Long lngInternalport;
    private String strPublicipaddress;
    private String strApikey;

    /**
     * Passed only to the Luce and Interruttore constructors, so lights and on/off devices share
     * this one Commands object.
     */
    private Commands comm = new Commands();

    /**
     * Keys are a category prefix plus the device name, such as "luce-" followed by the name. Two
     * devices of the same category with the same name share a key, so the one stored later
     * replaces the earlier. Hashtable synchronizes each single call, but iterating it while it is
     * being filled is not covered by that.
     */
    public Hashtable<String, Dispositivo> dispositivo = new Hashtable<String, Dispositivo>();

    /**
     * Set by getDeviceDiscover once fully built, and returned by every later call.
     */
    private static DeviceDiscover dd = null;

    /**
     * Used as the prefix of most error log lines in this class, with the exception message or the
     * method name appended.
     */
    private String connectionFailed = "Conessione non riuscita. Controllare il deCONZ";

    /**
     * Leaves every address field empty and the port null; getDeviceDiscover fills them afterwards
     * from the database or from discovery.
     */
    public DeviceDiscover() throws IOException {
        this.strInternalipaddress = "";
        this.strMacaddress = "";
        this.lngInternalport = null;
        this.strPublicipaddress = "";
        this.strApikey = "";
    }

    public String getApikey() {
        return strApikey;
    }

    public void setApikey(String in_apikey) {
        strApikey = in_apikey;
    }

    public String getIpAddress() {
        return this.strInternalipaddress;
    }

    public void setIpAddress(String ipAddress) {
        this.strInternalipaddress = ipAddress;
    }

    public String getMacaddress() {
        return this.strMacaddress;
    }

    public void setMacaddress(String macaddress) {
        this.strMacaddress = macaddress;
    }

    public Long getInternalport() {
        return this.lngInternalport;
    }

    /**
     * Takes a primitive long, so a null Long passed here is unboxed and throws
     * NullPointerException.
     */
    public void setInternalport(long internalport) {
        this.lngInternalport = internalport;
    }

    public String getPublicipaddress() {
        return this.strPublicipaddress;
    }

    public void setPublicipaddress(String pubIpAddress) {
        this.strPublicipaddress = pubIpAddress;
    }

    //raddoppia apici e backslash per inserire il valore in una stringa SQL
    private static String sqlEscape(String value) {
        // Null is returned unchanged, and string concatenation then writes the text null inside
        // the quotes. Example: the input a'b\c becomes a''b\\c, so the quote and the backslash can
        // no longer end or alter the SQL literal.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    //legge i dati di discovery del deconz in formato json (metodo GET)
    public void getDiscover() throws MalformedURLException, IOException, ParseException {

        final String mode = "GET";
        // The discovery endpoint is not derived from any field; it is read from configuration
        // through Config on each call.
        String strCommand = new Config().getPropertyValue("deconz.discover");
        URL url = new URL(strCommand);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(mode);
        String jsonResp;

        try {
            conn.connect();
            int responsecode = conn.getResponseCode();
            // jsonResp starts as the status text. It is replaced by the body only on status 200,
            // so on any other status the parser receives that text, fails, and the failure ends up
            // in the catch below.
            jsonResp = conn.getResponseMessage();

            if (responsecode == 200) {
                // url.openStream() opens a second request to the same URL instead of reading
                // conn's response. Lines are joined without separators, which is harmless for JSON
                // because newlines are only whitespace there.
                Scanner scan = new Scanner(url.openStream());
                String resp = "";
                while (scan.hasNext()) {
                    resp += scan.nextLine();
                }
                scan.close();
                jsonResp = resp;
            }

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(jsonResp);
            JSONArray jsonarray = (JSONArray) obj;

            // Each array entry overwrites the same four fields, so with several entries only the
            // last one is kept. An empty array leaves the fields as they were, and
            // getDeviceDiscover still writes them back to the database.
            for (int i = 0; i < jsonarray.size(); i++) {
                JSONObject jsonObject = (JSONObject) jsonarray.get(i);
                setIpAddress((String) jsonObject.get("internalipaddress"));
                setMacaddress((String) jsonObject.get("macaddress"));
                // If an entry has no internalport, the cast yields null, unboxing in
                // setInternalport throws, and the catch turns that into a log line.
                setInternalport((Long) jsonObject.get("internalport"));
                setPublicipaddress((String) jsonObject.get("publicipaddress"));
            }
        } catch (Exception e) {
            // Failures are only logged and never thrown to the caller, so a failed discovery shows
            // up only as fields that are still empty or null.
            Commands.scriviLogError(connectionFailed + " (" + e.getMessage() + ") | Metodo: getDiscover, Classe: DeviceDiscover, Line: 102");
        }
    }

    //serve per avere l'apikey di deconz (metodo POST)
    public void getApiCode() throws MalformedURLException, IOException, ParseException {

        try {
            final String mode = "POST";
            // The internal port is appended, as in getDeviceList.
            String strCommand = "http://" + this.getIpAddress() + ":" + this.getInternalport() + "/api";
            // The body contains only a devicetype label; the reply is expected to carry the new
            // key under success.username.
            String body = "{ \"devicetype\":  \"my application\" }";
            byte[] bodyBytes = body.getBytes("UTF-8");
            URL url = new URL(strCommand);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(mode);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // The body is written after connect(), and getResponseCode() below is the call that
            // finishes the request and waits for the reply.
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();

            int responsecode = conn.getResponseCode();
            conn.getResponseMessage();

            // Only status 200 stores a key. Any other status except 403 falls through without
            // logging, and the stored key stays as it was.
            if (responsecode == 200) {
                InputStream is = conn.getInputStream();
                byte[] res = is.readAllBytes();
                String resp = new String(res, "UTF-8");

                JSONParser parse = new JSONParser();
                Object obj = parse.parse(resp);
                JSONArray jsonarray = (JSONArray) obj;

                // The reply is read as an array of objects, each holding a success object. The
                // username found there becomes the API key, and the last entry wins. An entry
                // without success makes get() fail on null, which the catch logs.
                for (int i = 0; i < jsonarray.size(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonarray.get(i);
                    JSONObject jsonObjectSuccess = (JSONObject) jsonObject.get("success");
                    this.setApikey((String) jsonObjectSuccess.get("username"));
                }

                Commands.scriviLogInfo("Apicode impostato correttamente (Method: getDeviceDiscover, Class: DeviceDiscover, Line: 152)");

                // The UPDATE has no WHERE, so every row of zigbee_configurazioneGenerale receives
                // the new api_key.
                String sqlCommand = "UPDATE zigbee_configurazioneGenerale SET " + this.setPropertiesDiscover("apikey");

                Commands.dbInsertUpdateZigbee(sqlCommand);
            }
            // A 403 reply is treated as fatal: after the log line and the console message,
            // System.exit stops the whole JVM, so nothing after this call runs.
            if (responsecode == 403) {
                Commands.scriviLogError("Errore Apicode, mancata autorizzazione (Method: getDeviceDiscover, Class: DeviceDiscover, Line: 152)");
                System.out.println("Questo errore ha terminato il programma, controlla error.log per maggiori dettagli");
                System.exit(0);
            }
        } catch (Exception e) {
            // Connection and parse errors end here, leaving the API key unchanged, which is empty
            // on a first start.
            Commands.scriviLogError(connectionFailed + " (" + e.getMessage() + ")");
        }
    }

    //restituisce tutti i dispositivi collegati a deconz (metodo GET)
    public String getDeviceList() throws MalformedURLException, IOException, ParseException {

        final String mode = "GET";
        String resp = "";
        String strCommand = "http://" + this.getIpAddress() + ":" + this.getInternalport() + "/api/" + this.getApikey();
        URL url = new URL(strCommand);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(mode);

        try {
            conn.connect();
            int responsecode = conn.getResponseCode();
            conn.getResponseMessage();

            // A null return means no usable list. Every set* method checks for null and only logs
            // it, so a failure here skips that device category.
            if (responsecode == 200) {
                // The body is fetched again through url.openStream(), which makes a second GET,
                // instead of being read from conn.
                Scanner scan = new Scanner(url.openStream());

                while (scan.hasNext()) {
                    resp += scan.nextLine();
                }
                scan.close();
            } else {
                return null;
            }
        } catch (Exception e) {
            Commands.scriviLogError(connectionFailed + " (" + e.getMessage() + ") | Metodo: getDeviceList, Classe: DeviceDiscover");
            return null;
        }

        // Returns the reply lines joined with no separator, or an empty string if the body had no
        // lines.
        return resp;
    }

    //cicla tutti i dispositivi e ne aggiorna lo stato
    public void RefreshDevices() throws Exception {

        try {

            // Used only for the timing written to the debug log below.
            long dataInizio = System.currentTimeMillis();

            // Iterates over a raw Enumeration of the keys and passes the current address, port and
            // key to each device. An exception from one device ends the loop, so the devices after
            // it in the enumeration are not refreshed in that call.
            Enumeration keys = dispositivo.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Dispositivo value = dispositivo.get(key);
                value.refreshJson(this.getIpAddress(), this.getInternalport(), this.getApikey());
            }

            // The elapsed time is logged in milliseconds.
            Commands.scriviLogDebug("A fare il RefreshDevices in DeviceDiscover ho impiegato: " + (System.currentTimeMillis() - dataInizio));

        } catch (Exception e) {
            Commands.scriviLogError(connectionFailed + " (" + e.getMessage() + ") | Metodo: RefreshDevices, Classe: DeviceDiscover");
        }
    }

    //metodo che sostituisce le luci nella hashtable con quelle nuove lette da getDeviceList
    public void setLuci(String resp, String deviceT) throws ParseException, IOException, SQLException, ClassNotFoundException {

        //stato del dispositivo
        String statoStr = "";

        // A null resp comes from a failed getDeviceList; in that case nothing is parsed and the
        // table and the database stay as they were.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            // deviceT names the top-level section to scan, "lights" here. If the section is
            // missing, lights is null and keySet() throws NullPointerException out of this method.
            JSONObject lights = (JSONObject) jsonObj.get(deviceT);

            for (Object k : lights.keySet()) {
                String id = (String) k;
                JSONObject light = (JSONObject) lights.get(k);
                // An entry without a type gives null, and toLowerCase() then throws out of the
                // method, skipping the remaining entries.
                String type = (String) light.get("type");

                // The match is a case-insensitive substring test. Example: "Extended color light"
                // is taken here, while "On/Off plug-in unit" and any type containing on/off are
                // left to setInterruttori.
                if (type.toLowerCase().contains("light") && !type.toLowerCase().contains("on/off")) {
                    Luce luce = new Luce(light, this, id, comm);

                    // Entries are only added or replaced, never removed, so a device that is gone
                    // from the gateway keeps its old entry.
                    dispositivo.put("luce-" + luce.getName(), luce);

                    // statoStr is set again on each match, so no value carries over from one
                    // device to the next.
                    if (luce.getStato() == true) {
                        statoStr = "1";
                    } else {
                        statoStr = "0";
                    }

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot, stato) "
                            + "VALUES('" + sqlEscape(String.valueOf(luce.getId())) + "','" + sqlEscape(luce.getName()) + "','" + sqlEscape(String.valueOf(luce.getDeviceType())) + "','" + sqlEscape(String.valueOf(luce.getIotType())) + "','" + statoStr + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(luce.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(luce.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(luce.getIotType())) + "',stato='" + statoStr + "'";
                    // Each matching device runs its own statement through Commands.
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }

            }
        } else {
            Commands.scriviLogError(connectionFailed + " | Metodo: SetLuci, Classe: DeviceDiscover");
        }
    }

    //metodo che sostituisce gli interruttori nella hashtable con quelli nuovi letti da getDeviceList
    public void setInterruttori(String resp, String deviceT) throws ParseException, IOException, SQLException, ClassNotFoundException {

        //stato del dispositivo
        String statoStr = "";

        // A null resp means getDeviceList failed; the method only logs, and the previous entries
        // remain.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject lights = (JSONObject) jsonObj.get(deviceT);

            for (Object k : lights.keySet()) {
                String id = (String) k;
                JSONObject light = (JSONObject) lights.get(k);
                String type = (String) light.get("type");

                // Takes exactly the entries that setLuci skips for containing on/off, so when both
                // run on the same reply a light entry is stored under only one of the two
                // prefixes.
                if (type.toLowerCase().contains("on/off")) {

                    Interruttore interr = new Interruttore(light, this, id, comm);

                    // The interruttore- prefix keeps these keys apart from luce- keys even when
                    // the device names are the same.
                    dispositivo.put("interruttore-" + interr.getName(), interr);

                    if (interr.getStato() == true) {
                        statoStr = "1";
                    } else {
                        statoStr = "0";
                    }

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot, stato) "
                            + "VALUES('" + sqlEscape(String.valueOf(interr.getId())) + "','" + sqlEscape(interr.getName()) + "','" + sqlEscape(String.valueOf(interr.getDeviceType())) + "','" + sqlEscape(String.valueOf(interr.getIotType())) + "','" + statoStr + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(interr.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(interr.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(interr.getIotType())) + "', stato = '" + statoStr + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }
            }
        } else {
            Commands.scriviLogError(connectionFailed + " | Metodo: SetInterruttori, Classe: DeviceDiscover");
        }
    }

    //metodo che sostituisce i sensori di temperatura nella hashtable con quelli nuovi letti da getDeviceList
    public void setSensoriTemperatura(String resp, String deviceT) throws ParseException, SQLException, ClassNotFoundException {

        // Checked first because getDeviceList returns null on failure; in that case nothing is
        // parsed.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            // Scans the sensors section. A missing section gives null, and keySet() then throws to
            // the caller.
            JSONObject sensors = (JSONObject) jsonObj.get(deviceT);

            for (Object k : sensors.keySet()) {
                String id = (String) k;
                JSONObject sensor = (JSONObject) sensors.get(k);
                String type = (String) sensor.get("type");

                // Any type whose lowercase form contains temperature qualifies, whatever text
                // comes before or after it.
                if (type.toLowerCase().contains("temperature")) {
                    SensoreTemperatura sens = new SensoreTemperatura(sensor, this, id);

                    dispositivo.put("temperatura-" + sens.getName(), sens);

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot, info) "
                            + "VALUES('" + sqlEscape(String.valueOf(sens.getId())) + "','" + sqlEscape(sens.getName()) + "','" + sqlEscape(String.valueOf(sens.getDeviceType())) + "','" + sqlEscape(String.valueOf(sens.getIotType())) + "','" + sqlEscape(String.valueOf(sens.getTemperatura())) + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(sens.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(sens.getDeviceType())) + "', tipo_iot = '" + sqlEscape(String.valueOf(sens.getIotType())) + "', info = '" + sqlEscape(String.valueOf(sens.getTemperatura())) + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }
            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSensoriTemperatura, Class: DeviceDiscover, Line: 316)");
        }
    }

    //metodo che sostituisce i sensori di umidità nella hashtable con quelli nuovi letti da getDeviceList
    public void setSensoriUmidita(String resp, String deviceT) throws ParseException, SQLException, ClassNotFoundException {

        // Null resp means the list could not be fetched; the method only logs.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject sensors = (JSONObject) jsonObj.get(deviceT);

            for (Object k : sensors.keySet()) {
                String id = (String) k;
                JSONObject sensor = (JSONObject) sensors.get(k);
                String type = (String) sensor.get("type");

                // The case-insensitive substring humidity decides the match.
                if (type.toLowerCase().contains("humidity")) {
                    SensoreUmidita sens = new SensoreUmidita(sensor, this, id);

                    dispositivo.put("umidita-" + sens.getName(), sens);

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot, info) "
                            + "VALUES('" + sqlEscape(String.valueOf(sens.getId())) + "','" + sqlEscape(sens.getName()) + "','" + sqlEscape(String.valueOf(sens.getDeviceType())) + "','" + sqlEscape(String.valueOf(sens.getIotType())) + "','" + sqlEscape(String.valueOf(sens.getUmidita())) + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(sens.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(sens.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(sens.getIotType())) + "', info = '" + sqlEscape(String.valueOf(sens.getUmidita())) + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);

                }

            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSensoriUmidita, Class: DeviceDiscover, Line: 346)");
        }
    }

    //metodo che sostituisce i sensori di contatto nella hashtable con quelli nuovi letti da getDeviceList
    public void setSensoriContatto(String resp, String deviceT) throws ParseException, SQLException, ClassNotFoundException {

        //stato del dispositivo
        String statoStr = "";

        // Null resp means the list could not be fetched; the method only logs.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject sensors = (JSONObject) jsonObj.get(deviceT);

            for (Object k : sensors.keySet()) {
                String id = (String) k;
                JSONObject sensor = (JSONObject) sensors.get(k);
                String type = (String) sensor.get("type");

                // The type must contain openclose in lowercase, so a spelling with a separator
                // between the two words would not match.
                if (type.toLowerCase().contains("openclose")) {

                    SensoreContatto contatto = new SensoreContatto(sensor, this, id);

                    dispositivo.put("contatto-" + contatto.getName(), contatto);

                    // getContatto() true is stored as "1", false as "0".
                    if (contatto.getContatto()) {
                        statoStr = "1";
                    } else {
                        statoStr = "0";
                    }

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot, stato) "
                            + "VALUES('" + sqlEscape(String.valueOf(contatto.getId())) + "','" + sqlEscape(contatto.getName()) + "','" + sqlEscape(String.valueOf(contatto.getDeviceType())) + "','" + sqlEscape(String.valueOf(contatto.getIotType())) + "','" + statoStr + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(contatto.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(contatto.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(contatto.getIotType())) + "',stato = '" + statoStr + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);

                }

            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSensoriContatto, Class: DeviceDiscover, Line: 377)");
        }
    }

    //metodo che sostituisce i sensori di presenza nella hashtable con quelli nuovi letti da getDeviceList
    public void setSensoriPresenza(String resp, String deviceT) throws ParseException, SQLException, ClassNotFoundException {

        //stato del dispositivo
        String statoStr = "";

        // Null resp means the list could not be fetched; the method only logs.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject sensors = (JSONObject) jsonObj.get(deviceT);

            for (Object k : sensors.keySet()) {
                String id = (String) k;
                JSONObject sensor = (JSONObject) sensors.get(k);
                String type = (String) sensor.get("type");

                // The case-insensitive substring presence decides the match.
                if (type.toLowerCase().contains("presence")) {

                    SensorePresenza presenza = new SensorePresenza(sensor, this, id);

                    dispositivo.put("presenza-" + presenza.getName(), presenza);

                    // getPresence() true is stored as "1", false as "0".
                    if (presenza.getPresence()) {
                        statoStr = "1";
                    } else {
                        statoStr = "0";
                    }

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot, stato) "
                            + "VALUES('" + sqlEscape(String.valueOf(presenza.getId())) + "','" + sqlEscape(presenza.getName()) + "','" + sqlEscape(String.valueOf(presenza.getDeviceType())) + "','" + sqlEscape(String.valueOf(presenza.getIotType())) + "','" + statoStr + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(presenza.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(presenza.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(presenza.getIotType())) + "',stato='" + statoStr + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }

            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSensoriPresenza, Class: DeviceDiscover, Line: 408)");
        }
    }

    //metodo che sostituisce le sirene nella hashtable con quelle nuove lette da getDeviceList
    public void setSirena(String resp, String deviceT) throws ParseException, IOException, SQLException, ClassNotFoundException {

        // Null resp means the list could not be fetched; the method only logs.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            // Scans the lights section, the same one read by setLuci and setInterruttori.
            JSONObject lights = (JSONObject) jsonObj.get(deviceT);

            for (Object k : lights.keySet()) {
                String id = (String) k;
                JSONObject light = (JSONObject) lights.get(k);
                String type = (String) light.get("type");

                // The type must contain warning. A type that contains both light and warning would
                // also be taken by setLuci, under a different prefix.
                if (type.toLowerCase().contains("warning")) {
                    Sirena sirena = new Sirena(light, this, id);

                    dispositivo.put("sirena-" + sirena.getName(), sirena);

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot) "
                            + "VALUES('" + sqlEscape(String.valueOf(sirena.getId())) + "','" + sqlEscape(sirena.getName()) + "','" + sqlEscape(String.valueOf(sirena.getDeviceType())) + "','" + sqlEscape(String.valueOf(sirena.getIotType())) + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(sirena.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(sirena.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(sirena.getIotType())) + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }

            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSirena, Class: DeviceDiscover, Line: 438)");
        }
    }

    //metodo che sostituisce i sensori di luminosità nella hashtable con quelli nuovi letti da getDeviceList
    public void setSensoriLuminosita(String resp, String deviceT) throws ParseException, SQLException, ClassNotFoundException {

        // Null resp means the list could not be fetched; the method only logs.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject sensors = (JSONObject) jsonObj.get(deviceT);

            for (Object k : sensors.keySet()) {
                String id = (String) k;
                JSONObject sensor = (JSONObject) sensors.get(k);
                String type = (String) sensor.get("type");

                // Uses the substring lightlevel, so types that contain only light, which are found
                // in the lights section anyway, are not picked up here.
                if (type.toLowerCase().contains("lightlevel")) {
                    SensoreLuminosita sens = new SensoreLuminosita(sensor, this, id);
                    dispositivo.put("luminosita-" + sens.getName(), sens);

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot) "
                            + "VALUES('" + sqlEscape(String.valueOf(sens.getId())) + "','" + sqlEscape(sens.getName()) + "','" + sqlEscape(String.valueOf(sens.getDeviceType())) + "','" + sqlEscape(String.valueOf(sens.getIotType())) + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(sens.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(sens.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(sens.getIotType())) + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }
            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSensoriLuminosita, Class: DeviceDiscover, Line: 469)");
        }
    }

    //metodo che sostituisce i sensori switch nella hashtable con quelli nuovi letti da getDeviceList
    public void setSensoriSwitch(String resp, String deviceT) throws ParseException, SQLException, ClassNotFoundException {

        // Null resp means the list could not be fetched; the method only logs.
        if (resp != null) {

            JSONParser parse = new JSONParser();
            Object obj = parse.parse(resp);
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject sensors = (JSONObject) jsonObj.get(deviceT);

            for (Object k : sensors.keySet()) {
                String id = (String) k;
                JSONObject sensor = (JSONObject) sensors.get(k);
                String type = (String) sensor.get("type");
                // Matches any sensor type containing switch, case-insensitively.
                if (type.toLowerCase().contains("switch")) {

                    SensoreSwitch sensSwitch = new SensoreSwitch(sensor, this, id);

                    dispositivo.put("switch-" + sensSwitch.getName(), sensSwitch);

                    //aggiorno il DB
                    String dispositivoAmbienteQuery1 = "INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, nome_dispositivo, tipo_dispositivo, tipo_iot) "
                            + "VALUES('" + sqlEscape(String.valueOf(sensSwitch.getId())) + "','" + sqlEscape(sensSwitch.getName()) + "','" + sqlEscape(String.valueOf(sensSwitch.getDeviceType())) + "','" + sqlEscape(String.valueOf(sensSwitch.getIotType())) + "') "
                            + "ON DUPLICATE KEY UPDATE nome_dispositivo = '" + sqlEscape(sensSwitch.getName()) + "', tipo_dispositivo = '" + sqlEscape(String.valueOf(sensSwitch.getDeviceType())) + "',tipo_iot = '" + sqlEscape(String.valueOf(sensSwitch.getIotType())) + "'";
                    Commands.dbInsertUpdateZigbee(dispositivoAmbienteQuery1);
                }
            }
        } else {
            Commands.scriviLogError(connectionFailed + " (Method: setSensoriSwitch, Class: DeviceDiscover, Line: 499)");
        }
    }

    public Dispositivo getDispositivoByName(String nomeDispositivo) {
        // The name must include the category prefix used when storing. Example: "luce-Cucina"
        // finds a light named Cucina, while plain "Cucina" returns null.
        return dispositivo.get(nomeDispositivo);
    }

    //metodo per informare i dispositivi del cambiamento di stato
    public boolean CommandLuce(String mode, String url, String body) {

        try {
            // A null body throws here, which the catch turns into a printed stack trace and a
            // false result.
            byte[] bodyBytes = body.getBytes("UTF-8");
            // The internal port is used, as in getDeviceList. url is appended right after the API
            // key, so it must start with "/", e.g. "/lights/3/state".
            URL urlObj = new URL("http://" + this.strInternalipaddress + ":" + this.lngInternalport + "/api/" + this.strApikey + url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            // mode is passed through unchanged as the HTTP method, for example PUT for a state
            // change.
            conn.setRequestMethod(mode);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();

            int responsecode = conn.getResponseCode();
            conn.getResponseMessage();

            // true requires status 200 and a reply that parses as a JSON array. A 200 reply
            // holding a JSON object fails the cast, ends in the catch, and returns false.
            if (responsecode == 200) {
                InputStream is = conn.getInputStream();
                byte[] res = is.readAllBytes();
                String resp = new String(res, "UTF-8");

                JSONParser parse = new JSONParser();
                Object obj = parse.parse(resp);
                JSONArray jsonArray = (JSONArray) obj;

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //metodo per informare i dispositivi del cambiamento di stato movimento
    public boolean CommandMovimento(String mode, String url, String body) {

        try {
            byte[] bodyBytes = body.getBytes("UTF-8");
            // Builds the URL the same way as CommandLuce, so url must also start with a slash.
            URL urlObj = new URL("http://" + this.strInternalipaddress + ":" + this.lngInternalport + "/api/" + this.strApikey + url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod(mode);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();

            int responsecode = conn.getResponseCode();
            conn.getResponseMessage();

            // Same result rule as CommandLuce: true only for status 200 with a JSON array body.
            if (responsecode == 200) {
                InputStream is = conn.getInputStream();
                byte[] res = is.readAllBytes();
                String resp = new String(res, "UTF-8");

                JSONParser parse = new JSONParser();
                Object obj = parse.parse(resp);
                JSONArray jsonArray = (JSONArray) obj;

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a SET clause fragment for an UPDATE. Any argument other than "discover" or "apikey"
     * returns the empty string.
     */
    public String setPropertiesDiscover(String propertyType) throws IOException, SQLException, ClassNotFoundException {

        String sqlCommand = "";

        if (propertyType.equals("discover")) {
            sqlCommand = "internalipaddress = '" + sqlEscape(this.getIpAddress())
                    + "', internalport = " + this.getInternalport()
                    + ", macaddress = '" + sqlEscape(this.getMacaddress())
                    + "', publicipaddress = '" + sqlEscape(this.getPublicipaddress()) + "'";
        }

        if (propertyType.equals("apikey")) {
            // The key is quoted and escaped like the other text values.
            sqlCommand = "api_key = '" + sqlEscape(this.getApikey()) + "'";
        }

        return sqlCommand;
    }

    public boolean checkOrarioLavoro(int h_inizio, int h_fine) {
        // The hour comes from the default time zone as a number from 0 to 23.
        int orarioAttuale = Integer.parseInt(new SimpleDateFormat("HH").format(Calendar.getInstance().getTime()));
        boolean bLavoro = false;

        // Both bounds are inclusive on the hour. Example: (8, 17) is true from 08:00 to 17:59. A
        // range that wraps past midnight, such as (22, 6), can never be true, since no hour is
        // both at least 22 and at most 6.
        if (orarioAttuale >= h_inizio && orarioAttuale <= h_fine) {
            bLavoro = true;
        } else {
            bLavoro = false;
        }

        return bLavoro;
    }

    public static int oraAttuale() {
        // Formats the local hour with two digits and parses it, so 09:30 gives 9.
        String orario = new SimpleDateFormat("HH").format(Calendar.getInstance().getTime());
        int ora = Integer.parseInt(orario);
        return ora;
    }

    /**
     * The first call that succeeds builds the shared instance: config from the database, gateway
     * address from the database or discovery, the API key, then all devices. Later calls return
     * the same instance without reloading.
     */
    public static DeviceDiscover getDeviceDiscover() throws Exception {

        // Start time for the debug log at the end, which is written on the cached path as well.
        long dataInizio = System.currentTimeMillis();

        if (dd == null) {
            // The shared instance is assigned only once it is fully built, so a failure leaves it
            // null and the next call tries again.
            DeviceDiscover dd = new DeviceDiscover();

            // Defaults are used when the table has no rows. The port stays 0, which forces
            // discovery below.
            String localIpAddress = "";
            long localPort = 0;
            String localMacAddress = "";
            String localPublicIpAddress = "";
            String apiKey = "";

            // Reads every row. The loop below overwrites the locals and the Commands fields with
            // each row, so the last row returned decides the values.
            String sqlCommand = "SELECT * FROM zigbee_configurazioneGenerale";
            Statement st = null;
            ResultSet rs = null;

            //Load the JDBC driver
            Class.forName("com.mysql.cj.jdbc.Driver");
            Connection conn = null;

            try {
                //Establish the connection
                conn = DriverManager.getConnection(Commands.url + "?user=" + Commands.user + "&password=" + Commands.password);

                //Create a statement Object
                st = conn.createStatement();
                rs = st.executeQuery(sqlCommand);

                while (rs.next()) {
                    localIpAddress = rs.getString("internalipaddress");
                    // A null port column becomes 0 so the check below treats it as missing.
                    if (rs.getString("internalport") != null) {
                        localPort = Long.parseLong(rs.getString("internalport"));
                    } else {
                        localPort = 0;
                    }
                    localMacAddress = rs.getString("macaddress");
                    localPublicIpAddress = rs.getString("publicipaddress");
                    apiKey = rs.getString("api_key");

                    // Mail settings are copied into static fields of Commands, which the rest of
                    // the program reads.
                    Commands.username = rs.getString("mail_username");
                    Commands.passwordMail = rs.getString("mail_password");
                    Commands.host = rs.getString("mail_host");
                    Commands.porta = rs.getString("mail_smtp_port");
                    Commands.auth = rs.getString("mail_smtp_auth");
                    Commands.destinatario = rs.getString("mail_to");
                    Commands.mittente = rs.getString("mail_from");
                    Commands.nomeAzienda = rs.getString("nome_azienda");

                    // Each flag is true only for the exact text "1". A null flag column throws in
                    // equals, which jumps to the catch, and the settings already copied before it
                    // stay in place.
                    if (rs.getString("mail_info").equals("1")) {
                        Commands.mail_info = true;
                    } else {
                        Commands.mail_info = false;
                    }

                    if (rs.getString("mail_warning").equals("1")) {
                        Commands.mail_warning = true;
                    } else {
                        Commands.mail_warning = false;
                    }

                    if (rs.getString("mail_error").equals("1")) {
                        Commands.mail_error = true;
                    } else {
                        Commands.mail_error = false;
                    }

                    if (rs.getString("mail_start").equals("1")) {
                        Commands.mail_start = true;
                    } else {
                        Commands.mail_start = false;
                    }

                    if (rs.getString("refresh_program").equals("1")) {
                        Commands.refresh_program = true;
                    } else {
                        Commands.refresh_program = false;
                    }

                    if (rs.getString("mail_general").equals("1")) {
                        Commands.mail_general = true;
                    } else {
                        Commands.mail_general = false;
                    }

                    if (rs.getString("debug_program").equals("1")) {
                        Commands.debug_program = true;
                    } else {
                        Commands.debug_program = false;
                    }
                }
                // Resources are closed here only on success; the catch closes them on failure.
                rs.close();
                st.close();
                conn.close();
            } //close try
            catch (Exception e) {
                // A database failure is logged and not rethrown, so startup goes on with the
                // defaults, and the zero port then triggers discovery.
                e.printStackTrace();

                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (st != null) {
                        st.close();
                    }
                } catch (SQLException es) {
                    es.printStackTrace();
                }
                Commands.scriviLogError("Conessione non riuscita con il DataBase (" + e.getMessage() + ")");
            } //close catch

            // Null comes only from null columns, while the defaults are empty strings. Example: a
            // row with an empty ip but port 80 skips discovery and uses the empty ip as it is;
            // with no rows, the port of 0 forces discovery.
            if (localIpAddress == null || localPort == 0 || localMacAddress == null || localPublicIpAddress == null) {
                dd.getDiscover();
                // The discovered values are written to all rows of the table, since the UPDATE has
                // no WHERE.
                sqlCommand = "UPDATE zigbee_configurazioneGenerale SET " + dd.setPropertiesDiscover("discover");

                Commands.dbInsertUpdateZigbee(sqlCommand);
            } else {

                dd.setIpAddress(localIpAddress);
                dd.setInternalport(localPort);
                dd.setMacaddress(localMacAddress);
                dd.setPublicipaddress(localPublicIpAddress);
            }

            // A missing or empty stored key triggers the POST request, which also saves the new
            // key to the table; otherwise the stored key is used.
            if (apiKey == null || apiKey.equals("")) {
                dd.getApiCode();
            } else {
                dd.setApikey(apiKey);
            }

            long dataInizio1 = System.currentTimeMillis();

            // Each category makes its own GET, so there are nine requests to the gateway. A failed
            // request returns null, and only that category is skipped with a log line, while a
            // parse exception ends the whole build.
            dd.setLuci(dd.getDeviceList(), "lights"); //creazione tutte le luci collegate
            dd.setInterruttori(dd.getDeviceList(), "lights"); //creazione tutti gli interruttori collegati
            dd.setSensoriTemperatura(dd.getDeviceList(), "sensors"); //creazione tutti i sensori di temperatura collegati
            dd.setSensoriUmidita(dd.getDeviceList(), "sensors"); //creazione tutti i sensori di umidità collegati
            dd.setSensoriLuminosita(dd.getDeviceList(), "sensors"); //creazione tutti i sensori di luminosità collegati
            dd.setSensoriContatto(dd.getDeviceList(), "sensors"); //creazione tutti i sensori di contatto collegati
            dd.setSensoriPresenza(dd.getDeviceList(), "sensors"); //creazione tutti i sensori di presenza collegati
            dd.setSirena(dd.getDeviceList(), "lights"); //creazione tutte le sirene collegate
            dd.setSensoriSwitch(dd.getDeviceList(), "sensors"); //creazione tutti i sensori switch collegati

            // Logs only the time spent building devices; the log below covers the whole call.
            Commands.scriviLogDebug("A fare il set dei dispositivi in DeviceDiscover ho impiegato: " + (System.currentTimeMillis() - dataInizio1));
            // Publishing only here means a concurrent caller can still find the field null and
            // build a second instance of its own.
            DeviceDiscover.dd = dd;
        }

        Commands.scriviLogDebug("A fare il set dei dispositivi in DeviceDiscover ho impiegato: " + (System.currentTimeMillis() - dataInizio));

        // The local dd from the block above is out of scope here, so this returns the static
        // field, which is null only if the build above threw.
        return dd;
    }

    public static void refreshConfigurazione() throws Exception {

        // Reloads only the mail settings and the mail_general, refresh_program and debug_program
        // flags. The gateway settings and the other mail flags keep the values loaded at startup.
        long dataInizio = System.currentTimeMillis();

        String sqlCommand = "SELECT * FROM zigbee_configurazioneGenerale";
        Statement st = null;
        ResultSet rs = null;

        //Load the JDBC driver
        Class.forName("com.mysql.cj.jdbc.Driver");
        Connection conn = null;

        try {
            //Establish the connection
            conn = DriverManager.getConnection(Commands.url + "?user=" + Commands.user + "&password=" + Commands.password);

            //Create a statement Object
            st = conn.createStatement();
            rs = st.executeQuery(sqlCommand);

            // As in getDeviceDiscover, the last row returned decides the values, and a null flag
            // column jumps to the catch.
            while (rs.next()) {
                Commands.username = rs.getString("mail_username");
                Commands.passwordMail = rs.getString("mail_password");
                Commands.host = rs.getString("mail_host");
                Commands.porta = rs.getString("mail_smtp_port");
                Commands.auth = rs.getString("mail_smtp_auth");
                Commands.destinatario = rs.getString("mail_to");
                Commands.mittente = rs.getString("mail_from");
                Commands.nomeAzienda = rs.getString("nome_azienda");

                if (rs.getString("mail_general").equals("1")) {
                    Commands.mail_general = true;
                } else {
                    Commands.mail_general = false;
                }

                if (rs.getString("refresh_program").equals("1")) {
                    Commands.refresh_program = true;
                } else {
                    Commands.refresh_program = false;
                }

                if (rs.getString("debug_program").equals("1")) {
                    Commands.debug_program = true;
                } else {
                    Commands.debug_program = false;
                }
            }
            rs.close();
            st.close();
            conn.close();
        } //close try
        catch (Exception e) {
            // Failures are printed and logged but not thrown, so the previous settings remain in
            // effect.
            e.printStackTrace();

            try {
                if (conn != null) {
                    conn.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (SQLException es) {
                es.printStackTrace();
            }
            Commands.scriviLogError("Conessione non riuscita con il DataBase (" + e.getMessage() + ")");
        } //close catch

        // The elapsed milliseconds are logged even when the reload failed.
        Commands.scriviLogDebug("A fare il refreshConfigurazione in DeviceDiscover ho impiegato: " + (System.currentTimeMillis() - dataInizio));
    }
}
