/*
 * Static front end to the native module service. It loads, unloads, installs and uninstalls
 * modules, queries load state, sends control commands and registers event listeners. getService
 * looks up and caches the binder proxy, links a death recipient, and starts a fresh listener list
 * whenever a binder is found. When the service dies, every listener in the list gets moduleClosed,
 * then the list and proxy are dropped, and the next call looks the service up again with an empty
 * list. Calls returning int give -1 when the service is missing or throws RemoteException; those
 * returning String or Parcel give null.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.ArrayList;

public class ModuleController {

	private static final String TAG = "ModuleController";
	
	private static final String SERVICE_NAME = "com.skt.tbase.INativeService";
	
	private static INativeService sNativeService = null;
	/**
	 * Tracks listeners whose remote registration succeeded. It is null until the first successful
	 * lookup and again after the service dies.
	 */
	private static ArrayList<ModuleEventListener> listeners = null;
	
	private static IBinder.DeathRecipient sDeathRecipient = new IBinder.DeathRecipient() {
		
		@Override
		public void binderDied() {
			Log.e(TAG, "binderDied()");
			// It comes on a binder thread, so it holds the same lock as the methods that use the
			// list and the service.
			synchronized (ModuleController.class) {
				sNativeService = null;
				for(ModuleEventListener listener : listeners) {
					listener.moduleClosed();
				}
				listeners.clear();
				listeners = null;
			}
		}
	};
	
	/**
	 * 공유 라이브러리가 있는 경로와 공유 라이브러리 이름으로 모듈을 로드한다.
	 * @param modulePath 공유 라이브러리가 있는 경로.
	 * @param moduleName 공유 라이브러리 이름. ex) curl, zlog ...
	 * @return 서비스가 돌려준 결과. 서비스가 없거나 실패하면 null.
	 */
	public static String moduleLoad(String modulePath, String moduleName) {
		
		INativeService ns = getService();
		try {
			if (null == ns)
				return null;
			return ns.moduleLoad(modulePath, moduleName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns the service's reply parcel, or null on no service or a RemoteException.
	 */
	public static Parcel moduleControl(String moduleName, int commandId, Parcel data) {
		INativeService ns = getService();
		try {
			if (null == ns)
				return null;
			return ns.moduleControl(moduleName, commandId, data);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	public static int moduleIsLoad(String moduleName) {
		INativeService ns = getService();
		
		try {
			if (null == ns)
				return -1;
			return ns.moduleIsLoad(moduleName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		
		return -1;
	}
	
	public static int moduleUnload(String moduleName, String moduleLibName) {
		INativeService ns = getService();
		
		try {
			if (null == ns)
				return -1;
			return ns.moduleUnload(moduleName, moduleLibName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * The listener is added locally only after the remote call succeeds, so the list mirrors
	 * successful registrations. Those are the listeners that receive moduleClosed on death.
	 * getService takes the same class lock, which is reentrant, so calling it from here does not
	 * block.
	 */
	public static synchronized void registerModuleEventListener(String moduleName, String moduleLibName, ModuleEventListener listener) {
		INativeService ns = getService();
		if(ns != null) {
			try {
				ns.registerModuleEventListener(moduleName, moduleLibName, listener);
				listeners.add(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static synchronized void unregisterModuleEventListener(String moduleName, String moduleLibName, ModuleEventListener listener) {
		INativeService ns = getService();
		if(ns != null) {
			try {
				ns.unregisterModuleEventListener(moduleName, moduleLibName, listener);
				// Removes the first listener equal to the argument, and only after the remote
				// unregister succeeds.
				listeners.remove(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static int moduleInstall(String modulePath, int order) {
		INativeService ns = getService();
		
		try {
			if (null == ns)
				return -1;
			Log.v(TAG, "moduleInstall");
			// order is passed to the service unchanged.
			return ns.moduleInstall(modulePath, order);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public static int moduleUninstall(String moduleName) {
		INativeService ns = getService();
		try {
			if (null == ns)
				return -1;
			Log.v(TAG, "moduleUninstall");
			return ns.moduleUninstall(moduleName);
		} catch (RemoteException e) {
				e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Static synchronized, so concurrent first calls produce one proxy and one list.
	 */
	private static synchronized INativeService getService() {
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
				
				// Runs only when no proxy was cached, on first lookup or after death, and replaces
				// any earlier list.
				listeners = new ArrayList<ModuleEventListener>();
			} else {
				Log.e(TAG, "binder == null");
			}
		}
		return sNativeService;
	}
}
