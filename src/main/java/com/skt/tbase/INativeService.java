/*
 * Declares the client side of a binder protocol for network and module control: iptables rules,
 * interface settings, ip rules, routes and addresses, tc qdiscs, classes and filters, and module
 * load, control and event listeners. Each Proxy method gets a request parcel from obtain(), which
 * writes the interface token first, then writes its own arguments and hands the parcel to call,
 * callInt, callString or callParcel. All four free the request, and the three typed helpers also
 * free the reply after reading from it. Transaction codes are fixed offsets from
 * FIRST_CALL_TRANSACTION, so the order of those constants and the order in which each method
 * writes its arguments must match what the receiving side reads.
 */
package com.skt.tbase;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of tbased's service, registered with ServiceManager under DESCRIPTOR. The
 * daemon implements it natively, so Stub only hands out the local object or a Proxy that
 * marshals each call, arguments in order, with its own transaction code.
 */
public interface INativeService extends android.os.IInterface {
	/**
	 * Abstract because it implements none of the interface methods itself; the constructor's
	 * attachInterface makes queryLocalInterface on this binder return the object itself, which is
	 * the case asInterface looks for.
	 */
	public static abstract class Stub extends android.os.Binder implements com.skt.tbase.INativeService {
		/**
		 * Written as the first item of every request by obtain() and used as the key for the
		 * local-interface lookup, so it must equal the token the receiving side checks.
		 */
		private static final java.lang.String DESCRIPTOR = "com.skt.tbase.INativeService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, and the same object cast back when the binder lives in
		 * this process under DESCRIPTOR. Otherwise it returns a new Proxy that forwards each call
		 * across processes; a binder fetched from ServiceManager for the daemon takes this last
		 * branch.
		 */
		public static com.skt.tbase.INativeService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof test keeps a local object registered under the same descriptor but of
			// another type from being cast.
			if (iin != null && iin instanceof com.skt.tbase.INativeService) {
				return (com.skt.tbase.INativeService) iin;
			}
			return new com.skt.tbase.INativeService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// A local Stub is its own binder.
			return this;
		}

		/**
		 * Holds only the remote binder and keeps no per-call state, so each method builds, sends
		 * and frees its own parcels and concurrent calls do not share buffers.
		 */
		private static class Proxy implements com.skt.tbase.INativeService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the wrapped remote binder rather than the proxy, so handing this object
				// on passes the same remote reference.
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			private Parcel obtain() {
				// The caller must give this parcel to one of the call helpers, which take over
				// freeing it from then on.
				Parcel _data = Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}

			/** Sends _data, recycles it and hands back the reply positioned after the exception header. */
			private Parcel call(int code, Parcel _data) throws RemoteException {
				// The reply is obtained before the transaction so the catch below can free it on a
				// failed call.
				Parcel _reply = Parcel.obtain();
				try {
					// Flags 0 make this a two-way call: the thread blocks until the other side has
					// written its reply.
					mRemote.transact(code, _data, _reply, 0);
					// Reads the status header and rethrows any exception the remote wrote, so a
					// reply that gets past here starts at the payload.
					_reply.readException();
				} catch (RemoteException | RuntimeException e) {
					// The caller never receives the reply on failure, so it is freed here before
					// the exception goes up; on success ownership passes to the caller.
					_reply.recycle();
					throw e;
				} finally {
					// The request is freed on every path, including failure, so no caller may
					// touch _data after handing it over.
					_data.recycle();
				}
				return _reply;
			}

			private int callInt(int code, Parcel _data) throws RemoteException {
				Parcel _reply = call(code, _data);
				try {
					// Reads one int payload; the finally frees the reply even when the read
					// throws.
					return _reply.readInt();
				} finally {
					_reply.recycle();
				}
			}

			private String callString(int code, Parcel _data) throws RemoteException {
				Parcel _reply = call(code, _data);
				try {
					// Same as callInt for a single string; a null string written by the remote
					// comes back as null.
					return _reply.readString();
				} finally {
					_reply.recycle();
				}
			}

