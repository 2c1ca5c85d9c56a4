/*
 * The start: runs the app in Robolectric (its host here), plays the device's part through Device
 * and reads the settings screen's requests and the device's events from standard input, one
 * command a line. After each command it prints the action.iwlan.connectivity replies.
 */
package tbased;

import android.os.Parcel;
import android.preference.PreferenceManager;

import com.skt.tbase.IptableRule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class IwlanConsole {
	private static final String HELP = "commands: get | save NAME ADDRESS | delete NAME | connect [NAME] | disconnect"
			+ " | wifi on|off | data STATE NETWORK_TYPE | drop | prefs | call CLASS METHOD ARG... | quit";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(IwlanConsole.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device device = new Device();
		device.startTbased();
		try {
			device.boot();
			print(device);
			System.out.println("I-WLAN service started. " + HELP);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				String[] w = line.trim().split("\\s+");
				try {
					command(device, w);
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
				print(device);
			}
		} finally {
			device.stopTbased();
		}
	}

	private static void command(Device device, String[] w) throws Exception {
		String arg1 = w.length > 1 ? w[1] : null;
		switch (w[0]) {
		case "get":
			device.request("action.IWLAN_ACTIVITY_REQUEST_GET_IWLAN_NETWORK", null, null);
			break;
		case "save":
			device.request("actoin.IWLAN_ACTIVITY_REQUEST_SAVE_IWLAN_NETWORK", arg1, w.length > 2 ? w[2] : null);
			break;
		case "delete":
			device.request("actoin.IWLAN_ACTIVITY_REQUEST_DELETE_IWLAN_NETWORK", arg1, null);
			break;
		case "connect":
			device.request("actoin.IWLAN_ACTIVITY_REQUEST_CONNECT_IWLAN_NETWORK", arg1, null);
			break;
		case "disconnect":
			device.request("actoin.IWLAN_ACTIVITY_REQUEST_DISCONNECT_IWLAN_NETWORK", null, null);
			break;
		case "wifi":
			device.wifi("on".equals(arg1), true);
			break;
		case "data":
			device.data(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "drop":
			device.tbased.dropSession();
			device.settle();
			break;
		case "prefs":
			new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(device.app).getAll())
					.forEach((k, v) -> System.out.println(k + " = " + v));
			break;
		case "call":
			System.out.println(show(call(w)));
			device.settle();
			break;
		default:
			System.out.println(HELP);
		}
	}

	/** Calls a static method of com.skt.tbase's TbApi, ModuleController or AppEventContoller. */
	private static Object call(String[] w) throws Exception {
		Class<?> c = Class.forName("com.skt.tbase." + w[1]);
		for (Method m : c.getMethods()) {
			if (!m.getName().equals(w[2])) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			Object[] values = new Object[types.length];
			int next = 3;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == IptableRule.class) {
					String[] r = Arrays.copyOfRange(w, next, next += 10);
					values[i] = new IptableRule(word(r[0]), Integer.parseInt(r[1]), word(r[2]), Integer.parseInt(r[3]),
							word(r[4]), word(r[5]), word(r[6]), word(r[7]), word(r[8]), Integer.parseInt(r[9]));
				} else if (types[i] == Parcel.class) {
					Parcel p = Parcel.obtain();
					while (next < w.length) {
						p.writeString(w[next++]);
					}
					values[i] = p;
				} else if (types[i] == int.class) {
					values[i] = Integer.parseInt(w[next++]);
				} else {
					values[i] = word(w[next++]);
				}
			}
			if (next == w.length) {
				return m.invoke(null, values);
			}
		}
		throw new NoSuchMethodException(w[1] + "." + w[2] + " with " + (w.length - 3) + " arguments");
	}

	private static String word(String w) {
		return w.equals("null") ? null : w;
	}

	private static String show(Object result) {
		if (result instanceof Parcel) {
			Parcel p = (Parcel) result;
			StringBuilder s = new StringBuilder("parcel:");
			while (p.dataAvail() >= 4) {
				s.append(' ').append(p.readInt());
			}
			return s.toString();
		}
		return String.valueOf(result);
	}

	private static void print(Device device) {
		for (Intent reply : device.replies()) {
			System.out.println("reply: state=" + reply.getIntExtra("extra.iwlan.state", -1)
					+ " (" + reply.getStringExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE") + ")"
					+ " pdg=" + reply.getStringExtra("extra.IWLAN_CHECKBOX_SUMMARY_PDG_NAME")
					+ " checked=" + reply.getBooleanExtra("extra.IWLAN_CHECKBOX_CHECKED", false)
					+ " enabled=" + reply.getBooleanExtra("extra.IWLAN_CHECKBOX_ENABLED", false)
					+ " networks=" + reply.getStringExtra("extra.IWLAN_NETWORKS"));
		}
	}
}
