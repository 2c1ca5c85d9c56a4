/*
 * Forwards firewall, interface, routing, address and traffic-control requests from any caller in
 * the process to a binder service found by name through ServiceManager. getService looks up the
 * binder on first use, wraps it as an INativeService proxy and caches it in a static field. A
 * death recipient clears that cache when the remote side dies, so the next call looks the service
 * up again. Each public wrapper follows one pattern: fetch the proxy, forward the arguments
 * unchanged, and turn a missing service or a RemoteException into a fixed failure value.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * All members are static, so every caller in the process shares one cached proxy and one death
 * recipient.
 */
public class TbApi
{
	private static final String TAG = "TbApi";
	/**
	 * Lookup key for ServiceManager; if no service is registered under this exact name, every
	 * lookup returns null and every wrapper falls back to its failure value.
	 */
	private static final String SERVICE_NAME = "com.skt.tbase.INativeService";

	/**
	 * Null means the service has not been looked up yet, the last lookup failed, or the binder
	 * died since it was cached.
	 */
	private static INativeService sNativeService = null;

	/**
	 * Returns the cached proxy when there is one; otherwise it looks the binder up, caches the
	 * proxy and registers for death notification. It returns null when the lookup or the death
	 * registration fails, and callers treat that as the failure case.
	 */
	private static INativeService getService() {
		if( sNativeService != null ) return sNativeService;
	
		// A failed lookup is not remembered, so each later call while the cache is null repeats
		// this lookup and logs again.
		IBinder b = ServiceManager.getService(SERVICE_NAME);
		if(b != null) {
			// The proxy is cached before linkToDeath so that the catch block below can undo it if
			// registration fails.
			sNativeService = INativeService.Stub.asInterface(b);
			try {
				// Flags 0 asks for no special behavior; once registered, sDeathRecipient runs if
				// the process hosting this binder dies.
				b.linkToDeath(sDeathRecipient, 0);
			} catch (RemoteException e) {
				// The service already died: nothing is cached, and the next call looks it up again.
				sNativeService = null;
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "binder == null");
		}
		return sNativeService;
	}

