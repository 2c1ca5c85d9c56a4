/*
 * Sends app-event parcels to the native service that ServiceManager lists under SERVICE_NAME, and
 * caches the binder proxy in a static field. getService looks the service up on first use and
 * links a death recipient, which clears the cache so the next call looks it up again. An absent
 * service and any exception thrown by the call are silently dropped.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class AppEventContoller {

	private static final String TAG = "AppEventContoller";
	
	private static final String SERVICE_NAME = "com.skt.tbase.INativeService";
	
	private static INativeService sNativeService = null;
	
	private static IBinder.DeathRecipient sDeathRecipient = new IBinder.DeathRecipient() {
		
		@Override
		public void binderDied() {
			Log.e(TAG, "binderDied()");
			sNativeService = null;
		}
	};

	/**
	 * Returns without effect when no service is found. The parcel is passed straight through and
	 * is not recycled here.
	 */
	public static void appEvent(Parcel data) {
		INativeService ns = getService();
		if(ns != null) {
			try {
				ns.appEvent(data);
			} catch (Exception e) {
				// 예외는 무시한다.
			}
		}
	}
	
	private static INativeService getService() {
		if(sNativeService == null) {
			// 바인더를 얻는다.
			IBinder binder = ServiceManager.getService(SERVICE_NAME);
			if(binder != null) {
				sNativeService = INativeService.Stub.asInterface(binder);
				try {
					binder.linkToDeath(sDeathRecipient, 0);
				}catch(RemoteException e) {
					// The service already died: nothing is cached, and the next call looks it up again.
					sNativeService = null;
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "binder == null");
			}
		}
		return sNativeService;
	}
}
