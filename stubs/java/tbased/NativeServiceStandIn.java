/*
 * Stand-in for the device's tbased daemon: the binder service com.skt.tbase.INativeService and
 * its module iwlan_module, which the device has natively and these machines can't have. It keeps
 * what it is told in memory and answers from it. Whoever plays the device registers it (see
 * register) and starts stubs/bin/tbased so that `ps tbased` sees the daemon.
 */
package tbased;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.skt.tbase.AppEventContoller;
import com.skt.tbase.INativeService;
import com.skt.tbase.INativeServiceListener;
import com.skt.tbase.IptableRule;
import com.skt.tbase.ModuleController;
import com.skt.tbase.TbApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the INativeService binder interface entirely in memory. Module names are parsed from
 * lib<name>.so paths into installed and loaded sets, and listeners are kept in a list per module.
 * Network entries go into keyed tables: add refuses an existing key, change and delete need one,
 * and append and replace overwrite. Interface properties are kept per device. Only a loaded
 * iwlan_module answers moduleControl. A connect posts a listener event to the main looper, with
 * code 2 for a nonzero PDG address and 3 otherwise. Status reads the shared sessionUp flag, which
 * disconnect, unload and dropSession clear. die uses reflection to read each client's static
 * fields and fire its death recipient.
 */
public class NativeServiceStandIn extends INativeService.Stub {
	public static final String SERVICE_NAME = "com.skt.tbase.INativeService";
	public static final String IWLAN_MODULE = "iwlan_module";
	private static final Pattern MODULE_PATH = Pattern.compile("(?:.*/)?lib(\\w+)\\.so");

	private final Set<String> installed = new HashSet<>();
	private final Set<String> loaded = new HashSet<>();
	private final Map<String, List<INativeServiceListener>> listeners = new HashMap<>();
	private final Map<String, Map<List<Object>, List<Object>>> tables = new HashMap<>();
	private final Map<String, Map<String, Object>> interfaces = new HashMap<>();
	private boolean sessionUp;
	/** The last request that iwlan_module was sent. */
	public JSONObject lastRequest;

	/** Registers a new stand-in with the ServiceManager, as tbased does when it starts. */
	public static NativeServiceStandIn register() {
		NativeServiceStandIn service = new NativeServiceStandIn();
		ShadowServiceManager.addBinderService(SERVICE_NAME, INativeService.class, service);
		return service;
	}

	/**
	 * tbased dies: each client holding this service (TbApi, ModuleController, AppEventContoller)
	 * gets binderDied on the recipient it linked, as the binder driver would deliver it.
	 */
	public void die() throws ReflectiveOperationException {
		for (Class<?> client : new Class<?>[] { TbApi.class, ModuleController.class, AppEventContoller.class }) {
			Field service = client.getDeclaredField("sNativeService");
			Field recipient = client.getDeclaredField("sDeathRecipient");
			service.setAccessible(true);
			recipient.setAccessible(true);
			if (service.get(null) == this) {
				((DeathRecipient) recipient.get(null)).binderDied();
			}
		}
	}

	/** The network ends the PDG session: event code 0 to iwlan_module's listeners. */
	public void dropSession() {
		sessionUp = false;
		sendEvent(IWLAN_MODULE, 1, 0);
	}

	// modules

	@Override
	public String moduleLoad(String modulePath, String moduleName) {
		String name = nameOf(modulePath);
		if (name != null) {
			loaded.add(name);
		}
		return name;
	}

	/** The module's name from a path ending in lib<name>.so, or null. */
	private static String nameOf(String modulePath) {
		Matcher m = MODULE_PATH.matcher(modulePath == null ? "" : modulePath);
		return m.matches() ? m.group(1) : null;
	}

	@Override
	public int moduleIsLoad(String moduleName) {
		return loaded.contains(moduleName) ? 1 : 2;
	}

	@Override
	public int moduleUnload(String moduleName, String moduleLibName) {
		if (!loaded.remove(moduleName)) {
			return -1;
		}
		if (IWLAN_MODULE.equals(moduleName)) {
			sessionUp = false;
		}
		return 0;
	}

	@Override
	public int moduleInstall(String modulePath, int order) {
		String name = nameOf(modulePath);
		if (name == null) {
			return -1;
		}
		installed.add(name);
		return 0;
	}

	@Override
	public int moduleUninstall(String moduleName) {
		return installed.remove(moduleName) ? 0 : -1;
	}

	@Override
	public void registerModuleEventListener(String moduleName, String moduleLibName, INativeServiceListener listener) {
		listeners.computeIfAbsent(moduleName, k -> new ArrayList<>()).add(listener);
	}

	@Override
	public void unregisterModuleEventListener(String moduleName, String moduleLibName, INativeServiceListener listener) {
		List<INativeServiceListener> list = listeners.get(moduleName);
		if (list != null) {
			list.remove(listener);
		}
	}

