/*
 * Connects to, disconnects from and queries a PDG server through a native module driven by
 * ModuleController, and mirrors each outcome into the IwlanService state, the user interface and
 * the JSON config kept by Util. Requests come in as mHandler messages or from Wi-Fi broadcasts.
 * Each builds a JSON request and hands it to send, which wraps it in a Parcel and then, by request
 * type, loads the module and registers the listener (connect), unloads it after a pause
 * (disconnect), or only queries (status). Later results arrive in the static sModuleEventListener,
 * which either marks the connection as up or tears the module down. The three-argument constructor
 * must run before any message or event, since it fills the static fields they all read;
 * sPdgServerName carries the chosen server from connectPdgServer to the listener.
 */
package com.skt.iwlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.skt.tbase.ModuleController;
import com.skt.tbase.ModuleEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IwlandInterface {
	private static final String TAG = "IwlandInterface";
	/**
	 * Used both as the name that moduleLoad must return and as the stem of the library path built
	 * in send.
	 */
	private static final String MODULE_NAME = "iwlan_module";

	/**
	 * Request types passed to send and on to moduleControl as its command. They are separate from
	 * the Util op codes, which go in the JSON body and serve as Handler message codes.
	 */
	private static final int TYPE_CONNECT = 1;
	private static final int TYPE_DISCONNECT = 2;
	private static final int TYPE_GET_STATUS = 3;

	IntentFilter mIntentFilter;
	IwlandInterface mIwlandInterface;

	/**
	 * Static so the static listener can reach them. Each call to the three-argument constructor
	 * overwrites them, so the last instance built is the one every path uses.
	 */
	static IwlanService mIwlanService;
	static Util mUtil;
	static Context mContext;

	/**
	 * Set by connectPdgServer just before the connect request and read by the listener when
	 * response code 2 arrives. Nothing here clears it.
	 */
	static String sPdgServerName;

	/* define a sModuleEventListener */
	private static ModuleEventListener sModuleEventListener = new ModuleEventListener() {
		// Handles only type 1 events. The parcel is read as a presence flag followed by a response
		// code, the same layout that send reads from moduleControl replies.
		@Override
		public void moduleEvent(String name, int type, Parcel events) throws RemoteException {
			Log.e(TAG, "moduleEvent(" + name + ", " + type + ", " + events.dataAvail() + ")");
			if (type == 1) {
				if (events.readInt() != 0) {
					int responseCode = events.readInt();
					Log.e(TAG, "module event return value :" + responseCode);
					// Codes 1, 2 and 3 share the MAC check: 2 marks the connection as up, while 1
					// and 3 reset state and unload the module. Any code other than 0 to 3 is
					// ignored.
					switch (responseCode) {
					case 1:
					case 2:
					case 3:

						WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wm.getConnectionInfo();
						String mac = wifiInfo.getMacAddress();

						// With an invalid Wi-Fi MAC the event is dropped with no state change, so
						// the state stays at whatever connectPdgServer left.
						if (mUtil.isMacAddressValid(mac) == false) {
							break;
						}

						if (responseCode == 2) {
							mIwlanService.setConnectedPdgServerName(sPdgServerName);
							mIwlanService.setIwlandState(Util.IWLAND_STATUS_CONNECTED);

							JSONObject config = mUtil.getConfig();
							if (config != null) {
								try {
									config.put("SELECTED", sPdgServerName);
									config.put("ISCONNECTED", true);

									// If LIST is missing, getJSONArray throws and is caught, but
									// SELECTED and ISCONNECTED were already put, so the config is
									// still saved. Example: LIST ["a","b","c"] with "b" connected
									// becomes ["b","a","c"], and any repeats of "b" are dropped.
									JSONArray jsonArray = config.getJSONArray("LIST");

									// move the connected server to the front of the list
									JSONArray newJsonArray = new JSONArray();
									newJsonArray.put(sPdgServerName);
									for (int i = 0; i < jsonArray.length(); i++) {
										if (jsonArray.get(i).equals(sPdgServerName) == false) {
											newJsonArray.put(jsonArray.get(i));
										}
									}

									config.put("LIST", newJsonArray);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The config save and the UI update run only when a config exists,
								// but the connected state was set above in either case.
								mUtil.setConfig(config);
								mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_CONNECTED);
							}
						} else {
							// Teardown for codes 1 and 3: clears the server name, persists
							// ISCONNECTED false, removes the listener and unloads the module, so
							// the next connect has to load it again through send.
							mIwlanService.setConnectedPdgServerName(null);
							mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);

							JSONObject config = mUtil.getConfig();
							if (config != null) {
								try {
									config.put("ISCONNECTED", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								mUtil.setConfig(config);
							}

							String sCallingPackageName = mContext.getApplicationInfo().packageName;
							Log.e(TAG, "ModuleController.unregisterModuleEventListener");
							ModuleController.unregisterModuleEventListener(MODULE_NAME, sCallingPackageName, sModuleEventListener);

							int ret = ModuleController.moduleUnload(MODULE_NAME, sCallingPackageName);
							Log.e(TAG, "moduleUnload" + ret);

							mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
						}
						break;
					case 0:
						// Acts only when the service currently reports connected. In any other
						// state a code 0 event does nothing.
						if (mIwlanService.getIwlandState() == Util.IWLAND_STATUS_CONNECTED) {
							int disconnectReason = Util.IWLAND_DISCONNECT_REASON_WIFI_DISCONNECTED;
							mIwlanService.setConnectedPdgServerName(null);
							mIwlanService.setIwlandState(Util.IWLAND_STATUS_IDLE);

							JSONObject request = new JSONObject();
							try {
								request.put(Util.IWLAND_OP_CODE, Util.IWLAND_OP_CODE_STOP);
								request.put(Util.IWLAND_DISCONNECT_REASON_CODE, disconnectReason);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.d(TAG, "disconnectPdgServer(" + disconnectReason + ")");

							JSONObject config = mUtil.getConfig();
							// Without a config it unloads and returns early, leaving the state at
							// IDLE rather than the NOT_RUNNING set at the end of the normal path.
							if (config == null) {
								ModuleController.unregisterModuleEventListener(MODULE_NAME, mContext.getApplicationInfo().packageName, sModuleEventListener);
								ModuleController.moduleUnload(MODULE_NAME, mContext.getApplicationInfo().packageName);
								mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
								return;
							}
							if (disconnectReason == Util.IWLAND_DISCONNECT_REASON_USER_DISCONNECT) {
								try {
									config.put("ISCONNECTED", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								try {
									config.put("ISCONNECTED", true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							mUtil.setConfig(config);

							String sCallingPackageName = mContext.getApplicationInfo().packageName;
							Log.e(TAG, "ModuleController.unregisterModuleEventListener");
							ModuleController.unregisterModuleEventListener(MODULE_NAME, sCallingPackageName, sModuleEventListener);

							int ret = ModuleController.moduleUnload(MODULE_NAME, sCallingPackageName);
							Log.e(TAG, "moduleUnload" + ret);

							// The UI is told IDLE, and only afterwards is the stored state set to
							// NOT_RUNNING.
							mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
							mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
						}
						break;
					}

				}
			}
		}

		@Override
		public void moduleClosed() {
			// Only logs; no state is reset when the module closes.
			Log.e(TAG, "moduleClose()");
		}
	};

	public IwlandInterface() {
	}

	/**
	 * Field initializers run before this body, so mBroadcastReceiver already exists when it is
	 * registered below. The statics are set first because broadcasts delivered after registration
	 * read mUtil and mIwlanService.
	 */
	public IwlandInterface(Context context,
			IwlanService iwlanService,
			Util util) {
		mContext = context;
		mIwlanService = iwlanService;
		mUtil = util;

		mIntentFilter = new IntentFilter();
		// CONNECTIVITY_ACTION and SUPPLICANT_STATE_CHANGED_ACTION have no branch in onReceive, so
		// they are only logged.
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		mIntentFilter.addAction("vpn.connectivity");

		mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
		mIwlandInterface = this;
	}

	/**
	 * Reacts only to Wi-Fi loss: when Util reports Wi-Fi down while connected, it asks the service
	 * to disconnect with the Wi-Fi-disconnected reason.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.e(TAG, action);
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// This branch relies on the network info extra that this action carries, and it
				// dereferences it without a check.
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED) && mUtil.isWifiConnected()) {
					// wifi connected
					if (mUtil.hasConnected()) {
						mIwlanService.getIwlandState();
					}
				} else {
					// A detailed state other than CONNECTED (for example CONNECTING) leads to a
					// disconnect only if Util also reports Wi-Fi down, so passing states alone do
					// not tear the link down.
					if (mUtil.isWifiConnected() == false) {
						if (mIwlanService.getIwlandState() == Util.IWLAND_STATUS_CONNECTED) {
							mIwlanService.disconnectPdgServer(Util.IWLAND_DISCONNECT_REASON_WIFI_DISCONNECTED);
						}	  	
					}

				}
			} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				
				// A missing extra counts as false, so it is treated the same as the supplicant
				// disconnecting.
				if (!intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
					if (mUtil.isWifiConnected() == false) {
						if (mIwlanService.getIwlandState() == Util.IWLAND_STATUS_CONNECTED) {
							mIwlanService.disconnectPdgServer(Util.IWLAND_DISCONNECT_REASON_WIFI_DISCONNECTED);
						}	  	
					}
				}
			} else if (action.equals("vpn.connectivity")) {
				intent.hasExtra("connection_state");
			}

		}

	};

	/**
	 * Dispatches on Util op codes. START takes the server name in obj (null or empty means the
	 * selected one), and STOP takes the reason in arg1. The work runs on this Handler's looper
	 * thread and blocks it for up to one second on connect and two on disconnect.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == Util.IWLAND_OP_CODE_GET_STATUS) {
				updateIwlandState();
			} else if (msg.what == Util.IWLAND_OP_CODE_START) {
				connectPdgServer((String)msg.obj);
			} else if (msg.what == Util.IWLAND_OP_CODE_STOP) {
				disconnectPdgServer(msg.arg1);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Queries the module only when the tbased daemon and iwlan are both running. Any negative
	 * reply, including the communication-error result from send, is stored as NOT_RUNNING.
	 */
	public void updateIwlandState() {
		int iwlanState = Util.IWLAND_STATUS_NOT_RUNNING;
		boolean sRet = false;

		if (mUtil.isDaemonRunning("tbased"))
			sRet = mUtil.isIwlanRunning();
		else {
			Log.e(TAG, "tbased not running!");
			sRet = false;
		}

		if (sRet == false) {
			mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
			// The UI shows the server selected in the config, not the connected name.
			mIwlanService.updateUserInterface(mUtil.getSelectedPdgServerName(), Util.IWLAND_STATUS_NOT_RUNNING);
		} else {
			JSONObject jsonObject = new JSONObject();

			try {    
				jsonObject.put(Util.IWLAND_OP_CODE, Util.IWLAND_OP_CODE_GET_STATUS);
			} catch(JSONException e) {
				e.printStackTrace();
				// A JSON failure returns without touching the state.
				return;
			}

			Log.d(TAG, "JAVA getstate()");

			// The status request does not load the module, so if it is not loaded moduleControl
			// returns null and the error result is kept.
			iwlanState = send(jsonObject, TYPE_GET_STATUS);

			if (iwlanState < 0) {
				iwlanState = Util.IWLAND_STATUS_NOT_RUNNING;
			}
			mIwlanService.setIwlandState(iwlanState);
			mIwlanService.updateUserInterface(mUtil.getSelectedPdgServerName(), iwlanState);
		}
	}

	public void connectPdgServer(String select) {
		JSONObject jsonObject = new JSONObject();

		// Guards run in order: already connected or connecting, then any running VPN daemon, then
		// tbased missing. The last two reset to NOT_RUNNING and show IDLE. CONNECTING is set
		// before the request, so a START handled later returns early until the listener or the
		// failure path below changes the state.
		if (mIwlanService.getIwlandState() == Util.IWLAND_STATUS_CONNECTED ||
				mIwlanService.getIwlandState() == Util.IWLAND_STATUS_CONNECTING) {
			return;
		}

		for (String vpn : Util.VPN) {
			if (mUtil.isDaemonRunning(vpn)) {
				Log.e(TAG, "JAVA vpn is running!");

				mIwlanService.setConnectedPdgServerName(null);
				mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
				mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
				return;
			}
		}

		if (mUtil.isDaemonRunning("tbased") == false) {
			Log.e(TAG, "tbased not running!");

			mIwlanService.setConnectedPdgServerName(null);
			mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
			mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
			
			return;
		}

		mIwlanService.setIwlandState(Util.IWLAND_STATUS_CONNECTING);
		// Waits one second once if iwlan is not yet running and does not check again.
		if (mUtil.isIwlanRunning() == false) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();

		// State is already 1 here, so an invalid MAC sets it back before returning.
		if (mUtil.isMacAddressValid(mac) == false) {
			mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
			return;
		}

		String pdg = select;
		if (pdg == null || pdg.equals("")) {
			pdg = mUtil.getSelectedPdgServerName();
		}

		sPdgServerName = pdg;
		// The server is sent both as an integer IPv4 address in IP_DATA and as the name in DATA.
		int intPdg = mUtil.getIntIpAddressByName(pdg);

		try {    
			// Top-level keys hold the op code, the MAC and the product, and BODY holds entries
			// numbered 0 to 7, each with SUBTYPE and DATA.
			jsonObject.put(Util.IWLAND_OP_CODE, Util.IWLAND_OP_CODE_START);
			jsonObject.put("MAC", mac);
			jsonObject.put("PRODUCT", Build.PRODUCT);

			JSONObject body = new JSONObject();

			JSONObject pdgIdentity = new JSONObject();
			pdgIdentity.put("NUMBER", 0);
			pdgIdentity.put("SUBTYPE", 1);
			pdgIdentity.put("IP_DATA", intPdg); // ip addr (ipv4)
			pdgIdentity.put("DATA", pdg);  // fqdn
			body.put("PDG_IDENTITY", pdgIdentity);

			JSONObject remoteIp = new JSONObject();
			remoteIp.put("NUMBER", 1);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String net = pref.getString("pref_previous_network_type", "NULL");
			if (net.equals("4G")) {
				String previousIpAddress = pref.getString("pref_previous_ip_address", "0.0.0.0");
				remoteIp.put("SUBTYPE", 1);
				remoteIp.put("DATA", mUtil.getIntIpAddressByAddress(previousIpAddress));
			} else {
				remoteIp.put("SUBTYPE", 0);
				remoteIp.put("DATA", -1);
				Log.e(TAG, "JAVA not lte");
			}
			body.put("REMOTE_IP", remoteIp);

			JSONObject ikeSa = new JSONObject();
			ikeSa.put("NUMBER", 2);
			ikeSa.put("SUBTYPE", 2);
			ikeSa.put("DATA", 28800);
			body.put("IKE_SA", ikeSa);

			JSONObject espSa = new JSONObject();
			espSa.put("NUMBER", 3);
			espSa.put("SUBTYPE", 2);
			espSa.put("DATA", 28800);
			body.put("ESP_SA", espSa);

			JSONObject natT = new JSONObject();
			natT.put("NUMBER", 4);
			natT.put("SUBTYPE", 1);
			natT.put("DATA", 0);
			body.put("NAT_T", natT);

			JSONObject start_end_port = new JSONObject();
			start_end_port.put("NUMBER", 5);
			start_end_port.put("SUBTYPE", 0);
			start_end_port.put("DATA", 65535);
			body.put("TS_PORT", start_end_port);

			JSONObject ts_s_addr = new JSONObject();
			ts_s_addr.put("NUMBER", 6);
			ts_s_addr.put("SUBTYPE", 0);
			ts_s_addr.put("DATA", 0);
			body.put("TS_S_ADDR", ts_s_addr);

			JSONObject ts_e_addr = new JSONObject();
			ts_e_addr.put("NUMBER", 7);
			ts_e_addr.put("SUBTYPE", 0);
			ts_e_addr.put("DATA", -1);
			body.put("TS_E_ADDR", ts_e_addr);

			jsonObject.put("BODY", body);

		} catch(JSONException e) {
			e.printStackTrace();
			return;
		}
		Log.d(TAG, "JAVA connect(" + pdg + ")");

		// A -1 reply, or -1024 when the module did not load or did not answer, resets state here.
		// Other results are left to the module event listener.
		int sRet = send(jsonObject, TYPE_CONNECT);

		Log.v(TAG, "connectPdgServer responseCode:" + sRet); 

		// On failure, ISCONNECTED false and the IDLE UI update are written only when a config
		// exists; the state reset happens in either case.
		if (sRet == -1 || sRet == Util.IWLAND_COMMUNICATION_ERROR) {
			mIwlanService.setConnectedPdgServerName(null);
			mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
			
			JSONObject config = mUtil.getConfig();
			if (config != null) {
				try {
					config.put("ISCONNECTED", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
				mUtil.setConfig(config);
				mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
			}
		}

	}

	/**
	 * Acts only from CONNECTED. The state drops to IDLE before the daemon checks, so if tbased or
	 * iwlan is not running it returns at IDLE with no module call and no UI update.
	 */
	public void disconnectPdgServer(int reason) {
		int sRet;
		JSONObject jsonObject = new JSONObject();

		if (mIwlanService.getIwlandState() != Util.IWLAND_STATUS_CONNECTED) {
			return;
		}

		mIwlanService.setConnectedPdgServerName(null);
		mIwlanService.setIwlandState(Util.IWLAND_STATUS_IDLE);

		if (mUtil.isDaemonRunning("tbased") == false) {
			Log.e(TAG, "tbased not running!");
			return;
		}
		if (mUtil.isIwlanRunning() == false) { 
			return;
		}

		try {    
			jsonObject.put(Util.IWLAND_OP_CODE, Util.IWLAND_OP_CODE_STOP);
			// Every reason other than Wi-Fi-disconnected goes to the module as a user disconnect.
			jsonObject.put(Util.IWLAND_DISCONNECT_REASON_CODE, (reason == Util.IWLAND_DISCONNECT_REASON_WIFI_DISCONNECTED) ? Util.IWLAND_DISCONNECT_REASON_WIFI_DISCONNECTED : Util.IWLAND_DISCONNECT_REASON_USER_DISCONNECT);
		} catch(JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "disconnectPdgServer(" + reason + ")");
		sRet = send(jsonObject, TYPE_DISCONNECT);
		Log.d(TAG, "disconnect responseCode:" + sRet);

		// The config is written only for these two reply codes. Here the raw reason is tested, so
		// only an exact user-disconnect reason stores false and every other reason stores true.
		if (sRet == Util.IWLAND_RESPONSE_CODE_SUCCESS || sRet == 1088) {
			JSONObject config = mUtil.getConfig();
			if (config == null) {
				mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
				return;
			} else {
				if (reason == Util.IWLAND_DISCONNECT_REASON_USER_DISCONNECT) {
					try {
						config.put("ISCONNECTED", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						config.put("ISCONNECTED", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mUtil.setConfig(config);
				
				
			}
		}
		// Runs whatever the reply was: the UI shows IDLE and the stored state ends at NOT_RUNNING.
		mIwlanService.updateUserInterface(mIwlanService.getConnectedPdgServerName(), Util.IWLAND_STATUS_IDLE);
		mIwlanService.setIwlandState(Util.IWLAND_STATUS_NOT_RUNNING);
	}

	/**
	 * Starts from the communication-error result, and every early break returns it. A reply is
	 * read as a flag followed by a code: [1, 2] gives 2, while [0] gives 0 and no second read.
	 */
	public int send(JSONObject jsonObject, int type) {
		Parcel params;
		int ret = Util.IWLAND_COMMUNICATION_ERROR;
		String sCallingPackageName;
		
		Log.e(TAG, "send()");
		sCallingPackageName = mContext.getApplicationInfo().packageName;
		
		switch (type) {
		case TYPE_CONNECT:
			params = Parcel.obtain();
			params.writeString(jsonObject.toString());

			try {
				String modulePath = "/system/lib/lib" + MODULE_NAME + ".so";

				String loadedModuleName = ModuleController.moduleLoad(modulePath, sCallingPackageName);
				Log.e(TAG, "moduleLoad:" + loadedModuleName);

				// A null or different module name breaks out before the listener is registered;
				// the finally block still recycles params.
				if (loadedModuleName == null || !loadedModuleName.equals(MODULE_NAME)) {
					break;
				}

				Log.e(TAG, "ModuleController.registerModuleEventListener");
				// The listener is registered before moduleControl so that events raised by this
				// connect request reach sModuleEventListener. It is removed again on disconnect, on
				// a terminal event, or here with the module when moduleControl gives no reply.
				ModuleController.registerModuleEventListener(MODULE_NAME, sCallingPackageName, sModuleEventListener);

				Parcel p = ModuleController.moduleControl(MODULE_NAME, TYPE_CONNECT, params);

				// No reply: removes the listener and unloads the module, so no stale listener
				// stays on the unloaded module.
				if (p == null) {
					ModuleController.unregisterModuleEventListener(MODULE_NAME, sCallingPackageName, sModuleEventListener);
					ModuleController.moduleUnload(MODULE_NAME, sCallingPackageName);
					break;
				}

				ret = p.readInt();
				if (ret != 0) {
					ret = p.readInt();
					Log.e(TAG, "TYPE_CONNECT send return:" + ret);
				}

			} finally {
				// The finally block also runs for the breaks inside the try, so params is recycled
				// on every path.
				params.recycle();
			}
			break;
		case TYPE_DISCONNECT:
			params = Parcel.obtain();
			params.writeString(jsonObject.toString());

			try {
				// Disconnect does not load the module; it relies on the one left loaded by the
				// connect.
				Parcel p = ModuleController.moduleControl(MODULE_NAME, TYPE_DISCONNECT, params);

				// A null reply breaks out of the switch through the finally block, skipping the
				// pause and the second unload below.
				if (p == null) {
					ModuleController.unregisterModuleEventListener(MODULE_NAME, sCallingPackageName, sModuleEventListener);
					ModuleController.moduleUnload(MODULE_NAME, sCallingPackageName);
					break;
				}

				ret = p.readInt();
				if (ret != 0) {
					ret = p.readInt();
					Log.e(TAG, "TYPE_DISCONNECT send return:" + ret);
				}

			} finally {
				params.recycle();
			}

			try {
				// Waits two seconds before unregistering, so events the module raises in that
				// window still reach the listener. The unload then happens whatever the reply code
				// was.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "ModuleController.unregisterModuleEventListener");
			ModuleController.unregisterModuleEventListener(MODULE_NAME, sCallingPackageName, sModuleEventListener);

			int unloadResult = ModuleController.moduleUnload(MODULE_NAME, sCallingPackageName);
			Log.e(TAG, "moduleUnload" + unloadResult);
			break;
		case TYPE_GET_STATUS:
			params = Parcel.obtain();
			params.writeString(jsonObject.toString());

			try {
				Parcel p = ModuleController.moduleControl(MODULE_NAME, TYPE_GET_STATUS, params);

				// A null reply keeps the error result. No cleanup is done because this path loaded
				// nothing.
				if (p == null) {
					break;
				}

				ret = p.readInt();
				if (ret != 0) {
					ret = p.readInt();
					Log.e(TAG, "TYPE_GET_STATUS send return:" + ret);
				}

			} finally {
				params.recycle();
			}
			break;
		}
		return ret;
	}
}
