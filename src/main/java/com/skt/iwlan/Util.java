/*
 * Holds the constants and helpers shared by the IWLAN client. These cover intent actions and
 * extras, op, status and error codes, and a small JSON config file kept in the app's private
 * files. Config reads and writes go through getConfig and setConfig. makeConfigFile writes a
 * default file naming one built-in PDG server whenever the file is missing, unreadable or has no
 * selected server, and getConfig and getSelectedPdgServerName both call back into it, so a read
 * can rewrite the file. Other helpers resolve hosts and pack IPv4 addresses into ints with the
 * first octet in the low byte, start, find and kill native processes through shell commands, and
 * schedule a repeating restart alarm.
 */
package com.skt.iwlan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.skt.tbase.ModuleController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public static final String IWLAND = "iwland";
	public static final String RACOON = "racoon";

	/**
	 * The last entry keeps the trailing space of TUN_KO, so passing it to isDaemonRunning takes
	 * the /proc/modules branch rather than the ps branch.
	 */
	public static final String VPN[] = { "racoon",
	                              "mtpd",
	                              "tun ", };
	private static final String PROC_MODULES = "/proc/modules";
	/**
	 * The trailing space means a /proc/modules line matches only where "tun" is followed by a
	 * space, not by other characters such as an underscore.
	 */
	private static final String TUN_KO = "tun ";
	private static final String MTPD = "mtpd";
	
	public static final String CONFIG_FILE_NAME = "iwlan.config";
	/**
	 * Config JSON keys: LIST holds the array of server names, DEFAULT and SELECTED each hold one
	 * name, and ISCONNECTED holds a boolean. Each server also has an object stored under its own
	 * name, holding pdg_name and pdg_ipaddr.
	 */
	public final static String JSON_KEY_IWLAN_NETWORK_LIST = "LIST";
	public final static String JSON_KEY_IWLAN_DEFAULT_NETWORK = "DEFAULT";
	public final static String JSON_KEY_IWLAN_CONNECTED_NETWORK = "SELECTED";
	public final static String JSON_KEY_IWLAN_CONNECT_COMMAND_BODY = "BODY";
	public final static String JSON_KEY_IWLAN_PDG_NAME = "pdg_name";
	public final static String JSON_KEY_IWLAN_PDG_ADDRESS = "pdg_ipaddr";
	public final static String JSON_KEY_IWLAN_HAS_CONNECTED = "ISCONNECTED";
	/**
	 * Built-in server that makeConfigFile writes as the only list entry and as both the default
	 * and the selected server.
	 */
	public final static String SKT_PDG_NAME = "pdg.wifi.operator.example";
	public final static String SKT_PDG_ADDRESS = "203.0.113.17";
  
	public static final String IWLAND_DISCONNECT_REASON_CODE = "REASON";
	public static final int IWLAND_DISCONNECT_REASON_USER_DISCONNECT = 0;
	public static final int IWLAND_DISCONNECT_REASON_WIFI_DISCONNECTED = 1;
	public static final int IWLAND_DISCONNECT_REASON_CONNECT_ANOTHER_PDG_SERVER = 3;	
	
	
	public static final String UNIX_SOCKET_FILE_PATH = "/dev/tbased/.ipcsock";
	public static final String UNIX_SERVERSOCKET_FILE_PATH = "/data/tbased/.ipcserversock";
	public static final String IWLAND_PATH = "/system/bin/iwland";
	
	// VPN NOTIFICATION MANAGER
	public static final String ACTION_VPN_CONNECTIVITY 			= "vpn.connectivity";
	public static final String BROADCAST_CONNECTION_STATE 		= "connection_state";
	
	// iwlan requests
	public static final String ACTION_IWLAN_ACTIVITY_REQUEST_GET_STATE_IWLAN_NETWORKS = "action.IWLAN_ACTIVITY_REQUEST_GET_IWLAN_NETWORK";
	public static final String ACTION_IWLAN_ACTIVITY_REQUEST_CONNECT_IWLAN_NETWORK = "actoin.IWLAN_ACTIVITY_REQUEST_CONNECT_IWLAN_NETWORK";
	public static final String ACTION_IWLAN_ACTIVITY_REQUEST_DISCONNECT_IWLAN_NETWORK = "actoin.IWLAN_ACTIVITY_REQUEST_DISCONNECT_IWLAN_NETWORK";
	public static final String ACTION_IWLAN_ACTIVITY_REQUEST_SAVE_IWLAN_NETWORK = "actoin.IWLAN_ACTIVITY_REQUEST_SAVE_IWLAN_NETWORK";
	public static final String ACTION_IWLAN_ACTIVITY_REQUEST_DELETE_IWLAN_NETWORK = "actoin.IWLAN_ACTIVITY_REQUEST_DELETE_IWLAN_NETWORK";
	public static final String EXTRA_IWLAN_NETWORKS = "extra.IWLAN_NETWORKS";
	public static final String EXTRA_IWLAN_CONNECTING = "extra.IWLAN_CONNECTING";
	public static final String EXTRA_IWLAN_PDG_NAME = "extra.IWLAN_PDG_NAME";
	public static final String EXTRA_IWLAN_PDG_ADDRESS = "extra.IWLAN_PDG_ADDRESS";
	public static final String EXTRA_IWLAN_CHECKBOX_ENABLED = "extra.IWLAN_CHECKBOX_ENABLED";
	public static final String EXTRA_IWLAN_CHECKBOX_CHECKED = "extra.IWLAN_CHECKBOX_CHECKED";
	public static final String EXTRA_IWLAN_CHECKBOX_SUMMARY_STATE = "extra.IWLAN_CHECKBOX_SUMMARY_STATE";
	public static final String EXTRA_IWLAN_CHECKBOX_SUMMARY_PDG_NAME = "extra.IWLAN_CHECKBOX_SUMMARY_PDG_NAME";
	public static final String EXTRA_IWLAN_PROGRESSBAR_ENABLED = "extra.IWLAN_PROGRESSBAR_ENABLED";
	public static final String EXTRA_IWLAN_CONNECT_FROM_DIALOG = "extra.IWLAN_CONNECT_FROM_DIALOG";
	public static final String EXTRA_IWLAN_ALERTDIALOG_MESSAGE = "extra.IWLAN_ALERTDIALOG_MESSAGE";
	public static final String ACTION_IWLAN_SERVICE_RESPONSE_IWLAN_NETWORKS = "action.iwlan.connectivity";
	
	// iwland op codes
	public static final String IWLAND_OP_CODE = "OP";
	public static final int IWLAND_OP_CODE_START = 0x60;
	public static final int IWLAND_OP_CODE_STOP = 0x80;
	public static final int IWLAND_OP_CODE_GET_STATUS = 0x70;	
	
	public static final String IWLAND_RESPONSE_CODE = "RESPONSE_CODE";
	public static final int IWLAND_RESPONSE_CODE_SUCCESS = 0;
	
	// iwlan broadcast extra
	public static final String EXTRA_IWLAN_STATE = "extra.iwlan.state";
	public static final String EXTRA_IWLAN_DISCONNECT_BY_WIFI = "extra.IWLAN_DISCONNECT_BY_WIFI";
	
	
	/* socket communcation return code */
    public static final int IWLAND_COMMUNICATION_SUCCESS = 0;
	/**
	 * All communication errors are negative, so a caller can tell them from
	 * IWLAND_COMMUNICATION_SUCCESS by sign.
	 */
	public static final int IWLAND_COMMUNICATION_ERROR = -1024;
	public static final int IWLAND_COMMUNICATION_ERROR_JSONEXCEPTION = -1025;
	public static final int IWLAND_COMMUNICATION_ERROR_UNIXSOCKET_IOEXCEPTION = -1026;
	
	/**
	 * Values compared against the result of ModuleController.moduleIsLoad in isIwlanRunning.
	 */
	public static final int IWLAN_MODULE_STATUS_LOAD = 1;
	public static final int IWLAN_MODULE_STATUS_UNLOAD = 2;	
    
    /** else that are not related to resposne messages */
    public static final int IWLAND_STATUS_NOT_RUNNING = -1;
    public static final int IWLAND_STATUS_IDLE = 0;
    public static final int IWLAND_STATUS_CONNECTING = 1;
    public static final int IWLAND_STATUS_CONNECTED = 2;
    public static final int IWLAND_STATUS_FAIL = 3;
    public static final int IWLAND_STATUS_DISCONNECTING = 4; 

	/**
	 * Set only by the one-argument constructor. Every method that touches the config, a system
	 * service or an alarm dereferences it, so an object built with the no-argument constructor can
	 * use only the other methods.
	 */
	Context mContext;
	
	/**
	 * Minimum free bytes (10 KiB) on the data partition for isAvailableDataStorage to report true.
	 */
	private static final Long IWLAN_FREE_SPACE = 10240L;
	
	public Util() {
	}
	
	public Util(Context context) {
		mContext = context;
	}

	/**
	 * Writes the default config only when the file is absent. An existing file is kept unless it
	 * cannot be read or parsed or its selected name is empty; then it is deleted and this method
	 * calls itself to write a fresh default.
	 */
	public void makeConfigFile() {
		String configFilePath;
		configFilePath = mContext.getFileStreamPath(CONFIG_FILE_NAME).getAbsolutePath();
		
		File configFile = new File(configFilePath);
		if (configFile.exists() != true) {
			JSONObject jsonObject_config_file = new JSONObject();
			JSONArray jsonArray_network_list = new JSONArray();
	    	try {
	    		// The default marks its one server as both default and selected, with ISCONNECTED
	    		// false, so a later getSelectedPdgServerName finds a name.
	    		jsonArray_network_list.put(SKT_PDG_NAME);
				jsonObject_config_file.put(JSON_KEY_IWLAN_NETWORK_LIST, jsonArray_network_list);
				jsonObject_config_file.put(JSON_KEY_IWLAN_DEFAULT_NETWORK, SKT_PDG_NAME);
				jsonObject_config_file.put(JSON_KEY_IWLAN_CONNECTED_NETWORK, SKT_PDG_NAME);
				jsonObject_config_file.put(JSON_KEY_IWLAN_HAS_CONNECTED, false);
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
			JSONObject jsonObject_network = new JSONObject();
			try {
				jsonObject_network.put(JSON_KEY_IWLAN_PDG_NAME, SKT_PDG_NAME);
				String pdgAddress;
				// getByName on a dotted literal parses it without a DNS lookup, and getHostAddress
				// returns its normalized text. If parsing fails, the constant is stored as it is.
				try {
					InetAddress addr;
					addr = InetAddress.getByName(SKT_PDG_ADDRESS);
					pdgAddress = addr.getHostAddress();
				} catch (UnknownHostException e) {
					pdgAddress = SKT_PDG_ADDRESS;
					e.printStackTrace();
				}
				jsonObject_network.put(JSON_KEY_IWLAN_PDG_ADDRESS, pdgAddress);
				// The server details are keyed by the server's own name, which is how
				// getSelectedPdgServerIpAddress finds them.
				jsonObject_config_file.put(SKT_PDG_NAME, jsonObject_network);
				setConfig(jsonObject_config_file);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// getConfig returns null for an unreadable file, and getSelectedPdgServerName returns
			// "" in that case, so both paths lead to a rebuild. The sleep separates the delete
			// from the rewrite.
			if(getConfig() == null || getSelectedPdgServerName() == null || getSelectedPdgServerName().equals("")) {
				configFile.delete();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				makeConfigFile();
				
			}
			
		}
	}
	
	/**
	 * Reads the file in one read sized by available(), which for a local file is its remaining
	 * length, then parses it. Returns null when the file is missing, the read fails or the text is
	 * not a JSON object.
	 */
	public JSONObject getConfig() {
		FileInputStream json_stream = null;
		JSONObject jsonObject_json = null;
		try {
			json_stream = mContext.openFileInput(Util.CONFIG_FILE_NAME);
		} catch (FileNotFoundException e) {
			String configFilePath;
			configFilePath = mContext.getFileStreamPath(CONFIG_FILE_NAME).getAbsolutePath();
			
			File configFile = new File(configFilePath);
			// A missing file causes the default to be written, but this call still returns null;
			// the caller sees the new contents only on its next read.
			if (configFile.exists() != true) {
				makeConfigFile();
			}
			e.printStackTrace();
			return null;
		}
		byte[] json_byte;
		int read_count;
		try {
			json_byte = new byte[json_stream.available()];
			read_count = json_stream.read(json_byte);
			json_stream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		// An empty file yields an empty string here, which fails to parse and ends in a null
		// result.
		String json = new String(json_byte, 0, read_count);
		
		try {
			jsonObject_json = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject_json;
	}
	
	/**
	 * Replaces the whole file with the object's compact JSON text, encoded in the platform default
	 * charset. Returns false if opening or writing fails.
	 */
	public boolean setConfig(JSONObject config) {
		FileOutputStream json_stream;
		try {
			json_stream = mContext.openFileOutput(Util.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		try {
			json_stream.write(config.toString().getBytes());
			json_stream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns "" when the config cannot be read; otherwise returns SELECTED. A missing or empty
	 * SELECTED deletes the file, writes the default and asks again, so the answer is then the
	 * built-in server name.
	 */
	public String getSelectedPdgServerName() {
		JSONObject jsonObject_config = getConfig();
		if(jsonObject_config == null)
			return "";
		String name = null;
		try {
			name = jsonObject_config.getString(JSON_KEY_IWLAN_CONNECTED_NETWORK);
			if(name == null || name.equals("")) {
				String configFilePath;
				configFilePath = mContext.getFileStreamPath(CONFIG_FILE_NAME).getAbsolutePath();
				
				File configFile = new File(configFilePath);
				configFile.delete();
				makeConfigFile();
				name = getSelectedPdgServerName();
			}
		} catch (JSONException e) {
			String configFilePath;
			configFilePath = mContext.getFileStreamPath(CONFIG_FILE_NAME).getAbsolutePath();
			
			File configFile = new File(configFilePath);
			configFile.delete();
			makeConfigFile();
			name = getSelectedPdgServerName();
		}
		return name;
	}
	
	/**
	 * Returns the pdg_ipaddr of the object stored under the given server name. Gives "" when the
	 * config is unreadable and null when the name has no entry or the entry has no address.
	 */
	public String getSelectedPdgServerIpAddress(String pdgServerName) {
		JSONObject jsonObject_config = getConfig();
		if(jsonObject_config == null)
			return "";
		String ipAddress = null;
		try {
			JSONObject connectionInfo = jsonObject_config.getJSONObject(pdgServerName);
			ipAddress = connectionInfo.getString(JSON_KEY_IWLAN_PDG_ADDRESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ipAddress;
	}
	
	/**
	 * Returns false when the config is unreadable or has no ISCONNECTED key.
	 */
	public boolean hasConnected() {
		JSONObject jsonObject_config = getConfig();
		
		boolean result = false;
		if(jsonObject_config != null) {
			try {
				result = jsonObject_config.getBoolean(JSON_KEY_IWLAN_HAS_CONNECTED);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
		
	}
	
	/**
	 * WifiInfo reports 0 as the address while no IPv4 address is assigned, so any nonzero value
	 * counts as connected.
	 */
	public boolean isWifiConnected() {
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		
		if(connectionInfo.getIpAddress() == 0 ) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean hasUsimCard() {
		TelephonyManager telephonyManager = (TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.hasIccCard();
	}
	
	// java util 
	public int getIntegerFromIpAddress(String IpAddress) {
		String ipAddressParts[] = IpAddress.split("\\.");
		byte[] ipAddress = new byte[4];
		
		for(int i=0; i<4 ; i++) {
			ipAddress[3-i] = (byte)Integer.parseInt(ipAddressParts[i]);
		}
		return ByteBuffer.wrap(ipAddress).getInt();
	}

	/**
	 * Resolves the name and packs its four IPv4 bytes in the same reversed order as
	 * getIntegerFromIpAddress. An unresolvable name gives 0.
	 */
	public int getIntegerFromDomainName(String domainName) {
		int addr = 0;
		try {
			InetAddress inetAddress = InetAddress.getByName(domainName);

			byte[] ipAddress_byte = inetAddress.getAddress();
			byte[] ipAddress = new byte[4];
			// An IPv6 address has no IPv4 form, so it also leaves the result at 0.
			if (ipAddress_byte.length != 4)
				return addr;
			
			for(int i=0; i<ipAddress_byte.length; i++) {
				ipAddress[3-i] = ipAddress_byte[i];
			}
			addr = ByteBuffer.wrap(ipAddress).getInt();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return addr;		
	}
	
	/**
	 * Runs the lookup on the worker thread. It swallows UnknownHostException and returns null both
	 * then and for a non-IPv4 result.
	 */
	private class GetByName implements Callable<String> {
		String host;
		public GetByName(String host) {
			this.host = host;
		}
		public String call() throws Exception {
			String ipAddress = null;
			try {
				InetAddress addr;

				addr = InetAddress.getByName(host);
				if (addr instanceof Inet4Address)
					ipAddress = addr.getHostAddress();
			} catch (UnknownHostException e) {
				

			}

			return ipAddress;
		}
	
	}

	public String getIpAddressByName(String host) {
		String ipAddress = null;
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		// The lookup runs on a one-thread pool made for this call and shut down afterwards. The
		// caller still blocks until it finishes. The result is null if the name does not resolve to
		// an IPv4 address or the wait is interrupted.
		Future<String> getByNameFuture = executorService.submit(new GetByName(host));
		try {
			ipAddress = getByNameFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		executorService.shutdown();
		return ipAddress;
	}
	
	public int getIntIpAddressByName(String host) {
		String ipAddress = getIpAddressByName(host);
				
		if(ipAddress != null) {
			return getIntIpAddressByAddress(ipAddress);
		} else {

			// If the lookup gives nothing, host is used as a key into the config file, and the
			// dotted address stored under pdg_ipaddr is parsed instead. Without one, the result is 0.
			return getIntIpAddressByAddress(getSelectedPdgServerIpAddress(host));
		}

	}
	
	public int getIntIpAddressByAddress(String ipAddress) {
		if (ipAddress == null || ipAddress.equals(""))
			return 0;
		String ipAddressParts[] = ipAddress.split("\\.");
		byte[] ips = new byte[4];
		
		for(int i=0; i<4 ; i++) {
			ips[3-i] = (byte)Integer.parseInt(ipAddressParts[i]);
		}
		return ByteBuffer.wrap(ips).getInt();
	}
	
	/**
	 * Starts the command without waiting for it or reading its output. Any path containing
	 * "iwland" gets " -ddd" appended, and Runtime.exec splits the string on whitespace into the
	 * program and its arguments.
	 */
	public void runDaemon(String path) {
		if(path.contains(Util.IWLAND)){
			path += " -ddd";
		}
		try {
			Runtime.getRuntime().exec(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only IWLAN_MODULE_STATUS_LOAD counts as running; every other value returned for
	 * iwlan_module, UNLOAD included, gives false.
	 */
	public boolean isIwlanRunning()
	{
		int moduleStatus = ModuleController.moduleIsLoad("iwlan_module");
		
		if(moduleStatus == IWLAN_MODULE_STATUS_LOAD)
		{
			Log.e("iwlan", "IWLAN_MODULE_STATUS_LOAD");
			return true;
		}
		else
		{
			Log.e("iwlan", "IWLAN_MODULE_STATUS_UNLOAD");
			return false;
		}	
	}
	
	/**
	 * TUN_KO is looked for as text in /proc/modules; any other name is looked for in the output of
	 * "ps <name>". Returns false when /proc/modules is absent or unreadable, or when no line
	 * matches.
	 */
	public boolean isDaemonRunning(String process) {
		if(process.equals(TUN_KO)) {
			File file = new File(PROC_MODULES);
			if(file.exists() == true) {
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line;
				try {
					while((line = bufferedReader.readLine()) != null) {
						if(line.contains(process)) {
							bufferedReader.close();
							return true;
						}
					}
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		} else {
			try {
				 // Matching is by substring on every output line, so a longer process name that
				 // contains the given one also counts.
				 Process prc = Runtime.getRuntime().exec("ps " + process);
				InputStream inputStream = prc.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while((line = bufferedReader.readLine()) != null) {
					if(line.contains(process)) {
						prc.destroy();
						return true;
					}
				}
				prc.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Acts only when isDaemonRunning finds the process, then runs ps again and takes the pid from
	 * the first line after the header.
	 */
	public void killDaemon(String process) {
		int pid = 0;
		if (isDaemonRunning(process) == true) {
			try {
				Process prc = Runtime.getRuntime().exec("ps " + process);
				InputStream inputStream = prc.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				bufferedReader.readLine();	// Drop first description line.
				String line = bufferedReader.readLine();
				prc.destroy();
				// ps lists no process of this name (a kernel module such as tun has none).
				if (line == null)
					return;
				// Splitting on single whitespace characters leaves empty strings between runs of
				// spaces. Those and the user name fail to parse, so "root   1234  1 ..." yields
				// 1234.
				String[] columns = line.toLowerCase().split("\\p{Space}");
				// The first numeric column of the ps line is the pid.
				for(int i=0; i<columns.length; i++) {
					try {
						pid = Integer.parseInt(columns[i]);	
						break;
					} catch (NumberFormatException e) {
						continue; 
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				Runtime.getRuntime().exec("kill -9 " + pid);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The marker file has a fixed path and is created only if absent; a creation failure is only
	 * logged.
	 */
	public void createIwlandRunningFile() {
		File iwlandRunningFile = new File("/data/tbased/iwlandrunning");
		if(iwlandRunningFile.exists() == false) {
			try {
				iwlandRunningFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteIwlandRunningFile() {
		File iwlandRunningFile = new File("/data/tbased/iwlandrunning");
		if(iwlandRunningFile.exists() == true) {
			iwlandRunningFile.delete();
		}
	}
	
	/**
	 * Accepts only six colon-separated two-digit hex octets in either case, 17 characters in all,
	 * and rejects the all-zero address. "AA:bb:0c:00:00:01" passes; "00:00:00:00:00:00" and
	 * "a:bb:cc:dd:ee:ff0" fail.
	 */
	public boolean isMacAddressValid(String macAddress) { // MAC address validation utility.
    	if (macAddress == null || macAddress.length() != 17) 
    		return false;

    	macAddress = macAddress.toLowerCase();
    	String[] octets = macAddress.split("\\:");
    	int oCount = octets.length;
    	int zeroOctetCount = 0;
    	int i, j;

    	if (oCount != 6)
    		return false;

    	for (i = 0; i < oCount; i++) {
    		if (octets[i].length() != 2)
    			return false;
    		for (j = 0; j < octets[i].length(); j++) { 
    			if (!((octets[i].charAt(j) >= '0' && octets[i].charAt(j) <= '9') || (octets[i].charAt(j) >= 'a' && octets[i].charAt(j) <= 'f'))) 
    				return false;
    		}
    		if (octets[i].equals("00")) 
    			zeroOctetCount++;
    	}
    	
    	if (zeroOctetCount == 6) 
    		return false;
    	return true;
    }

	/**
	 * The first alarm fires one second from now, then every 20 * 500 = 10000 ms of elapsed time,
	 * waking the device. The same component, action and request code 0 are used in
	 * unregisterRestartAlarm, which lets that method build an equal PendingIntent; registering
	 * again replaces the earlier alarm.
	 */
	public void registerRestartAlarm() {
		// Repeating alarm that re-sends action.iwlan.start to the receiver
		Intent intent  = new Intent(mContext, IwlanBroadcastReceiver.class);
		intent.setAction("action.iwlan.start");
    	PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
    	long firstTime = SystemClock.elapsedRealtime();
    	firstTime += 1000;	
    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 20 * 500, sender);
	}
	
	/**
	 * Cancellation works because this PendingIntent matches the one registered by
	 * registerRestartAlarm in component, action and request code.
	 */
	public void unregisterRestartAlarm() {
		
		Intent intent  = new Intent(mContext, IwlanBroadcastReceiver.class);
		intent.setAction("action.iwlan.start");
  		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, 
  				intent, 0);
  		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
  		am.cancel(sender);		
	}
	
	/**
	 * Free bytes are available blocks times block size on the data partition. For example, 2 free
	 * blocks of 4096 bytes give 8192, below 10240, so the result is false. The method is static
	 * and needs no Context.
	 */
	public static boolean isAvailableDataStorage() {
	    StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();

	    boolean bState = false;
	    
	    long freeSpace = availableBlocks * blockSize;
	    Log.d("iwlan","JAVA isAvailableDataStorage() return " + (freeSpace >= IWLAN_FREE_SPACE) + " free space = " + (freeSpace) + " Bytes");

	    if(freeSpace < IWLAN_FREE_SPACE){
		Log.e("iwlan","JAVA isAvailableDataStorage() No Free Space!!!");
	    }else
		bState = true;
		
	    return bState;
	}	
}
