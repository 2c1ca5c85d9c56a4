/*
 * Bridges the IWLAN service and a settings screen through broadcasts. A receiver registered in the
 * constructor turns incoming request actions into edits of the stored server configuration, or
 * into connect, disconnect and state-refresh calls on IwlanService. Outgoing state is built up in
 * one shared Intent. Each update method writes its checkbox, state and server-name extras into it,
 * and the list methods attach the configuration JSON, so a broadcast carries every extra written
 * before it unless overwritten. The configuration holds a "LIST" array of server names plus one
 * object per name, keyed by that name.
 */
package com.skt.iwlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiInterface {
	Context mContext;
	IwlanService mIwlanService;
	/**
	 * Single reusable broadcast intent; extras accumulate across calls, so any key an update does
	 * not rewrite keeps its last value.
	 */
	Intent mIntent;
	IntentFilter mIntentFilter;

	/**
	 * Leaves every field null and registers no receiver.
	 */
	public UiInterface() {
	}

	public UiInterface(Context context, IwlanService service, Util util) {
		mContext = context;
		mIwlanService = service;
		mUtil = util;

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("action.IWLAN_ACTIVITY_REQUEST_GET_IWLAN_NETWORK");
		mIntentFilter.addAction("actoin.IWLAN_ACTIVITY_REQUEST_SAVE_IWLAN_NETWORK");
		mIntentFilter.addAction("actoin.IWLAN_ACTIVITY_REQUEST_DELETE_IWLAN_NETWORK");
		mIntentFilter.addAction("actoin.IWLAN_ACTIVITY_REQUEST_CONNECT_IWLAN_NETWORK");
		mIntentFilter.addAction("actoin.IWLAN_ACTIVITY_REQUEST_DISCONNECT_IWLAN_NETWORK");

		// Only senders holding this signature permission (the settings screen) reach the receiver.
		mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, "com.skt.iwlan.permission.IWLAN_REQUEST", null);

		mIntent = new Intent("action.iwlan.connectivity");
	}

	/**
	 * Appends a server to the stored configuration, then broadcasts the refreshed list. A name
	 * already in LIST returns at once with nothing saved or sent, and a JSONException such as a
	 * missing LIST also returns before saving. Example: LIST ["a"] plus "b" with address x gives
	 * LIST ["a","b"] and a key "b" holding pdg_name "b" and pdg_ipaddr x.
	 */
	public void addPdgServer(String pdgServerName, String pdgServerIpAddress) {
		JSONObject jsonObject = mUtil.getConfig();
		if (jsonObject != null) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("LIST");

				for (int i = 0; i < jsonArray.length(); i++) {
					if (jsonArray.getString(i).equals(pdgServerName)) {

						return;
					}
				}

				jsonArray.put(pdgServerName);

				JSONObject jsonObjectPdgServer = new JSONObject();
				jsonObjectPdgServer.put("pdg_name", pdgServerName);
				jsonObjectPdgServer.put("pdg_ipaddr", pdgServerIpAddress);

				jsonObject.put(pdgServerName, jsonObjectPdgServer);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// Saved before updatePdgServerList because that method rereads the configuration to
			// build the list extra.
			mUtil.setConfig(jsonObject);
			updatePdgServerList();
			mContext.sendBroadcast(mIntent);
		}
	}

	/**
	 * Removes the server's own object and rebuilds LIST without every occurrence of the name. A
	 * name not present leaves LIST unchanged, but the result is still saved and broadcast.
	 */
	public void deletePdgServer(String pdgServerName) {
		JSONObject jsonObject = mUtil.getConfig();
		if (jsonObject != null) {
			try {
				jsonObject.remove(pdgServerName);
				JSONArray jsonArray = jsonObject.getJSONArray("LIST");
				JSONArray newJsonArray = new JSONArray();

				for (int i = 0; i < jsonArray.length(); i++) {
					if (!jsonArray.getString(i).equals(pdgServerName)) {
						newJsonArray.put(jsonArray.getString(i));
					}
				}

				jsonObject.put("LIST", newJsonArray);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// Same order as in addPdgServer: the list extra is read back from the saved
			// configuration.
			mUtil.setConfig(jsonObject);
			updatePdgServerList();
			mContext.sendBroadcast(mIntent);
		}
	}

	/**
	 * Maps a daemon state to the matching update. Any state other than connected or connecting is
	 * shown as disconnected, using the selected server rather than the given name.
	 * updateConnecting broadcasts on its own, so the connecting path sends the intent there and
	 * again here.
	 */
	public void updateUserInterface(String connectedPdgServerName, int state) {
		if (state == Util.IWLAND_STATUS_CONNECTED) {
			updateConnected(connectedPdgServerName);
			updatePdgServerList(connectedPdgServerName);
		} else if (state == Util.IWLAND_STATUS_CONNECTING) {
			updateConnecting(connectedPdgServerName);
		} else {
			updateDisconnected(mUtil.getSelectedPdgServerName());
			updatePdgServerList();
		}

		mContext.sendBroadcast(mIntent);
		Log.d("iwlan", "JAVA updateUserInterface sendBroadcast");
	}

	public void updatePdgServerList() {
		JSONObject jsonObject = mUtil.getConfig();
		if (jsonObject != null) {
			mIntent.putExtra("extra.IWLAN_NETWORKS", jsonObject.toString());
		}
	}

	/**
	 * Puts the configuration into the intent with LIST reordered so the given name comes first;
	 * the reordering lives only in the extra and is never saved. Example: LIST ["a","b","c"] with
	 * "b" gives ["b","a","c"]. With null nothing is prepended and all names keep their order. A
	 * name absent from LIST is still placed at the front. On a JSONException the unmodified
	 * configuration is attached.
	 */
	public void updatePdgServerList(String connectedPdgServerName) {
		JSONObject jsonObject = mUtil.getConfig();
		if (jsonObject != null) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("LIST");
				JSONArray newJsonArray = new JSONArray();

				// Move the given server to the front of the list
				if (connectedPdgServerName != null) {
					newJsonArray.put(connectedPdgServerName);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					if (!jsonArray.get(i).equals(connectedPdgServerName)) {
						newJsonArray.put(jsonArray.get(i));
					}
				}
				jsonObject.put("LIST", newJsonArray);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			mIntent.putExtra("extra.IWLAN_NETWORKS", jsonObject.toString());
		}
	}

	/**
	 * A null name falls back to the selected server for the summary, while the PDG name extra
	 * comes from the service's connecting name. Unchecks and disables the checkbox, attaches the
	 * reordered list and broadcasts immediately.
	 */
	public void updateConnecting(String pdgServerName) {
		String connectedPdgServerName = pdgServerName;
		if (connectedPdgServerName == null) {
			connectedPdgServerName = mUtil.getSelectedPdgServerName();
		}

		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_PDG_NAME", connectedPdgServerName);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE",
				mContext.getString(R.string.iwland_state_connecting));
		mIntent.putExtra("extra.IWLAN_CHECKBOX_CHECKED", false);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_ENABLED", false);
		mIntent.putExtra(Util.EXTRA_IWLAN_STATE, Util.IWLAND_STATUS_CONNECTING);
		mIntent.putExtra("extra.IWLAN_PDG_NAME", mIwlanService.getConnectingPdgServerName());

		updatePdgServerList(connectedPdgServerName);

		mContext.sendBroadcast(mIntent);
	}

	/**
	 * Same fallback as updateConnecting, but it only fills extras, leaving the list and the
	 * broadcast to the caller, as updateUserInterface does.
	 */
	public void updateConnected(String pdgServerName) {
		String connectedPdgServerName = pdgServerName;
		if (connectedPdgServerName == null) {
			connectedPdgServerName = mUtil.getSelectedPdgServerName();
		}

		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_PDG_NAME", connectedPdgServerName);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE",
				mContext.getString(R.string.iwland_state_connected));
		mIntent.putExtra("extra.IWLAN_CHECKBOX_CHECKED", true);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_ENABLED", true);
		mIntent.putExtra(Util.EXTRA_IWLAN_STATE, Util.IWLAND_STATUS_CONNECTED);
		mIntent.putExtra("extra.IWLAN_PDG_NAME", mIwlanService.getConnectedPdgServerName());
	}

	/**
	 * Checkbox stays checked but disabled. Unlike the connected and connecting updates, the PDG
	 * name extra is the resolved name itself. Broadcasts immediately.
	 */
	public void updateDisconnecting(String pdgServerName) {
		String connectedPdgServerName = pdgServerName;
		if (connectedPdgServerName == null) {
			connectedPdgServerName = mUtil.getSelectedPdgServerName();
		}

		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_PDG_NAME", connectedPdgServerName);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE",
				mContext.getString(R.string.iwland_state_disconnecting));
		mIntent.putExtra("extra.IWLAN_CHECKBOX_CHECKED", true);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_ENABLED", false);
		mIntent.putExtra(Util.EXTRA_IWLAN_STATE, Util.IWLAND_STATUS_DISCONNECTING);
		mIntent.putExtra("extra.IWLAN_PDG_NAME", connectedPdgServerName);

		updatePdgServerList(connectedPdgServerName);

		mContext.sendBroadcast(mIntent);
	}

	/**
	 * Fills extras only, without attaching the list or broadcasting.
	 */
	public void updateDisconnected(String pdgServerName) {
		String connectedPdgServerName = pdgServerName;
		if (connectedPdgServerName == null) {
			connectedPdgServerName = mUtil.getSelectedPdgServerName();
		}

		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_PDG_NAME", connectedPdgServerName);
		mIntent.putExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE",
				mContext.getString(R.string.iwland_state_disconnected));
		mIntent.putExtra("extra.IWLAN_CHECKBOX_CHECKED", false);
		// The checkbox is enabled, letting the user start a connection, only while Wi-Fi is
		// connected.
		if (mUtil.isWifiConnected())
			mIntent.putExtra("extra.IWLAN_CHECKBOX_ENABLED", true);
		else
			mIntent.putExtra("extra.IWLAN_CHECKBOX_ENABLED", false);
		mIntent.putExtra(Util.EXTRA_IWLAN_STATE, Util.IWLAND_STATUS_IDLE);
		mIntent.putExtra("extra.IWLAN_PDG_NAME", connectedPdgServerName);
	}

	Util mUtil;

	/**
	 * Dispatches each permitted request action to its handler. Because no handler was passed at
	 * registration, onReceive runs on the main thread.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.e("iwlan", action);

			if (action.equals("action.IWLAN_ACTIVITY_REQUEST_GET_IWLAN_NETWORK")) {
				mIwlanService.updateIwlandState();
			} else if (action.equals("actoin.IWLAN_ACTIVITY_REQUEST_SAVE_IWLAN_NETWORK")) {
				String pdgServerName = intent.getStringExtra("extra.IWLAN_PDG_NAME");
				String pdgServerIpAddress = intent.getStringExtra("extra.IWLAN_PDG_ADDRESS");

				addPdgServer(pdgServerName, pdgServerIpAddress);
			} else if (action.equals("actoin.IWLAN_ACTIVITY_REQUEST_DELETE_IWLAN_NETWORK")) {
				String pdgServerName = intent.getStringExtra("extra.IWLAN_PDG_NAME");
				deletePdgServer(pdgServerName);
			} else if (action.equals("actoin.IWLAN_ACTIVITY_REQUEST_CONNECT_IWLAN_NETWORK")) {
				// Without the extra, null reaches connectPdgServer and the service's connecting
				// name is not changed.
				String pdgServerName = null;
				if (intent.hasExtra("extra.IWLAN_PDG_NAME")) {
					pdgServerName = intent.getStringExtra("extra.IWLAN_PDG_NAME");
					mIwlanService.setConnectingPdgServerName(pdgServerName);
				}
				mIwlanService.connectPdgServer(pdgServerName);
			} else if (action.equals("actoin.IWLAN_ACTIVITY_REQUEST_DISCONNECT_IWLAN_NETWORK")) {
				// Always tagged as a user disconnect, whatever extras the request carries.
				mIwlanService.disconnectPdgServer(Util.IWLAND_DISCONNECT_REASON_USER_DISCONNECT);
			}
		}
	};
}
