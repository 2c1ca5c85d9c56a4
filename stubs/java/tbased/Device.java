/*
 * Stand-in for the device around the app, under Robolectric: tbased (its process and its binder
 * service), Wi-Fi, mobile data, the boot, the system's starting of services, and the settings
 * screen, which talks to IwlanService only by broadcasts. The start (IwlanConsole) and the tests
 * play the device through it.
 */
package tbased;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.skt.iwlan.IwlanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Device {
	public static final String WIFI_MAC = "02:1a:11:f0:33:7c";
	public static final String WIFI_ADDRESS = "127.0.0.5";
	/** Held by the settings screen; IwlanService takes requests only from its holders. */
	public static final String REQUEST_PERMISSION = "com.skt.iwlan.permission.IWLAN_REQUEST";

	public final Application app = RuntimeEnvironment.getApplication();
	public NativeServiceStandIn tbased;
	public ServiceController<IwlanService> service;
	private Process tbasedProcess;
	private final List<Intent> replies = new ArrayList<>();

	public Device() {
		shadowOf(app).grantPermissions(REQUEST_PERMISSION);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(new Intent(intent));
			}
		}, new IntentFilter("action.iwlan.connectivity"));
	}

	/** tbased starts: its binder service is registered and its process runs. */
	public void startTbased() throws Exception {
		tbased = NativeServiceStandIn.register();
		tbasedProcess = new ProcessBuilder("tbased").start();
	}

	/** tbased stops: its process ends and its clients are told that the service died. */
	public void stopTbased() throws Exception {
		if (tbasedProcess != null) {
			tbasedProcess.destroy();
			tbasedProcess.waitFor();
			tbasedProcess = null;
		}
		if (tbased != null) {
			tbased.die();
		}
	}

	/** The device boots with Wi-Fi up. */
	public void boot() {
		wifi(true, false);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	/** Wi-Fi comes up or is lost; with broadcast, NETWORK_STATE_CHANGED tells the apps. */
	public void wifi(boolean on, boolean broadcast) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadowInfo = shadowOf(info);
		shadowInfo.setMacAddress(WIFI_MAC);
		NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		try {
			shadowInfo.setInetAddress(on ? InetAddress.getByName(WIFI_ADDRESS) : null);
		} catch (java.net.UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
		if (on) {
			shadowOf(cm).setActiveNetworkInfo(networkInfo);
		}
		if (broadcast) {
			send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
		}
	}

	/** The phone's data connection changes, told to the listeners of the telephony service. */
	public void data(int state, int networkType) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).getListener().onDataConnectionStateChanged(state, networkType);
		settle();
	}

	/** The settings screen's request, with the PDG name and address extras when not null. */
	public void request(String action, String name, String address) {
		Intent intent = new Intent(action);
		if (name != null) {
			intent.putExtra("extra.IWLAN_PDG_NAME", name);
		}
		if (address != null) {
			intent.putExtra("extra.IWLAN_PDG_ADDRESS", address);
		}
		send(intent);
	}

	public void send(Intent intent) {
		app.sendBroadcast(intent);
		settle();
	}

	/** Runs what the main looper holds and starts the services that were asked for, as the system does. */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(IwlanService.class, start).create();
			}
			service.withIntent(start).startCommand(0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The action.iwlan.connectivity replies received since the last call. */
	public List<Intent> replies() {
		List<Intent> list = new ArrayList<>(replies);
		replies.clear();
		return list;
	}
}