			/** The rest of the reply, copied into a new parcel read from position 0. */
			private Parcel callParcel(int code, Parcel _data) throws RemoteException {
				Parcel _reply = call(code, _data);
				try {
					Parcel result = Parcel.obtain();
					// Copies from the current position, just past the status header, for dataAvail
					// bytes; for example, at position 4 in a 16-byte reply, 12 payload bytes are
					// copied.
					result.appendFrom(_reply, _reply.dataPosition(), _reply.dataAvail());
					// Rewinds to 0 so reads on the copy start at its first byte.
					result.setDataPosition(0);
					return result;
				} finally {
					// Only the original reply is freed; the returned copy belongs to the caller,
					// who must recycle it.
					_reply.recycle();
				}
			}

			@Override
			public int iptableRuleAdd(IptableRule rule) throws RemoteException {
				Parcel _data = obtain();
				// The 1 is the presence marker for a non-null parcelable that the reader checks
				// before the fields; rule itself must be non-null, since writeToParcel is called
				// on it directly.
				_data.writeInt(1);
				rule.writeToParcel(_data, 0);
				return callInt(TRANSACTION_iptableRuleAdd, _data);
			}

			@Override
			public int iptableRuleDelete(IptableRule rule) throws RemoteException {
				Parcel _data = obtain();
				// Same layout as iptableRuleAdd; only the transaction code tells add from delete.
				_data.writeInt(1);
				rule.writeToParcel(_data, 0);
				return callInt(TRANSACTION_iptableRuleDelete, _data);
			}

			@Override
			public void iptableRuleDeleteAll() throws RemoteException {
				// No arguments and no reply payload: the reply is freed at once, but a remote
				// exception still propagates out of call.
				call(TRANSACTION_iptableRuleDeleteAll, obtain()).recycle();
			}

			@Override
			public void iptableStart() throws RemoteException {
				// Same token-only form as iptableRuleDeleteAll and iptableStop; only the code
				// differs.
				call(TRANSACTION_iptableStart, obtain()).recycle();
			}

			@Override
			public void iptableStop() throws RemoteException {
				call(TRANSACTION_iptableStop, obtain()).recycle();
			}

			@Override
			public int iptableUidRuleAdd(int uid, String in_interface, String out_interface, int action) throws RemoteException {
				Parcel _data = obtain();
				// Wire order is uid, input interface, output interface, action; swapping two
				// writes would shift every field the other side reads after them.
				_data.writeInt(uid);
				_data.writeString(in_interface);
				_data.writeString(out_interface);
				_data.writeInt(action);
				return callInt(TRANSACTION_iptableUidRuleAdd, _data);
			}

			@Override
			public int iptableUidRuleDelete(int uid, String in_interface, String out_interface, int action) throws RemoteException {
				// Mirrors iptableUidRuleAdd field for field.
				Parcel _data = obtain();
				_data.writeInt(uid);
				_data.writeString(in_interface);
				_data.writeString(out_interface);
				_data.writeInt(action);
				return callInt(TRANSACTION_iptableUidRuleDelete, _data);
			}

			@Override
			public int ifcfgSetIP(String dev, String address, String netmask) throws RemoteException {
				Parcel _data = obtain();
				// Address and netmask go out as text; nothing on this side parses them.
				_data.writeString(dev);
				_data.writeString(address);
				_data.writeString(netmask);
				// The int result is returned unchanged; its meaning is set by the receiving side.
				return callInt(TRANSACTION_ifcfgSetIP, _data);
			}

			@Override
			public int ifcfgUp(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				return callInt(TRANSACTION_ifcfgUp, _data);
			}

			@Override
			public int ifcfgDown(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				return callInt(TRANSACTION_ifcfgDown, _data);
			}

			@Override
			public boolean ifcfgIsup(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				// The remote answers with an int, and any nonzero value counts as up: 1 and -1
				// both give true, only 0 gives false.
				return callInt(TRANSACTION_ifcfgIsup, _data) != 0;
			}

