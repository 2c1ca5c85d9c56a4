/*
 * Runs TbApi, ModuleController and AppEventContoller calls against a NativeServiceStandIn and
 * checks the codes they return: 0 on success, and -1 for a repeated add or for a change or delete
 * of something that is not there. Every test except fallbacksWithoutService first calls
 * startTbased, and the @After hook calls die on whatever was registered. fallbacksWithoutService
 * instead marks com.skt.tbase.INativeService unavailable and checks the value each call falls back
 * to.
 */
package com.skt.tbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import tbased.NativeServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TbApiTest {
	/**
	 * Set by startTbased. It stays null in fallbacksWithoutService, which never registers a
	 * service.
	 */
	private NativeServiceStandIn tbased;

	private void startTbased() {
		tbased = NativeServiceStandIn.register();
	}

	@After
	public void stopTbased() throws Exception {
		// Needed because fallbacksWithoutService leaves the field null.
		if (tbased != null) {
			tbased.die();
		}
	}

	@Test
	public void iptables() {
		startTbased();
		// The same rule object is used for every add and delete below, so the duplicate and
		// absence checks compare equal rules.
		IptableRule rule = new IptableRule("10.0.0.0", 8, null, 0, "tcp", "wlan0", null, null, "80", IptableRule.ACTION_REJECT);
		assertEquals(0, TbApi.iptableRuleAdd(rule));
		// The test expects the second identical add to be refused with -1.
		assertEquals(-1, TbApi.iptableRuleAdd(rule));
		// Neither return value is checked; these calls only have to go through.
		TbApi.iptableStart();
		TbApi.iptableStop();
		TbApi.iptableRuleDeleteAll();
		// This delete gives -1, so iptableRuleDeleteAll must have removed the rule added above.
		assertEquals(-1, TbApi.iptableRuleDelete(rule));
		assertEquals(0, TbApi.iptableRuleAdd(rule));
		assertEquals(0, TbApi.iptableRuleDelete(rule));

		assertEquals(0, TbApi.iptableUidRuleAdd(10001, "wlan0", null, IptableRule.ACTION_DROP_BACKGROUND));
		// This call matches on uid and interface but uses ACTION_ACCEPT instead of
		// ACTION_DROP_BACKGROUND, and it fails, so the action is part of what identifies a uid
		// rule.
		assertEquals(-1, TbApi.iptableUidRuleDelete(10001, "wlan0", null, IptableRule.ACTION_ACCEPT));
		assertEquals(0, TbApi.iptableUidRuleDelete(10001, "wlan0", null, IptableRule.ACTION_DROP_BACKGROUND));
		assertEquals(0, TbApi.iptableClassifyAdd(10001, "1:10", "wlan0"));
		assertEquals(-1, TbApi.iptableClassifyAdd(10001, "1:10", "wlan0"));
		assertEquals(0, TbApi.iptableClassifyDel(10001, "1:10", "wlan0"));
	}

	@Test
	public void interfaceConfig() {
		startTbased();
		// Before anything is set on an interface, the getters give -1, null and false.
		assertEquals(-1, TbApi.ifcfgGetMtu("wlan0"));
		assertNull(TbApi.ifcfgGetHwaddr("wlan0"));
		assertFalse(TbApi.ifcfgIsup("wlan0"));

		// The netmask passed to ifcfgSetIP can be read back by itself, and ifcfgSetNetmask later
		// overwrites it.
		assertEquals(0, TbApi.ifcfgSetIP("wlan0", "10.1.0.2", "255.255.0.0"));
		assertEquals("255.255.0.0", TbApi.ifcfgGetNetmask("wlan0"));
		assertEquals(0, TbApi.ifcfgSetNetmask("wlan0", "255.255.255.0"));
		assertEquals("255.255.255.0", TbApi.ifcfgGetNetmask("wlan0"));
		assertEquals(0, TbApi.ifcfgUp("wlan0"));
		assertTrue(TbApi.ifcfgIsup("wlan0"));
		assertEquals(0, TbApi.ifcfgDown("wlan0"));
		assertFalse(TbApi.ifcfgIsup("wlan0"));
		assertEquals(0, TbApi.ifcfgSetMtu("wlan0", 1400));
		assertEquals(1400, TbApi.ifcfgGetMtu("wlan0"));
		assertEquals(0, TbApi.ifcfgSetTxQ("wlan0", 500));
		assertEquals(500, TbApi.ifcfgGetTxQ("wlan0"));
		assertEquals(0, TbApi.ifcfgSetHwaddr("wlan0", "02:1a:11:f0:33:7c"));
		assertEquals("02:1a:11:f0:33:7c", TbApi.ifcfgGetHwaddr("wlan0"));
		// rmnet0 was never configured, so the MTU of 1400 set on wlan0 does not carry over; values
		// are kept per interface.
		assertEquals(-1, TbApi.ifcfgGetMtu("rmnet0"));

		// The add, the repeated add, the delete and the repeated delete follow the same 0, -1, 0,
		// -1 pattern as the other tables.
		assertEquals(0, TbApi.ifcfgRouteAddGW("10.2.0.0", "255.255.0.0", "10.1.0.1"));
		assertEquals(-1, TbApi.ifcfgRouteAddGW("10.2.0.0", "255.255.0.0", "10.1.0.1"));
		assertEquals(0, TbApi.ifcfgRouteDelGW("10.2.0.0", "255.255.0.0", "10.1.0.1"));
		assertEquals(-1, TbApi.ifcfgRouteDelGW("10.2.0.0", "255.255.0.0", "10.1.0.1"));
	}

	@Test
	public void ipRuleRouteAddr() {
		startTbased();
		assertEquals(0, TbApi.ipruleAdd("10.1.0.2", null, 0, 0, "wlan0", 100, 10));
		assertEquals(-1, TbApi.ipruleAdd("10.1.0.2", null, 0, 0, "wlan0", 100, 10));
		// ipruleFlush clears the rule, so the delete after it fails.
		assertEquals(0, TbApi.ipruleFlush());
		assertEquals(-1, TbApi.ipruleDel("10.1.0.2", null, 0, 0, "wlan0", 100, 10));

		// A change fails when no matching route exists yet.
		assertEquals(-1, TbApi.iprouteChange(null, "default", "10.1.0.1", "wlan0", 10));
		assertEquals(0, TbApi.iprouteAdd(null, "default", "10.1.0.1", "wlan0", 10));
		// Only the gateway differs from the route just added, and this add is refused. Changing
		// the metric from 10 to 11 on the next line is accepted, so the gateway is not part of
		// what identifies a route.
		assertEquals(-1, TbApi.iprouteAdd(null, "default", "10.1.0.9", "wlan0", 10));
		assertEquals(0, TbApi.iprouteAdd(null, "default", "10.1.0.1", "wlan0", 11));
		assertEquals(0, TbApi.iprouteChange(null, "default", "10.1.0.9", "wlan0", 10));
		// Replace and append both return 0 for a destination that add never created.
		assertEquals(0, TbApi.iprouteReplace(null, "10.3.0.0/16", "10.1.0.1", "wlan0", 10));
		assertEquals(0, TbApi.iprouteAppend(null, "10.3.0.0/16", "10.1.0.1", "wlan0", 10));
		assertEquals(0, TbApi.iprouteDel(null, "10.3.0.0/16", null, null, 10));
		assertEquals(-1, TbApi.iprouteDel(null, "10.3.0.0/16", null, null, 10));
		assertEquals(0, TbApi.iprouteFlushCache());

		assertEquals(0, TbApi.ipaddrAdd("10.1.0.2", 24, "wlan0"));
		assertEquals(-1, TbApi.ipaddrAdd("10.1.0.2", 24, "wlan0"));
		assertEquals(0, TbApi.ipaddrDel("10.1.0.2", 24, "wlan0"));
		assertEquals(-1, TbApi.ipaddrDel("10.1.0.2", 24, "wlan0"));
	}

	@Test
	public void trafficControl() {
		startTbased();
		assertEquals(0, TbApi.tcQdiscAdd("wlan0", "1:", "root", "htb"));
		assertEquals(-1, TbApi.tcQdiscAdd("wlan0", "1:", "root", "htb"));
		// Changing class 1:10 before it was added fails. Replace on the absent 1:20 two lines
		// below succeeds.
		assertEquals(-1, TbApi.tcClassChange("wlan0", "1:", "1:10", "2mbit"));
		assertEquals(0, TbApi.tcClassAdd("wlan0", "1:", "1:10", "1mbit"));
		assertEquals(0, TbApi.tcClassChange("wlan0", "1:", "1:10", "2mbit"));
		assertEquals(0, TbApi.tcClassReplace("wlan0", "1:", "1:20", "3mbit"));
		assertEquals(0, TbApi.tcClassDel("wlan0", "1:", "1:20"));
		assertEquals(-1, TbApi.tcClassDel("wlan0", "1:", "1:20"));
		assertEquals(-1, TbApi.tcFilterChange("wlan0", "1:", 1, "1:10", "10.1.0.0", 16, "1mbit", "10k"));
		assertEquals(0, TbApi.tcFilterAdd("wlan0", "1:", 1, "1:10", "10.1.0.0", 16, "1mbit", "10k"));
		assertEquals(-1, TbApi.tcFilterAdd("wlan0", "1:", 1, "1:10", "10.1.0.0", 16, "1mbit", "10k"));
		// The prefix and rate differ from the filter that was added, and the change still
		// succeeds, so a filter is found by interface, parent, priority 1 and flow id.
		assertEquals(0, TbApi.tcFilterChange("wlan0", "1:", 1, "1:10", "10.1.0.0", 24, "2mbit", "10k"));
		assertEquals(0, TbApi.tcFilterReplace("wlan0", "1:", 2, "1:10", "10.2.0.0", 16, "1mbit", "10k"));
		assertEquals(0, TbApi.tcFilterDel("wlan0", "1:", 1, "1:10"));
		assertEquals(-1, TbApi.tcFilterDel("wlan0", "1:", 1, "1:10"));
		// The qdisc is deleted by its "root" handle, not by "1:".
		assertEquals(0, TbApi.tcQdiscDel("wlan0", "root"));
		assertEquals(-1, TbApi.tcQdiscDel("wlan0", "root"));
	}

	@Test
	public void appEventsReachTbased() {
		startTbased();
		// Standard output is captured into a buffer so the test can count the lines the service
		// prints for each event.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Parcel event = Parcel.obtain();
			event.writeString("launched");
			TbApi.appEvent(event);
			AppEventContoller.appEvent(event);
		} finally {
			// Restored in the finally block so that a failing call does not leave standard output
			// captured for later tests.
			System.setOut(out);
		}
		// Counts occurrences by splitting. For example, text with two "appEvent" marks splits into
		// three pieces, and 3 - 1 = 2, one for each of the two calls.
		assertEquals(2, printed.toString().split("appEvent").length - 1);
	}

	@Test
	public void moduleLifecycleAndListeners() throws Exception {
		startTbased();
		// Install takes the file path, while uninstall takes the bare module name. The repeated
		// uninstall fails.
		assertEquals(0, ModuleController.moduleInstall("/system/lib/libiwlan_module.so", 1));
		assertEquals(0, ModuleController.moduleUninstall("iwlan_module"));
		assertEquals(-1, ModuleController.moduleUninstall("iwlan_module"));

		// A path without the lib prefix and .so suffix fails to load, and it leaves moduleIsLoad
		// at 2. That differs from the 1 after a successful load and the -1 when there is no
		// service.
		assertNull(ModuleController.moduleLoad("/system/lib/iwlan_module", "com.skt.iwlan"));
		assertEquals(2, ModuleController.moduleIsLoad("iwlan_module"));
		// Control on a module that is not loaded gives null, not a reply parcel.
		assertNull(ModuleController.moduleControl("iwlan_module", 3, Parcel.obtain()));
		// A successful load returns the module name taken from the library path.
		assertEquals("iwlan_module", ModuleController.moduleLoad("/system/lib/libiwlan_module.so", "com.skt.iwlan"));
		assertEquals(1, ModuleController.moduleIsLoad("iwlan_module"));

		List<Integer> events = new ArrayList<>();
		List<String> closed = new ArrayList<>();
		ModuleEventListener listener = new ModuleEventListener() {
			@Override
			public void moduleEvent(String name, int type, Parcel extra) {
				// The first int of the event parcel is skipped; only the second is recorded.
				extra.readInt();
				events.add(extra.readInt());
			}

			@Override
			public void moduleClosed() {
				closed.add("closed");
			}
		};
		ModuleController.registerModuleEventListener("iwlan_module", "com.skt.iwlan", listener);
		Parcel request = Parcel.obtain();
		request.writeString("{\"OP\":96,\"BODY\":{\"PDG_IDENTITY\":{\"IP_DATA\":16777343}}}");
		// The request carries one JSON string. The reply is expected to hold the ints 1 and 0, in
		// that order.
		Parcel reply = ModuleController.moduleControl("iwlan_module", 1, request);
		assertEquals(1, reply.readInt());
		assertEquals(0, reply.readInt());
		// The event reaches the listener only after the main looper runs its queued work, so it is
		// idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(2), events);

		// moduleClosed is checked right after die without idling, so the close notice must arrive
		// during that call.
		tbased.die();
		assertEquals(List.of("closed"), closed);
		ModuleController.unregisterModuleEventListener("iwlan_module", "com.skt.iwlan", listener);
		// Unload still returns 0 after die, so calls keep reaching the same service object. The
		// repeated unload fails.
		assertEquals(0, ModuleController.moduleUnload("iwlan_module", "com.skt.iwlan"));
		assertEquals(-1, ModuleController.moduleUnload("iwlan_module", "com.skt.iwlan"));
	}

	@Test
	public void fallbacksWithoutService() {
		// With the service marked unavailable, each call below has to fall back instead of
		// throwing.
		ShadowServiceManager.setServiceAvailability("com.skt.tbase.INativeService", false);
		IptableRule rule = new IptableRule();
		// Both iptables adds fall back to -256, while the other int-returning calls give -1.
		assertEquals(-256, TbApi.iptableRuleAdd(rule));
		assertEquals(-256, TbApi.iptableUidRuleAdd(0, null, null, 0));
		assertEquals(-1, TbApi.ifcfgSetMtu("wlan0", 1400));
		assertNull(TbApi.ifcfgGetNetmask("wlan0"));
		assertFalse(TbApi.ifcfgIsup("wlan0"));
		// These calls return nothing; they only have to complete without a service.
		TbApi.iptableStart();
		TbApi.appEvent(Parcel.obtain());
		AppEventContoller.appEvent(Parcel.obtain());
		assertNull(ModuleController.moduleLoad("/system/lib/libiwlan_module.so", "com.skt.iwlan"));
		assertNull(ModuleController.moduleControl("iwlan_module", 3, Parcel.obtain()));
		assertEquals(-1, ModuleController.moduleIsLoad("iwlan_module"));
		assertEquals(-1, ModuleController.moduleUnload("iwlan_module", "com.skt.iwlan"));
		assertEquals(-1, ModuleController.moduleInstall("/system/lib/libiwlan_module.so", 1));
		// Registering a null listener with no service must not throw.
		ModuleController.registerModuleEventListener("iwlan_module", "com.skt.iwlan", null);
	}
}
