/*
 * Keeps the device's current and previous data-network type and IPv4 address in the default shared
 * preferences, together with separate "mobile connected" and "Wi-Fi connected" flags. onReceive
 * handles three broadcasts: connectivity changes, Wi-Fi network-state changes and boot completion.
 * The public static onDataConnectionStateChanged feeds in telephony data-connection states from
 * its caller. setPreference moves the stored current values into the previous keys before writing
 * the new ones, so the order of updates decides what "previous" holds. At boot, initPreference
 * rebuilds every key from the active network.
 */
package com.skt.iwlan.lte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	public static final String PREFERENCE_KEY_CURRENT_NETWORK_TYPE = "pref_current_network_type";
	public static final String PREFERENCE_KEY_CURRENT_IP_ADDRESS = "pref_current_ip_address";
	public static final String PREFERENCE_KEY_PREVIOUS_NETWORK_TYPE = "pref_previous_network_type";
	public static final String PREFERENCE_KEY_PREVIOUS_IP_ADDRESS = "pref_previous_ip_address";
	
	/**
	 * Written in place of an address whenever there is no network, and returned by
	 * getLocalIpAddress when no IPv4 address is found or the lookup throws.
	 */
	public static final String IP_ADDRESS_IS_NULL = "0.0.0.0";
	
	/**
	 * These flags are set true only by setPreference and initPreference. They are cleared by boot
	 * init, the Wi-Fi disconnect branch and the mobile data-disconnect path.
	 */
	public static final String PREFERENCE_KEY_IS_MOBILE_CONNECTED = "pref_is_mobile_connected";
	public static final String PREFERENCE_KEY_IS_WIFI_CONNECTED = "pref_is_wifi_connected";
	
	private static final String LTE = "LTE";
	
	public static final String TYPE_4G = "4G";
	public static final String TYPE_3G = "3G";
	public static final String TYPE_WIFI = "WIFI";
	public static final String TYPE_NULL = "NULL";
	/**
	 * getNetworkType returns this for any active network that is neither mobile nor Wi-Fi.
	 */
	public static final String TYPE_UNKNOWN = "UNKOWN";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// This branch acts only on disconnect events. Connections are recorded by the Wi-Fi branch
		// and by onDataConnectionStateChanged.
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// The extra describes the network that changed, which need not be the active one, so
			// the whole picture is fetched from ConnectivityManager.
			if(networkInfo.getState().equals(State.DISCONNECTED)) {
				ConnectivityManager cm = 
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
				NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				// getNetworkInfo returns null for an unsupported type, which is why the mobile
				// entry is checked. If mobile or Wi-Fi is still up and some network is active, the
				// stored values stay as they are.
				if(((mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) || wifiNetworkInfo.isConnected()) 
						&& activeNetworkInfo != null) {
					// 아직 활성화된 네트워크가 있으므로 Preference는 그대로 둔다.
				} else {
					// 모바일 연결, Wi-Fi 연결이 모두 해제되었거나 활성화된 네트워크가 없는 경우
					setPreference(context, TYPE_NULL, IP_ADDRESS_IS_NULL);
				}
			} 
		} else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// On connect, the type becomes WIFI and the address is read from the Wi-Fi interface;
			// setPreference moves the old values into the previous keys first.
			if(wifiNetworkInfo.isConnected()) {
				// Wi-Fi망으로 연결되었다.
				setPreference(context, TYPE_WIFI, getWifiIpAddress(context));
			} else {
				// Wi-Fi망이 연결 해제되었다.
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
				Editor e = p.edit();
				// Only the Wi-Fi flag is cleared here. The current type and address stay until a
				// connectivity disconnect or a mobile data connection overwrites them.
				e.putBoolean(PREFERENCE_KEY_IS_WIFI_CONNECTED, false);
				e.apply();
			}
		} else if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// 부팅이 완료 되었다면 초기화를 실행한다.
			initPreference(context);
		}
	}
	
	private void initPreference(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = p.edit();
		e.putString(PREFERENCE_KEY_PREVIOUS_NETWORK_TYPE, TYPE_NULL);
		e.putString(PREFERENCE_KEY_PREVIOUS_IP_ADDRESS, IP_ADDRESS_IS_NULL);
		e.putBoolean(PREFERENCE_KEY_IS_MOBILE_CONNECTED, false);
		e.putBoolean(PREFERENCE_KEY_IS_WIFI_CONNECTED, false);
		
		ConnectivityManager cm = 
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		if(activeNetworkInfo != null) {
			String networkType = getNetworkType(activeNetworkInfo);
			// A Wi-Fi address comes from WifiManager; any other type uses the first non-loopback
			// IPv4 address of any interface.
			String ipAddress = networkType.equals(TYPE_WIFI) ? getWifiIpAddress(context) : getLocalIpAddress();
			e.putString(PREFERENCE_KEY_CURRENT_NETWORK_TYPE, networkType);
			e.putString(PREFERENCE_KEY_CURRENT_IP_ADDRESS, ipAddress);
			// Example: an active LTE mobile network gives "4G" and sets the mobile flag true,
			// while the Wi-Fi flag stays false from the reset above.
			if(networkType.equals(TYPE_4G) || networkType.equals(TYPE_3G)) {
				e.putBoolean(PREFERENCE_KEY_IS_MOBILE_CONNECTED, true);
			}else if(networkType.equals(TYPE_WIFI)) {
				e.putBoolean(PREFERENCE_KEY_IS_WIFI_CONNECTED, true);
			}
		} else {
			// With no active network, the current values become NULL and 0.0.0.0.
			e.putString(PREFERENCE_KEY_CURRENT_NETWORK_TYPE, TYPE_NULL);
			e.putString(PREFERENCE_KEY_CURRENT_IP_ADDRESS, IP_ADDRESS_IS_NULL);
		}
		e.apply();
	}
	
	private static void setPreference(Context context, String type, String ipaddress) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String preNetworkType = p.getString(PREFERENCE_KEY_CURRENT_NETWORK_TYPE, TYPE_NULL);
		String preIpAddress = p.getString(PREFERENCE_KEY_CURRENT_IP_ADDRESS, IP_ADDRESS_IS_NULL);
		Editor e = p.edit();
		e.putString(PREFERENCE_KEY_PREVIOUS_NETWORK_TYPE, preNetworkType);
		e.putString(PREFERENCE_KEY_PREVIOUS_IP_ADDRESS, preIpAddress);
		e.putString(PREFERENCE_KEY_CURRENT_NETWORK_TYPE, type);
		e.putString(PREFERENCE_KEY_CURRENT_IP_ADDRESS, ipaddress);
		if(type.equals(TYPE_4G) || type.equals(TYPE_3G)) {
			e.putBoolean(PREFERENCE_KEY_IS_MOBILE_CONNECTED, true);
		}else if(type.equals(TYPE_WIFI)) {
			e.putBoolean(PREFERENCE_KEY_IS_WIFI_CONNECTED, true);
		}
		e.apply();
	}
	
	/**
	 * A mobile network whose subtype name is exactly "LTE" maps to 4G, and any other mobile
	 * subtype maps to 3G. The empty initial value is always overwritten by one of the cases.
	 */
	private String getNetworkType(NetworkInfo networkInfo) {
		String result = "";
		switch(networkInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			
			if(networkInfo.getSubtypeName().equals(LTE)) {
				result = TYPE_4G;
			} else {
				result = TYPE_3G;
			}
			break;
			
		case ConnectivityManager.TYPE_WIFI:
			result = TYPE_WIFI;
			break;
			
		default:
			result = TYPE_UNKNOWN;
			break;
		}
		
		return result;
	}
	
	/**
	 * On data connect, records 4G for NETWORK_TYPE_LTE and 3G for any other type, using the first
	 * local IPv4 address. This is skipped while the stored Wi-Fi flag is true, so Wi-Fi stays the
	 * current network. The mobile flag is cleared only on a disconnect reported with
	 * NETWORK_TYPE_UNKNOWN; other state/type pairs change nothing.
	 */
	public static void onDataConnectionStateChanged(Context context, int state, int networkType) {
		if(state == TelephonyManager.DATA_CONNECTED) {
			boolean isWifiConnected = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(PREFERENCE_KEY_IS_WIFI_CONNECTED, false);
			if(!isWifiConnected) {
				String ip = getLocalIpAddress();
				if(networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					setPreference(context, TYPE_4G, ip);
				} else {
					setPreference(context, TYPE_3G, ip);
				}
			}
		} else if(state == TelephonyManager.DATA_DISCONNECTED && networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			Editor e = p.edit();
			e.putBoolean(PREFERENCE_KEY_IS_MOBILE_CONNECTED, false);
			e.apply();
		}	
	}

	/**
	 * The Wi-Fi interface's own IPv4 address; getLocalIpAddress may give another interface's.
	 */
	private static String getWifiIpAddress(Context context) {
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
	}

	private static String getLocalIpAddress(){
        try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface networkInterface = en.nextElement();
                        if(networkInterface.isLoopback())
                        	continue;
                        
                        List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                        for(InterfaceAddress interfaceAddress : interfaceAddresses) {
                        	InetAddress addr = interfaceAddress.getAddress();
                        	if(!addr.isLoopbackAddress()) {
                        		String hostAddress = addr.getHostAddress();
                        		if(InetAddressUtils.isIPv4Address(hostAddress)) {
                        			return hostAddress;
                        		}
                        	}
                        }
                }
        }
        catch (SocketException ex){
                ex.printStackTrace();
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
        return IP_ADDRESS_IS_NULL;
	}
}