			@Override
			public int ifcfgGetMtu(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				return callInt(TRANSACTION_ifcfgGetMtu, _data);
			}

			@Override
			public int ifcfgSetMtu(String dev, int mtu) throws RemoteException {
				Parcel _data = obtain();
				// The device name comes first, then the MTU as an int.
				_data.writeString(dev);
				_data.writeInt(mtu);
				return callInt(TRANSACTION_ifcfgSetMtu, _data);
			}

			@Override
			public int ifcfgGetTxQ(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				return callInt(TRANSACTION_ifcfgGetTxQ, _data);
			}

			@Override
			public int ifcfgSetTxQ(String dev, int qlen) throws RemoteException {
				Parcel _data = obtain();
				// Same layout as ifcfgSetMtu, with the queue length in place of the MTU.
				_data.writeString(dev);
				_data.writeInt(qlen);
				return callInt(TRANSACTION_ifcfgSetTxQ, _data);
			}

			@Override
			public String ifcfgGetNetmask(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				// Returns the netmask as the remote formats it, or null if the remote writes a
				// null string.
				return callString(TRANSACTION_ifcfgGetNetmask, _data);
			}

			@Override
			public int ifcfgSetNetmask(String dev, String netmask) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				_data.writeString(netmask);
				return callInt(TRANSACTION_ifcfgSetNetmask, _data);
			}

			@Override
			public String ifcfgGetHwaddr(String dev) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				// Same string reply path as ifcfgGetNetmask.
				return callString(TRANSACTION_ifcfgGetHwaddr, _data);
			}

			@Override
			public int ifcfgSetHwaddr(String dev, String hwaddr) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				_data.writeString(hwaddr);
				return callInt(TRANSACTION_ifcfgSetHwaddr, _data);
			}

			@Override
			public int ifcfgRouteAddGW(String dst, String mask, String gw) throws RemoteException {
				Parcel _data = obtain();
				// Destination, mask and gateway travel as the caller's text, in that order.
				_data.writeString(dst);
				_data.writeString(mask);
				_data.writeString(gw);
				return callInt(TRANSACTION_ifcfgRouteAddGW, _data);
			}

			@Override
			public int ifcfgRouteDelGW(String dst, String mask, String gw) throws RemoteException {
				// Same layout as ifcfgRouteAddGW, told apart only by the code.
				Parcel _data = obtain();
				_data.writeString(dst);
				_data.writeString(mask);
				_data.writeString(gw);
				return callInt(TRANSACTION_ifcfgRouteDelGW, _data);
			}

			@Override
			public int ipruleAdd(String from, String to, int tos, int fwmark, String dev, int pref, int table) throws RemoteException {
				Parcel _data = obtain();
				// Seven fields with strings and ints interleaved exactly as in the parameter list:
				// from, to, tos, fwmark, dev, pref, table.
				_data.writeString(from);
				_data.writeString(to);
				_data.writeInt(tos);
				_data.writeInt(fwmark);
				_data.writeString(dev);
				_data.writeInt(pref);
				_data.writeInt(table);
				return callInt(TRANSACTION_ipruleAdd, _data);
			}

			@Override
			public int ipruleDel(String from, String to, int tos, int fwmark, String dev, int pref, int table) throws RemoteException {
				Parcel _data = obtain();
				// Same seven fields and order as ipruleAdd.
				_data.writeString(from);
				_data.writeString(to);
				_data.writeInt(tos);
				_data.writeInt(fwmark);
				_data.writeString(dev);
				_data.writeInt(pref);
				_data.writeInt(table);
				return callInt(TRANSACTION_ipruleDel, _data);
			}

			@Override
			public int ipruleFlush() throws RemoteException {
				// Only the interface token is sent; the int reply is the single result.
				Parcel _data = obtain();
				return callInt(TRANSACTION_ipruleFlush, _data);
			}

			@Override
			public int iprouteAdd(String from, String to, String via, String dev, int table) throws RemoteException {
				Parcel _data = obtain();
				// The five iproute calls share this layout (from, to, via, dev, table) and differ
				// only by code, FIRST_CALL_TRANSACTION plus 24 through 28.
				_data.writeString(from);
				_data.writeString(to);
				_data.writeString(via);
				_data.writeString(dev);
				_data.writeInt(table);
				return callInt(TRANSACTION_iprouteAdd, _data);
			}

			@Override
			public int iprouteDel(String from, String to, String via, String dev, int table) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(from);
				_data.writeString(to);
				_data.writeString(via);
				_data.writeString(dev);
				_data.writeInt(table);
				return callInt(TRANSACTION_iprouteDel, _data);
			}

			@Override
			public int iprouteChange(String from, String to, String via, String dev, int table) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(from);
				_data.writeString(to);
				_data.writeString(via);
				_data.writeString(dev);
				_data.writeInt(table);
				return callInt(TRANSACTION_iprouteChange, _data);
			}

			@Override
			public int iprouteAppend(String from, String to, String via, String dev, int table) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(from);
				_data.writeString(to);
				_data.writeString(via);
				_data.writeString(dev);
				_data.writeInt(table);
				return callInt(TRANSACTION_iprouteAppend, _data);
			}

			@Override
			public int iprouteReplace(String from, String to, String via, String dev, int table) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(from);
				_data.writeString(to);
				_data.writeString(via);
				_data.writeString(dev);
				_data.writeInt(table);
				return callInt(TRANSACTION_iprouteReplace, _data);
			}

			@Override
			public int iprouteFlushCache() throws RemoteException {
				// Token only, like ipruleFlush.
				Parcel _data = obtain();
				return callInt(TRANSACTION_iprouteFlushCache, _data);
			}

			@Override
			public int ipaddrAdd(String address, int prefix, String dev) throws RemoteException {
				Parcel _data = obtain();
				// The prefix is sent as an int length, unlike ifcfgSetIP, which sends the netmask
				// as text.
				_data.writeString(address);
				_data.writeInt(prefix);
				_data.writeString(dev);
				return callInt(TRANSACTION_ipaddrAdd, _data);
			}

			@Override
			public int ipaddrDel(String address, int prefix, String dev) throws RemoteException {
				Parcel _data = obtain();
				// Same layout as ipaddrAdd.
				_data.writeString(address);
				_data.writeInt(prefix);
				_data.writeString(dev);
				return callInt(TRANSACTION_ipaddrDel, _data);
			}

			@Override
			public int tcQdiscAdd(String dev, String handle, String parent_id, String qdisc_type) throws RemoteException {
				Parcel _data = obtain();
				// Handles, parent ids and the qdisc type all go out as strings in the caller's
				// format.
				_data.writeString(dev);
				_data.writeString(handle);
				_data.writeString(parent_id);
				_data.writeString(qdisc_type);
				return callInt(TRANSACTION_tcQdiscAdd, _data);
			}

			@Override
			public int tcClassAdd(String dev, String parent_handle, String class_id, String htb_rate) throws RemoteException {
				Parcel _data = obtain();
				// tcClassAdd, tcClassChange and tcClassReplace share this four-string layout;
				// tcClassDel sends the first three only.
				_data.writeString(dev);
				_data.writeString(parent_handle);
				_data.writeString(class_id);
				_data.writeString(htb_rate);
				return callInt(TRANSACTION_tcClassAdd, _data);
			}

			@Override
			public int tcClassChange(String dev, String parent_handle, String class_id, String htb_rate) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				_data.writeString(parent_handle);
				_data.writeString(class_id);
				_data.writeString(htb_rate);
				return callInt(TRANSACTION_tcClassChange, _data);
			}

			@Override
			public int tcClassReplace(String dev, String parent_handle, String class_id, String htb_rate) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(dev);
				_data.writeString(parent_handle);
				_data.writeString(class_id);
				_data.writeString(htb_rate);
				return callInt(TRANSACTION_tcClassReplace, _data);
			}

			@Override
			public int tcClassDel(String dev, String parent_handle, String class_id) throws RemoteException {
				Parcel _data = obtain();
				// The rate is left out, so the other side reads three strings here.
				_data.writeString(dev);
				_data.writeString(parent_handle);
				_data.writeString(class_id);
				return callInt(TRANSACTION_tcClassDel, _data);
			}

			@Override
			public int tcQdiscDel(String dev, String parent_id) throws RemoteException {
				Parcel _data = obtain();
				// Device, then parent id; no handle or type is sent for a delete.
				_data.writeString(dev);
				_data.writeString(parent_id);
				return callInt(TRANSACTION_tcQdiscDel, _data);
			}

			@Override
			public int iptableClassifyAdd(int uid, String classId, String outInterface) throws RemoteException {
				Parcel _data = obtain();
				// The uid goes first as an int, then class id and output interface as strings.
				_data.writeInt(uid);
				_data.writeString(classId);
				_data.writeString(outInterface);
				return callInt(TRANSACTION_iptableClassifyAdd, _data);
			}

			@Override
			public int iptableClassifyDel(int uid, String classId, String outInterface) throws RemoteException {
				Parcel _data = obtain();
				// Mirrors iptableClassifyAdd.
				_data.writeInt(uid);
				_data.writeString(classId);
				_data.writeString(outInterface);
				return callInt(TRANSACTION_iptableClassifyDel, _data);
			}

			@Override
			public int tcFilterAdd(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) throws RemoteException {
				Parcel _data = obtain();
				// Eight fields; id and masklen are the only ints, at the third and sixth places,
				// so adding a field anywhere shifts every later read.
				_data.writeString(dev);
				_data.writeString(parent);
				_data.writeInt(id);
				_data.writeString(classid);
				_data.writeString(subnet);
				_data.writeInt(masklen);
				_data.writeString(maxrate);
				_data.writeString(burstsize);
				return callInt(TRANSACTION_tcFilterAdd, _data);
			}

			@Override
			public int tcFilterChange(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) throws RemoteException {
				Parcel _data = obtain();
				// Same eight fields and order as tcFilterAdd.
				_data.writeString(dev);
				_data.writeString(parent);
				_data.writeInt(id);
				_data.writeString(classid);
				_data.writeString(subnet);
				_data.writeInt(masklen);
				_data.writeString(maxrate);
				_data.writeString(burstsize);
				return callInt(TRANSACTION_tcFilterChange, _data);
			}

			@Override
			public int tcFilterReplace(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) throws RemoteException {
				Parcel _data = obtain();
				// Same eight fields and order as tcFilterAdd.
				_data.writeString(dev);
				_data.writeString(parent);
				_data.writeInt(id);
				_data.writeString(classid);
				_data.writeString(subnet);
				_data.writeInt(masklen);
				_data.writeString(maxrate);
				_data.writeString(burstsize);
				return callInt(TRANSACTION_tcFilterReplace, _data);
			}

			@Override
			public int tcFilterDel(String dev, String parent, int id, String classid) throws RemoteException {
				// Only the first four tcFilterAdd fields, in the same order.
				Parcel _data = obtain();
				_data.writeString(dev);
				_data.writeString(parent);
				_data.writeInt(id);
				_data.writeString(classid);
				return callInt(TRANSACTION_tcFilterDel, _data);
			}

			@Override
			public void appEvent(Parcel event) throws RemoteException {
				Parcel _data = obtain();
				// The marker 1 is followed by every byte of event from offset 0 to its data size,
				// whatever its current read position; event is not recycled here and stays with
				// the caller.
				_data.writeInt(1);
				_data.appendFrom(event, 0, event.dataSize());
				call(TRANSACTION_appEvent, _data).recycle();
			}

			@Override
			public String moduleLoad(String modulePath, String moduleName) throws RemoteException {
				Parcel _data = obtain();
				// Path before name; the answer is a string rather than an int status.
				_data.writeString(modulePath);
				_data.writeString(moduleName);
				return callString(TRANSACTION_moduleLoad, _data);
			}

			@Override
			public Parcel moduleControl(String moduleName, int commandId, Parcel data) throws RemoteException {
				Parcel _data = obtain();
				// Layout is module name, command id, presence marker 1, then all bytes of data
				// from offset 0.
				_data.writeString(moduleName);
				_data.writeInt(commandId);
				_data.writeInt(1);
				_data.appendFrom(data, 0, data.dataSize());
				// The payload comes back as a new parcel at position 0 that the caller must
				// recycle; data stays owned by the caller.
				return callParcel(TRANSACTION_moduleControl, _data);
			}

			@Override
			public int moduleIsLoad(String moduleName) throws RemoteException {
				Parcel _data = obtain();
				// The int status is returned as the remote reports it; callers compare it with
				// their own constants.
				_data.writeString(moduleName);
				return callInt(TRANSACTION_moduleIsLoad, _data);
			}

			@Override
			public int moduleUnload(String moduleName, String moduleLibName) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(moduleName);
				_data.writeString(moduleLibName);
				return callInt(TRANSACTION_moduleUnload, _data);
			}

			@Override
			public void registerModuleEventListener(String moduleName, String moduleLibName, INativeServiceListener listener) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(moduleName);
				_data.writeString(moduleLibName);
				// The listener travels as a binder reference the remote can call back on; it must
				// be non-null because asBinder is called on it.
				_data.writeStrongBinder(listener.asBinder());
				call(TRANSACTION_registerModuleEventListener, _data).recycle();
			}

			@Override
			public void unregisterModuleEventListener(String moduleName, String moduleLibName, INativeServiceListener listener) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(moduleName);
				_data.writeString(moduleLibName);
				// Same layout as registerModuleEventListener; only the code differs.
				_data.writeStrongBinder(listener.asBinder());
				call(TRANSACTION_unregisterModuleEventListener, _data).recycle();
			}

			@Override
			public int moduleInstall(String modulePath, int order) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(modulePath);
				// The order value goes as an int after the path.
				_data.writeInt(order);
				return callInt(TRANSACTION_moduleInstall, _data);
			}

			@Override
			public int moduleUninstall(String moduleName) throws RemoteException {
				Parcel _data = obtain();
				// Only the module name is sent, unlike moduleUnload, which also sends a library
				// name.
				_data.writeString(moduleName);
				return callInt(TRANSACTION_moduleUninstall, _data);
			}
		}

		/**
		 * Codes are assigned by position from FIRST_CALL_TRANSACTION, which is 1, so moduleControl
		 * below is 47. Inserting or reordering a constant renumbers every code after it and breaks
		 * agreement with the receiving side.
		 */
		static final int TRANSACTION_iptableRuleAdd = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_iptableRuleDelete = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_iptableRuleDeleteAll = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_iptableStart = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_iptableStop = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_iptableUidRuleAdd = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_iptableUidRuleDelete = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_ifcfgSetIP = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_ifcfgUp = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_ifcfgDown = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_ifcfgIsup = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_ifcfgGetMtu = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_ifcfgSetMtu = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_ifcfgGetTxQ = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_ifcfgSetTxQ = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_ifcfgGetNetmask = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_ifcfgSetNetmask = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_ifcfgGetHwaddr = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_ifcfgSetHwaddr = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_ifcfgRouteAddGW = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_ifcfgRouteDelGW = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_ipruleAdd = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_ipruleDel = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_ipruleFlush = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_iprouteAdd = (IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_iprouteDel = (IBinder.FIRST_CALL_TRANSACTION + 25);
		static final int TRANSACTION_iprouteChange = (IBinder.FIRST_CALL_TRANSACTION + 26);
		static final int TRANSACTION_iprouteAppend = (IBinder.FIRST_CALL_TRANSACTION + 27);
		static final int TRANSACTION_iprouteReplace = (IBinder.FIRST_CALL_TRANSACTION + 28);
		static final int TRANSACTION_iprouteFlushCache = (IBinder.FIRST_CALL_TRANSACTION + 29);
		static final int TRANSACTION_ipaddrAdd = (IBinder.FIRST_CALL_TRANSACTION + 30);
		static final int TRANSACTION_ipaddrDel = (IBinder.FIRST_CALL_TRANSACTION + 31);
		static final int TRANSACTION_tcQdiscAdd = (IBinder.FIRST_CALL_TRANSACTION + 32);
		static final int TRANSACTION_tcClassAdd = (IBinder.FIRST_CALL_TRANSACTION + 33);
		static final int TRANSACTION_tcClassChange = (IBinder.FIRST_CALL_TRANSACTION + 34);
		static final int TRANSACTION_tcClassReplace = (IBinder.FIRST_CALL_TRANSACTION + 35);
		static final int TRANSACTION_tcClassDel = (IBinder.FIRST_CALL_TRANSACTION + 36);
		static final int TRANSACTION_tcQdiscDel = (IBinder.FIRST_CALL_TRANSACTION + 37);
		static final int TRANSACTION_iptableClassifyAdd = (IBinder.FIRST_CALL_TRANSACTION + 38);
		static final int TRANSACTION_iptableClassifyDel = (IBinder.FIRST_CALL_TRANSACTION + 39);
		static final int TRANSACTION_tcFilterAdd = (IBinder.FIRST_CALL_TRANSACTION + 40);
		static final int TRANSACTION_tcFilterChange = (IBinder.FIRST_CALL_TRANSACTION + 41);
		static final int TRANSACTION_tcFilterReplace = (IBinder.FIRST_CALL_TRANSACTION + 42);
		static final int TRANSACTION_tcFilterDel = (IBinder.FIRST_CALL_TRANSACTION + 43);
		static final int TRANSACTION_appEvent = (IBinder.FIRST_CALL_TRANSACTION + 44);
		static final int TRANSACTION_moduleLoad = (IBinder.FIRST_CALL_TRANSACTION + 45);
		static final int TRANSACTION_moduleControl = (IBinder.FIRST_CALL_TRANSACTION + 46);
		static final int TRANSACTION_moduleIsLoad = (IBinder.FIRST_CALL_TRANSACTION + 47);
		static final int TRANSACTION_moduleUnload = (IBinder.FIRST_CALL_TRANSACTION + 48);
		static final int TRANSACTION_registerModuleEventListener = (IBinder.FIRST_CALL_TRANSACTION + 49);
		static final int TRANSACTION_unregisterModuleEventListener = (IBinder.FIRST_CALL_TRANSACTION + 50);
		static final int TRANSACTION_moduleInstall = (IBinder.FIRST_CALL_TRANSACTION + 51);
		static final int TRANSACTION_moduleUninstall = (IBinder.FIRST_CALL_TRANSACTION + 52);
	}

	/**
	 * Returns the remote's int result; a transport failure raises RemoteException instead.
	 */
	public int iptableRuleAdd(IptableRule rule) throws RemoteException;

	public int iptableRuleDelete(IptableRule rule) throws RemoteException;

	public void iptableRuleDeleteAll() throws RemoteException;

	public void iptableStart() throws RemoteException;

	public void iptableStop() throws RemoteException;

	public int iptableUidRuleAdd(int uid, String in_interface, String out_interface, int action) throws RemoteException;

	public int iptableUidRuleDelete(int uid, String in_interface, String out_interface, int action) throws RemoteException;

	public int ifcfgSetIP(String dev, String address, String netmask) throws RemoteException;

	public int ifcfgUp(String dev) throws RemoteException;

	public int ifcfgDown(String dev) throws RemoteException;

	/**
	 * True when the remote's int answer is nonzero.
	 */
	public boolean ifcfgIsup(String dev) throws RemoteException;

	public int ifcfgGetMtu(String dev) throws RemoteException;

	public int ifcfgSetMtu(String dev, int mtu) throws RemoteException;

	public int ifcfgGetTxQ(String dev) throws RemoteException;

	public int ifcfgSetTxQ(String dev, int qlen) throws RemoteException;

	public String ifcfgGetNetmask(String dev) throws RemoteException;

	public int ifcfgSetNetmask(String dev, String netmask) throws RemoteException;

	public String ifcfgGetHwaddr(String dev) throws RemoteException;

	public int ifcfgSetHwaddr(String dev, String hwaddr) throws RemoteException;

	public int ifcfgRouteAddGW(String dst, String mask, String gw) throws RemoteException;

	public int ifcfgRouteDelGW(String dst, String mask, String gw) throws RemoteException;

	public int ipruleAdd(String from, String to, int tos, int fwmark, String dev, int pref, int table) throws RemoteException;

	public int ipruleDel(String from, String to, int tos, int fwmark, String dev, int pref, int table) throws RemoteException;

	public int ipruleFlush() throws RemoteException;

	public int iprouteAdd(String from, String to, String via, String dev, int table) throws RemoteException;

	public int iprouteDel(String from, String to, String via, String dev, int table) throws RemoteException;

	public int iprouteChange(String from, String to, String via, String dev, int table) throws RemoteException;

	public int iprouteAppend(String from, String to, String via, String dev, int table) throws RemoteException;

	public int iprouteReplace(String from, String to, String via, String dev, int table) throws RemoteException;

	public int iprouteFlushCache() throws RemoteException;

	public int ipaddrAdd(String address, int prefix, String dev) throws RemoteException;

	public int ipaddrDel(String address, int prefix, String dev) throws RemoteException;

	public int tcQdiscAdd(String dev, String handle, String parent_id, String qdisc_type) throws RemoteException;

	public int tcClassAdd(String dev, String parent_handle, String class_id, String htb_rate) throws RemoteException;

	public int tcClassChange(String dev, String parent_handle, String class_id, String htb_rate) throws RemoteException;

	public int tcClassReplace(String dev, String parent_handle, String class_id, String htb_rate) throws RemoteException;

	public int tcClassDel(String dev, String parent_handle, String class_id) throws RemoteException;

	public int tcQdiscDel(String dev, String parent_id) throws RemoteException;

	public int iptableClassifyAdd(int uid, String classId, String outInterface) throws RemoteException;

	public int iptableClassifyDel(int uid, String classId, String outInterface) throws RemoteException;

	public int tcFilterAdd(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) throws RemoteException;

	public int tcFilterChange(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) throws RemoteException;

	public int tcFilterReplace(String dev, String parent, int id, String classid, String subnet, int masklen, String maxrate, String burstsize) throws RemoteException;

	public int tcFilterDel(String dev, String parent, int id, String classid) throws RemoteException;

	/**
	 * The whole of event is sent from offset 0; nothing comes back but a possible exception.
	 */
	public void appEvent(Parcel event) throws RemoteException;

	public String moduleLoad(String modulePath, String moduleName) throws RemoteException;

	/**
	 * Returns a new parcel holding only the reply payload, positioned at 0, which the caller must
	 * recycle.
	 */
	public Parcel moduleControl(String moduleName, int commandId, Parcel data) throws RemoteException;

	public int moduleIsLoad(String moduleName) throws RemoteException;

	public int moduleUnload(String moduleName, String moduleLibName) throws RemoteException;

	/**
	 * The listener must be non-null; its binder is what the remote holds.
	 */
	public void registerModuleEventListener(String moduleName, String moduleLibName, INativeServiceListener listener) throws RemoteException;

	public void unregisterModuleEventListener(String moduleName, String moduleLibName, INativeServiceListener listener) throws RemoteException;

	public int moduleInstall(String modulePath, int order) throws RemoteException;

	public int moduleUninstall(String moduleName) throws RemoteException;
}