	/**
	 * One recipient object is reused for every binder that getService links to, so each
	 * reconnection registers the same instance.
	 */
	private static IBinder.DeathRecipient sDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Log.e(TAG, "binderDied()");
			// Only clears the cache: calls already holding the old proxy get a RemoteException and
			// return their failure value, and the next call to getService finds a fresh binder.
			sNativeService = null;
		}
	};

	/**
	 * Returns the service's result, or -256 when the service is unreachable or the call throws.
	 */
	public static int iptableRuleAdd(final IptableRule rule) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iptableRuleAdd(rule);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// These iptable rule wrappers use -256 as their failure value, while the interface, ip, tc
		// and classify wrappers use -1. Callers must check against the value used by the group
		// they call.
		return -256;
	}
	/**
	 * Same flow and -256 failure value as iptableRuleAdd, for removing a rule.
	 */
	public static int iptableRuleDelete(final IptableRule rule) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iptableRuleDelete(rule);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -256;
	}
	/**
	 * Void wrapper: if the service is missing or throws, the failure is only printed, and the
	 * caller cannot tell that nothing happened.
	 */
	public static void iptableRuleDeleteAll() {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				tbase.iptableRuleDeleteAll();
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same silent-failure behavior as iptableRuleDeleteAll.
	 */
	public static void iptableStart() {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				tbase.iptableStart();
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	public static void iptableStop() {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				tbase.iptableStop();
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The uid, both interface names and the action code are passed as given, with no checks here.
	 * It returns -256 on failure, like the other iptable rule wrappers.
	 */
	public static int iptableUidRuleAdd(int uid, String in_interface, String out_interface, int action) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iptableUidRuleAdd(uid, in_interface, out_interface, action);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -256;
	}
	/**
	 * Mirror of iptableUidRuleAdd with the same arguments and the same -256 failure value.
	 */
	public static int iptableUidRuleDelete(int uid, String in_interface, String out_interface, int action) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iptableUidRuleDelete(uid, in_interface, out_interface, action);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -256;
	}

	/**
	 *  ifconfig <dev> <address> netmask <netmask>
	 */
	public static int ifcfgSetIP(String dev, String address, String netmask) {
		// Address and netmask are passed as strings, with no parsing or checks here. -1 is
		// returned when the service is unreachable or throws.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgSetIP(dev, address, netmask);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ifconfig <dev> up
	 */
	public static int ifcfgUp(final String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgUp(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ifconfig <dev> down
	 */
	public static int ifcfgDown(final String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgDown(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Returns false on failure, which callers cannot tell apart from a device that is reported as
	 * down.
	 */
	public static boolean ifcfgIsup(String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgIsup(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns -1 on failure. Because -1 cannot be a real MTU, callers can test for it directly.
	 */
	public static int ifcfgGetMtu(String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgGetMtu(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * The new MTU is forwarded without range checks; the result comes from the service, or -1 on
	 * failure.
	 */
	public static int ifcfgSetMtu(String dev, int mtu) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgSetMtu(dev, mtu);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Returns -1 on failure, like ifcfgGetMtu; the queue length itself comes from the service.
	 */
	public static int ifcfgGetTxQ(String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgGetTxQ(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public static int ifcfgSetTxQ(String dev, int qlen) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgSetTxQ(dev, qlen);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Returns null on failure, so callers must null-check before using the netmask string.
	 */
	public static String ifcfgGetNetmask(String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgGetNetmask(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static int ifcfgSetNetmask(String dev, String netmask) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgSetNetmask(dev, netmask);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Same null-on-failure rule as ifcfgGetNetmask, for the hardware address string.
	 */
	public static String ifcfgGetHwaddr(String dev) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgGetHwaddr(dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static int ifcfgSetHwaddr(String dev, String hwaddr) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgSetHwaddr(dev, hwaddr);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Destination, mask and gateway are all strings and are forwarded as given; the result is -1
	 * on failure.
	 */
	public static int ifcfgRouteAddGW(String dst, String mask, String gw) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgRouteAddGW(dst, mask, gw);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public static int ifcfgRouteDelGW(String dst, String mask, String gw) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ifcfgRouteDelGW(dst, mask, gw);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip rule add [from,to,tos,fwmark,dev,pref,table] 
	 */
	public static int ipruleAdd(String from, String to, int tos, int fwmark, String dev, int pref, int table) {
		// All seven selectors are forwarded even when a caller does not use one. How an unused
		// value is recognized is up to the service, not this wrapper.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ipruleAdd(from, to, tos, fwmark, dev, pref, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip rule del [from,to,tos,fwmark,dev,pref,table] 
	 */
	public static int ipruleDel(String from, String to, int tos, int fwmark, String dev, int pref, int table) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ipruleDel(from, to, tos, fwmark, dev, pref, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip rule flush
	 */
	public static int ipruleFlush() {
		// Takes no arguments and returns -1 on failure.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ipruleFlush();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip route add [from,to,via,dev,table]
	 */
	public static int iprouteAdd(String from, String to, String via, String dev, int table) {
		// The five route wrappers below share this argument list and differ only in which service
		// method they call; each returns -1 on failure.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iprouteAdd(from, to, via, dev, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip route del [from,to,via,dev,table]
	 */
	public static int iprouteDel(String from, String to, String via, String dev, int table) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iprouteDel(from, to, via, dev, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip route change [from,to,via,dev,table]
	 */
	public static int iprouteChange(String from, String to, String via, String dev, int table) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iprouteChange(from, to, via, dev, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip route append [from,to,via,dev,table]
	 */
	public static int iprouteAppend(String from, String to, String via, String dev, int table) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iprouteAppend(from, to, via, dev, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip route replace [from,to,via,dev,table]
	 */
	public static int iprouteReplace(String from, String to, String via, String dev, int table) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iprouteReplace(from, to, via, dev, table);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ip route flush cache
	 */
	public static int iprouteFlushCache() {
		// Returns -1 on failure.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iprouteFlushCache();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ipaddr add 
	 */
	public static int ipaddrAdd(String address, int prefix, String dev) {
		// The address is given with an integer prefix length rather than a netmask string, unlike
		// ifcfgSetIP.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ipaddrAdd(address, prefix, dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * ipaddr del
	 */
	public static int ipaddrDel(String address, int prefix, String dev) {
		// Takes the same address, prefix and device as ipaddrAdd and returns -1 on failure.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.ipaddrDel(address, prefix, dev);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc qdisc add {handle} {parent_id} {qdisc_type}
	 */
	public static int tcQdiscAdd(String dev, String handle, String parent_id, String qdisc_type) {
		// Handle, parent and qdisc type are passed as strings in the service's own format; the
		// result is -1 on failure.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcQdiscAdd(dev, handle, parent_id, qdisc_type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc class add {parent} {class_id} {htb_rate}
	 */
	public static int tcClassAdd(String dev, String parent_handle, String class_id, String htb_rate) {
		// The rate is a string and is not parsed here. The add, change and replace class wrappers
		// share this argument list.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcClassAdd(dev, parent_handle, class_id, htb_rate);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * tc class change {parent} {class_id} {htb_rate}
	 */
	public static int tcClassChange(String dev, String parent_handle, String class_id, String htb_rate) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcClassChange(dev, parent_handle, class_id, htb_rate);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc class replace {parent} {class_id} {htb_rate}
	 */
	public static int tcClassReplace(String dev, String parent_handle, String class_id, String htb_rate) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcClassReplace(dev, parent_handle, class_id, htb_rate);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc class del {parent} {class_id}
	 */
	public static int tcClassDel(String dev, String parent_handle, String class_id) {
		// Takes no rate, unlike the other class wrappers; the result is -1 on failure.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcClassDel(dev, parent_handle, class_id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc qdisc del {parent_id}
	 */
	public static int tcQdiscDel(String dev, String parent_id) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcQdiscDel(dev, parent_id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Although named like the iptable rule wrappers, this returns -1 rather than -256 on failure.
	 */
	public static int iptableClassifyAdd(int uid, String classId, String outInterface) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iptableClassifyAdd(uid, classId, outInterface);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Takes the same uid, class id and interface as iptableClassifyAdd and returns -1 on failure.
	 */
	public static int iptableClassifyDel(int uid, String classId, String outInterface) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.iptableClassifyDel(uid, classId, outInterface);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc filter add {parent} {id} {classid} {ip address/mask} {maxrate} {burstsize}
	 */
	public static int tcFilterAdd(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) {
		// The address/mask from the comment above is passed as two arguments: subnet as a string
		// and masklen as an integer prefix length.
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcFilterAdd(dev,parent,id,classid,subnet,masklen,maxrate,burstsize);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc filter change {parent} {id} {classid} {ip address/mask} {maxrate} {burstsize}
	 */
	public static int tcFilterChange(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcFilterChange(dev,parent,id,classid,subnet,masklen,maxrate,burstsize);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * tc filter replace {parent} {id} {classid} {ip address/mask} {maxrate} {burstsize}
	 */
	public static int tcFilterReplace(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcFilterReplace(dev,parent,id,classid,subnet,masklen,maxrate,burstsize);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Identifies the filter by device, parent, id and class id alone, with no match or rate
	 * arguments; the result is -1 on failure.
	 */
	public static int tcFilterDel(String dev, String parent, int id, String classid) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				return tbase.tcFilterDel(dev,parent,id,classid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Forwards the caller's Parcel as is; failure is silent, as in the other void wrappers.
	 */
	public static void appEvent(Parcel event) {
		INativeService tbase = getService();
		if( tbase != null ) {
			try {
				// Logged only once a proxy has been obtained, so a missing service produces just
				// the lookup error from getService.
				Log.v(TAG, "appEvent[TbApi.java]");
				tbase.appEvent(event);
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