	/** iwlan_module's commands: 1 connect (OP 96), 2 disconnect (OP 128), 3 status (OP 112). */
	@Override
	public Parcel moduleControl(String moduleName, int commandId, Parcel data) {
		if (!IWLAN_MODULE.equals(moduleName) || !loaded.contains(moduleName)) {
			return null;
		}
		data.setDataPosition(0);
		JSONObject request;
		try {
			request = new JSONObject(data.readString());
		} catch (JSONException | NullPointerException e) {
			return reply(-1);
		}
		lastRequest = request;
		switch (commandId) {
		case 1:
			int pdgAddress;
			try {
				pdgAddress = request.getJSONObject("BODY").getJSONObject("PDG_IDENTITY").getInt("IP_DATA");
			} catch (JSONException e) {
				return reply(-1);
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				sessionUp = pdgAddress != 0;
				sendEvent(IWLAN_MODULE, 1, sessionUp ? 2 : 3);
			});
			return reply(0);
		case 2:
			boolean wasUp = sessionUp;
			sessionUp = false;
			return reply(wasUp ? 0 : -1);
		case 3:
			return reply(sessionUp ? 2 : 0);
		default:
			return reply(-1);
		}
	}

	private static Parcel reply(int code) {
		Parcel p = Parcel.obtain();
		p.writeInt(1);
		p.writeInt(code);
		p.setDataPosition(0);
		return p;
	}

	/** A module event as tbased sends it: a transaction on each listener's binder. */
	private void sendEvent(String moduleName, int type, int code) {
		List<INativeServiceListener> list = listeners.get(moduleName);
		if (list == null) {
			return;
		}
		for (INativeServiceListener listener : new ArrayList<>(list)) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.skt.tbase.INativeServiceListener");
				data.writeString(moduleName);
				data.writeInt(type);
				data.writeInt(1);
				data.writeInt(code);
				listener.asBinder().transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				reply.readException();
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				data.recycle();
				reply.recycle();
			}
		}
	}

	// entries kept per kind: add refuses one already there, delete and change one not there

	private Map<List<Object>, List<Object>> table(String kind) {
		return tables.computeIfAbsent(kind, k -> new HashMap<>());
	}

	private int add(String kind, List<Object> key, Object... value) {
		if (table(kind).containsKey(key)) {
			return -1;
		}
		table(kind).put(key, Arrays.asList(value));
		return 0;
	}

	private int delete(String kind, List<Object> key) {
		return table(kind).remove(key) != null ? 0 : -1;
	}

	private int change(String kind, List<Object> key, Object... value) {
		if (!table(kind).containsKey(key)) {
			return -1;
		}
		table(kind).put(key, Arrays.asList(value));
		return 0;
	}

	private int put(String kind, List<Object> key, Object... value) {
		table(kind).put(key, Arrays.asList(value));
		return 0;
	}

	private static List<Object> key(Object... fields) {
		return Arrays.asList(fields);
	}

	private static List<Object> key(IptableRule r) {
		return key(r.getSourceAddress(), r.getSourceMask(), r.getDestinationAddress(), r.getDestinationMask(),
				r.getProtocol(), r.getInInterface(), r.getOutInterface(), r.getSourcePort(),
				r.getDestinationPort(), r.getAction());
	}

	// iptables

	@Override
	public int iptableRuleAdd(IptableRule rule) {
		return add("iptables", key(rule));
	}

	@Override
	public int iptableRuleDelete(IptableRule rule) {
		return delete("iptables", key(rule));
	}

	@Override
	public void iptableRuleDeleteAll() {
		table("iptables").clear();
	}

	@Override
	public void iptableStart() {
		System.out.println("tbased: iptableStart, " + table("iptables").size() + " rules");
	}

	@Override
	public void iptableStop() {
		System.out.println("tbased: iptableStop");
	}

	@Override
	public int iptableUidRuleAdd(int uid, String inInterface, String outInterface, int action) {
		return add("uid", key(uid, inInterface, outInterface, action));
	}

	@Override
	public int iptableUidRuleDelete(int uid, String inInterface, String outInterface, int action) {
		return delete("uid", key(uid, inInterface, outInterface, action));
	}

	@Override
	public int iptableClassifyAdd(int uid, String classId, String outInterface) {
		return add("classify", key(uid, classId, outInterface));
	}

	@Override
	public int iptableClassifyDel(int uid, String classId, String outInterface) {
		return delete("classify", key(uid, classId, outInterface));
	}

	// ifconfig: per device its address, netmask, up flag, MTU, tx queue length, hardware address

	private int set(String dev, String property, Object value) {
		interfaces.computeIfAbsent(dev, k -> new HashMap<>()).put(property, value);
		return 0;
	}

	private Object get(String dev, String property, Object unset) {
		Map<String, Object> properties = interfaces.get(dev);
		return properties == null ? unset : properties.getOrDefault(property, unset);
	}

	@Override
	public int ifcfgSetIP(String dev, String address, String netmask) {
		set(dev, "address", address);
		return set(dev, "netmask", netmask);
	}

	@Override
	public int ifcfgUp(String dev) {
		return set(dev, "up", true);
	}

	@Override
	public int ifcfgDown(String dev) {
		return set(dev, "up", false);
	}

	@Override
	public boolean ifcfgIsup(String dev) {
		return (Boolean) get(dev, "up", false);
	}

	@Override
	public int ifcfgGetMtu(String dev) {
		return (Integer) get(dev, "mtu", -1);
	}

	@Override
	public int ifcfgSetMtu(String dev, int mtu) {
		return set(dev, "mtu", mtu);
	}

	@Override
	public int ifcfgGetTxQ(String dev) {
		return (Integer) get(dev, "txq", -1);
	}

	@Override
	public int ifcfgSetTxQ(String dev, int qlen) {
		return set(dev, "txq", qlen);
	}

	@Override
	public String ifcfgGetNetmask(String dev) {
		return (String) get(dev, "netmask", null);
	}

	@Override
	public int ifcfgSetNetmask(String dev, String netmask) {
		return set(dev, "netmask", netmask);
	}

	@Override
	public String ifcfgGetHwaddr(String dev) {
		return (String) get(dev, "hwaddr", null);
	}

	@Override
	public int ifcfgSetHwaddr(String dev, String hwaddr) {
		return set(dev, "hwaddr", hwaddr);
	}

	@Override
	public int ifcfgRouteAddGW(String dst, String mask, String gw) {
		return add("gateway", key(dst, mask, gw));
	}

	@Override
	public int ifcfgRouteDelGW(String dst, String mask, String gw) {
		return delete("gateway", key(dst, mask, gw));
	}

	// ip rule, ip route (by destination and table), ip addr

	@Override
	public int ipruleAdd(String from, String to, int tos, int fwmark, String dev, int pref, int table) {
		return add("rule", key(from, to, tos, fwmark, dev, pref, table));
	}

	@Override
	public int ipruleDel(String from, String to, int tos, int fwmark, String dev, int pref, int table) {
		return delete("rule", key(from, to, tos, fwmark, dev, pref, table));
	}

	@Override
	public int ipruleFlush() {
		table("rule").clear();
		return 0;
	}

	@Override
	public int iprouteAdd(String from, String to, String via, String dev, int table) {
		return add("route", key(to, table), from, via, dev);
	}

	@Override
	public int iprouteDel(String from, String to, String via, String dev, int table) {
		return delete("route", key(to, table));
	}

	@Override
	public int iprouteChange(String from, String to, String via, String dev, int table) {
		return change("route", key(to, table), from, via, dev);
	}

	@Override
	public int iprouteAppend(String from, String to, String via, String dev, int table) {
		return put("route", key(to, table), from, via, dev);
	}

	@Override
	public int iprouteReplace(String from, String to, String via, String dev, int table) {
		return put("route", key(to, table), from, via, dev);
	}

	@Override
	public int iprouteFlushCache() {
		return 0;
	}

	@Override
	public int ipaddrAdd(String address, int prefix, String dev) {
		return add("address", key(address, prefix, dev));
	}

	@Override
	public int ipaddrDel(String address, int prefix, String dev) {
		return delete("address", key(address, prefix, dev));
	}

	// tc

	@Override
	public int tcQdiscAdd(String dev, String handle, String parentId, String qdiscType) {
		return add("qdisc", key(dev, parentId), handle, qdiscType);
	}

	@Override
	public int tcQdiscDel(String dev, String parentId) {
		return delete("qdisc", key(dev, parentId));
	}

	@Override
	public int tcClassAdd(String dev, String parentHandle, String classId, String htbRate) {
		return add("class", key(dev, parentHandle, classId), htbRate);
	}

	@Override
	public int tcClassChange(String dev, String parentHandle, String classId, String htbRate) {
		return change("class", key(dev, parentHandle, classId), htbRate);
	}

	@Override
	public int tcClassReplace(String dev, String parentHandle, String classId, String htbRate) {
		return put("class", key(dev, parentHandle, classId), htbRate);
	}

	@Override
	public int tcClassDel(String dev, String parentHandle, String classId) {
		return delete("class", key(dev, parentHandle, classId));
	}

	@Override
	public int tcFilterAdd(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) {
		return add("filter", key(dev, parent, id, classid), subnet, masklen, maxrate, burstsize);
	}

	@Override
	public int tcFilterChange(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) {
		return change("filter", key(dev, parent, id, classid), subnet, masklen, maxrate, burstsize);
	}

	@Override
	public int tcFilterReplace(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) {
		return put("filter", key(dev, parent, id, classid), subnet, masklen, maxrate, burstsize);
	}

	@Override
	public int tcFilterDel(String dev, String parent, int id, String classid) {
		return delete("filter", key(dev, parent, id, classid));
	}

	@Override
	public void appEvent(Parcel event) {
		System.out.println("tbased: appEvent, " + event.dataSize() + " bytes");
	}
}
