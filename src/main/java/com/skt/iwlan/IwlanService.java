/*
 * Keeps the I-WLAN session state (the daemon status and the PDG names being connected and
 * connected) and passes work between two helpers built on this service. onCreate makes Util and
 * its config file before creating UiInterface and IwlandInterface, which both get this service and
 * that Util. It then forwards data-connection changes to ConnectivityReceiver. Connect, disconnect
 * and status requests become messages on IwlandInterface's handler and run in that queue's order,
 * and results reach the screen through updateUserInterface. onDestroy unregisters both helpers'
 * receivers and sets the restart alarm that onCreate cancels.
 */
package com.skt.iwlan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.skt.iwlan.lte.ConnectivityReceiver;

/**
 * Holds the I-WLAN state and hands the screen's requests (UiInterface) on to the native module
 * (IwlandInterface), whose handler runs them.
 */
public class IwlanService extends Service {
	Util mUtil;
	UiInterface mUiInterface;
	IwlandInterface mIwlandInterface;

	int mIwlandState = Util.IWLAND_STATUS_NOT_RUNNING;
	String mConnectedPdgServerName;
	String mConnectingPdgServerName;

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			ConnectivityReceiver.onDataConnectionStateChanged(IwlanService.this, state, networkType);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mUtil = new Util(this);
		mUtil.makeConfigFile();
		mUiInterface = new UiInterface(this, this, mUtil);
		mIwlandInterface = new IwlandInterface(this, this, mUtil);
		// Cancels the repeating restart alarm, so once the service is back the alarm stops firing.
		mUtil.unregisterRestartAlarm();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mUiInterface.mBroadcastReceiver);
		unregisterReceiver(mIwlandInterface.mBroadcastReceiver);
		mUtil.registerRestartAlarm();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int getIwlandState() {
		return mIwlandState;
	}

	public void setIwlandState(int state) {
		mIwlandState = state;
	}

	public String getConnectedPdgServerName() {
		return mConnectedPdgServerName;
	}

	public void setConnectedPdgServerName(String name) {
		mConnectedPdgServerName = name;
	}

	public String getConnectingPdgServerName() {
		return mConnectingPdgServerName;
	}

	public void setConnectingPdgServerName(String name) {
		mConnectingPdgServerName = name;
	}

	public void connectPdgServer(String pdgServerName) {
		// The PDG name rides in obj; the connect itself runs later on the handler's thread, not
		// the caller's.
		mIwlandInterface.mHandler.sendMessage(Message.obtain(mIwlandInterface.mHandler, Util.IWLAND_OP_CODE_START, pdgServerName));
	}

	public void disconnectPdgServer(int reason) {
		// The reason goes in arg1, with 0 in arg2.
		mIwlandInterface.mHandler.sendMessage(Message.obtain(mIwlandInterface.mHandler, Util.IWLAND_OP_CODE_STOP, reason, 0));
	}

	public void updateIwlandState() {
		mIwlandInterface.mHandler.sendEmptyMessage(Util.IWLAND_OP_CODE_GET_STATUS);
	}

	public void updateUserInterface(String pdgServerName, int state) {
		mUiInterface.updateUserInterface(pdgServerName, state);
	}
}
