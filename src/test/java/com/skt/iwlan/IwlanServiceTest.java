package com.skt.iwlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import tbased.Device;
import tbased.NativeServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IwlanServiceTest {
	/**
	 * These must equal, character for character, the actions the service listens for.
	 */
	private static final String GET = "action.IWLAN_ACTIVITY_REQUEST_GET_IWLAN_NETWORK";
	private static final String SAVE = "actoin.IWLAN_ACTIVITY_REQUEST_SAVE_IWLAN_NETWORK";
	private static final String DELETE = "actoin.IWLAN_ACTIVITY_REQUEST_DELETE_IWLAN_NETWORK";
	private static final String CONNECT = "actoin.IWLAN_ACTIVITY_REQUEST_CONNECT_IWLAN_NETWORK";
	private static final String DISCONNECT = "actoin.IWLAN_ACTIVITY_REQUEST_DISCONNECT_IWLAN_NETWORK";

	private Device device;

	@Before
	public void boot() throws Exception {
		device = new Device();
		device.startTbased();
		device.boot();
		// Drains the replies produced during boot so each test starts with none pending.
		device.replies();
	}

	@After
	public void stopTbased() throws Exception {
		device.stopTbased();
	}

	private IwlanService service() {
		return device.service.get();
	}

	private JSONObject config() {
		// A fresh Util each time, so every call reads the stored config again.
		return new Util(device.app).getConfig();
	}

	private Intent onlyReply() {
		List<Intent> replies = device.replies();
		// Fails unless exactly one reply arrived since the last drain.
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	private JSONObject networks(Intent reply) throws Exception {
		return new JSONObject(reply.getStringExtra("extra.IWLAN_NETWORKS"));
	}

	private boolean moduleLoaded() {
		return device.tbased.moduleIsLoad("iwlan_module") == Util.IWLAN_MODULE_STATUS_LOAD;
	}

	private void connect(String name, String address) throws Exception {
		device.request(SAVE, name, address);
		// Discards the save reply so the caller's next check sees only the answer to the connect.
		device.replies();
		device.request(CONNECT, name, null);
	}

	@Test
	public void bootStartsServiceWithDefaultConfigAndAlarmBringsItBack() throws Exception {
		assertNotNull(device.service);
		JSONObject config = config();
		// A first boot writes a default config holding one PDG, selected and not connected.
		assertEquals(Util.SKT_PDG_NAME, config.getString("SELECTED"));
		assertEquals(Util.SKT_PDG_NAME, config.getJSONArray("LIST").getString(0));
		assertEquals(Util.SKT_PDG_ADDRESS, config.getJSONObject(Util.SKT_PDG_NAME).getString("pdg_ipaddr"));
		assertFalse(config.getBoolean("ISCONNECTED"));

		device.service.destroy();
		device.service = null;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The restart alarm repeats every 10000 ms.
		assertEquals(10000, alarm.interval);
		// Firing the alarm starts the service again; its onCreate cancels the alarm, so none is
		// left scheduled.
		alarm.operation.send();
		device.settle();
		assertNotNull(device.service);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void getAnswersWithListAndStatusQuery() throws Exception {
		device.request(GET, null, null);
		Intent reply = onlyReply();
		// The default -9 is not one of the states these tests expect, so a missing extra fails
		// instead of passing as 0.
		assertEquals(0, reply.getIntExtra("extra.iwlan.state", -9));
		assertEquals(Util.SKT_PDG_NAME, networks(reply).getJSONArray("LIST").getString(0));

		connect("a.invalid", "127.0.0.2");
		device.replies();
		device.request(GET, null, null);
		assertEquals(2, onlyReply().getIntExtra("extra.iwlan.state", -9));
		assertEquals(112, device.tbased.lastRequest.getInt("OP"));
	}

	@Test
	public void saveAddsPdgOnceByName() throws Exception {
		device.request(SAVE, "a.invalid", "127.0.0.2");
		JSONObject networks = networks(onlyReply());
		assertEquals("a.invalid", networks.getJSONArray("LIST").getString(1));
		assertEquals("127.0.0.2", networks.getJSONObject("a.invalid").getString("pdg_ipaddr"));

		device.request(SAVE, "a.invalid", "127.0.0.3");
		// A second save under a known name gets no reply and keeps the first address, so names are
		// unique and the first address stays.
		assertTrue(device.replies().isEmpty());
		assertEquals(2, config().getJSONArray("LIST").length());
		assertEquals("127.0.0.2", config().getJSONObject("a.invalid").getString("pdg_ipaddr"));
	}

	@Test
	public void requestsWithoutThePermissionAreIgnored() throws Exception {
		// Without the permission, the save neither answers nor touches the config.
		shadowOf(device.app).denyPermissions(Device.REQUEST_PERMISSION);
		device.request(SAVE, "a.invalid", "127.0.0.2");
		assertTrue(device.replies().isEmpty());
		assertFalse(config().has("a.invalid"));
	}

	@Test
	public void deleteRemovesPdg() throws Exception {
		device.request(SAVE, "a.invalid", "127.0.0.2");
		device.request(DELETE, "a.invalid", null);
		List<Intent> replies = device.replies();
		// Save and delete each answer, so the last reply shows the list after the deletion.
		JSONObject networks = networks(replies.get(replies.size() - 1));
		assertEquals(1, networks.getJSONArray("LIST").length());
		assertFalse(networks.has("a.invalid"));
		assertFalse(config().has("a.invalid"));
	}

	@Test
	public void connectMarksPdgConnectedAndSendsPreviousLteAddress() throws Exception {
		// Wi-Fi off, data connected on LTE (state 2, type 13), then Wi-Fi back on: this records
		// the LTE address that the connect must report as the previous IP.
		device.wifi(false, true);
		device.data(2, 13);
		device.wifi(true, true);
		String lteAddress = PreferenceManager.getDefaultSharedPreferences(device.app).getString("pref_previous_ip_address", null);

		device.request(SAVE, "b", "127.0.0.3");
		connect("a.invalid", "127.0.0.2");
		Intent reply = onlyReply();
		assertEquals(2, reply.getIntExtra("extra.iwlan.state", -9));
		assertEquals("Connected", reply.getStringExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE"));
		assertTrue(reply.getBooleanExtra("extra.IWLAN_CHECKBOX_CHECKED", false));
		assertEquals("a.invalid", networks(reply).getJSONArray("LIST").getString(0));
		assertEquals(2, service().getIwlandState());
		assertEquals("a.invalid", service().getConnectedPdgServerName());
		JSONObject config = config();
		assertEquals("a.invalid", config.getString("SELECTED"));
		assertTrue(config.getBoolean("ISCONNECTED"));
		// Connecting moves the chosen name to the front of LIST and keeps the rest in their order.
		assertEquals("[\"a.invalid\",\"" + Util.SKT_PDG_NAME + "\",\"b\"]", config.getJSONArray("LIST").toString());

		JSONObject body = device.tbased.lastRequest.getJSONObject("BODY");
		assertEquals(96, device.tbased.lastRequest.getInt("OP"));
		assertEquals(Device.WIFI_MAC, device.tbased.lastRequest.getString("MAC"));
		assertEquals(0x0200007f, body.getJSONObject("PDG_IDENTITY").getInt("IP_DATA"));
		JSONObject remoteIp = body.getJSONObject("REMOTE_IP");
		assertEquals(1, remoteIp.getInt("SUBTYPE"));
		byte[] lte = InetAddress.getByName(lteAddress).getAddress();
		// The LTE address is packed the same way into DATA.
		assertEquals(ByteBuffer.wrap(lte).order(ByteOrder.LITTLE_ENDIAN).getInt(), remoteIp.getInt("DATA"));
	}

	@Test
	public void connectRefusedByModuleUnloadsIt() throws Exception {
		// This address is refused, leaving state -1, nothing connected and the module unloaded.
		connect("z.invalid", "0.0.0.0");
		Intent reply = onlyReply();
		assertEquals(0, reply.getIntExtra("extra.iwlan.state", -9));
		assertEquals(-1, service().getIwlandState());
		assertNull(service().getConnectedPdgServerName());
		assertFalse(config().getBoolean("ISCONNECTED"));
		assertFalse(moduleLoaded());

		// An unsaved name has no address, so the request carries IP_DATA 0 and is refused as well.
		device.request(CONNECT, "unsaved.invalid", null);
		assertEquals(0, onlyReply().getIntExtra("extra.iwlan.state", -9));
		assertEquals(0, device.tbased.lastRequest.getJSONObject("BODY").getJSONObject("PDG_IDENTITY").getInt("IP_DATA"));
		assertEquals(-1, service().getIwlandState());
	}

	@Test
	public void userDisconnectEndsSession() throws Exception {
		connect("a.invalid", "127.0.0.2");
		device.replies();
		device.request(DISCONNECT, null, null);
		Intent reply = onlyReply();
		assertEquals(0, reply.getIntExtra("extra.iwlan.state", -9));
		assertEquals("Disconnected", reply.getStringExtra("extra.IWLAN_CHECKBOX_SUMMARY_STATE"));
		assertEquals(128, device.tbased.lastRequest.getInt("OP"));
		// A user disconnect sends REASON 0 and clears ISCONNECTED; losing Wi-Fi, tested next,
		// sends 1.
		assertEquals(0, device.tbased.lastRequest.getInt("REASON"));
		assertFalse(config().getBoolean("ISCONNECTED"));
		assertEquals(-1, service().getIwlandState());
		assertFalse(moduleLoaded());
	}

	@Test
	public void wifiLostWhileConnectedDisconnectsKeepingIsConnected() throws Exception {
		connect("a.invalid", "127.0.0.2");
		device.replies();
		device.wifi(false, true);
		Intent reply = onlyReply();
		assertEquals(0, reply.getIntExtra("extra.iwlan.state", -9));
		assertFalse(reply.getBooleanExtra("extra.IWLAN_CHECKBOX_ENABLED", true));
		assertEquals(1, device.tbased.lastRequest.getInt("REASON"));
		// Unlike a user disconnect, losing Wi-Fi leaves ISCONNECTED true.
		assertTrue(config().getBoolean("ISCONNECTED"));
		assertEquals(-1, service().getIwlandState());
		assertFalse(moduleLoaded());
	}

	@Test
	public void sessionDroppedByNetwork() throws Exception {
		connect("a.invalid", "127.0.0.2");
		device.replies();
		// A session ended from the daemon's side clears the connected name but, like Wi-Fi loss,
		// keeps ISCONNECTED.
		device.tbased.dropSession();
		device.settle();
		assertEquals(0, onlyReply().getIntExtra("extra.iwlan.state", -9));
		assertNull(service().getConnectedPdgServerName());
		assertTrue(config().getBoolean("ISCONNECTED"));
		assertEquals(-1, service().getIwlandState());
		assertFalse(moduleLoaded());
	}

	@Test
	public void networkTypeRecord() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
		// Boot ran on Wi-Fi with no earlier network, which is stored as the text NULL.
		assertEquals("WIFI", prefs.getString("pref_current_network_type", null));
		assertEquals("NULL", prefs.getString("pref_previous_network_type", null));
		assertTrue(prefs.getBoolean("pref_is_wifi_connected", false));

		device.wifi(false, true);
		assertFalse(prefs.getBoolean("pref_is_wifi_connected", true));
		device.data(2, 13);
		assertEquals("4G", prefs.getString("pref_current_network_type", null));
		assertEquals("WIFI", prefs.getString("pref_previous_network_type", null));

		device.wifi(true, true);
		assertEquals("WIFI", prefs.getString("pref_current_network_type", null));
		assertEquals(Device.WIFI_ADDRESS, prefs.getString("pref_current_ip_address", null));
		assertEquals("4G", prefs.getString("pref_previous_network_type", null));

		ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lost);
		device.wifi(false, false);
		device.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		assertEquals("NULL", prefs.getString("pref_current_network_type", null));
		assertEquals("0.0.0.0", prefs.getString("pref_current_ip_address", null));
		assertEquals("WIFI", prefs.getString("pref_previous_network_type", null));

		// A null mobile NetworkInfo leads to the same NULL type.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		device.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		assertEquals("NULL", prefs.getString("pref_current_network_type", null));

		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED);
		lte.setSubtype(13, "LTE");
		shadowOf(cm).setActiveNetworkInfo(lte);
		// A boot broadcast reads the active network again: subtype 13 maps to 4G, and data of type
		// 3 maps to 3G.
		device.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("4G", prefs.getString("pref_current_network_type", null));
		device.data(2, 3);
		assertEquals("3G", prefs.getString("pref_current_network_type", null));
	}

	@Test
	public void connectRefusedWithoutTbasedOrValidMac() throws Exception {
		// With tbased stopped, the connect fails with state 0 and the module is never loaded.
		device.stopTbased();
		connect("a.invalid", "127.0.0.2");
		assertEquals(0, onlyReply().getIntExtra("extra.iwlan.state", -9));
		assertEquals(-1, service().getIwlandState());
		assertFalse(moduleLoaded());

		device.startTbased();
		WifiManager wm = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
		// An all-zero MAC fails the MAC check, and the connect is dropped with no reply at all.
		shadowOf(wm.getConnectionInfo()).setMacAddress("00:00:00:00:00:00");
		device.request(CONNECT, "a.invalid", null);
		assertTrue(device.replies().isEmpty());
		assertEquals(-1, service().getIwlandState());
		assertFalse(moduleLoaded());

		shadowOf(wm.getConnectionInfo()).setMacAddress(Device.WIFI_MAC);
		// With tbased dead and unregistered the connect fails; once the service is available
		// again, the same request connects.
		device.tbased.die();
		ShadowServiceManager.setServiceAvailability(NativeServiceStandIn.SERVICE_NAME, false);
		device.request(CONNECT, "a.invalid", null);
		assertEquals(0, onlyReply().getIntExtra("extra.iwlan.state", -9));
		assertEquals(-1, service().getIwlandState());

		ShadowServiceManager.setServiceAvailability(NativeServiceStandIn.SERVICE_NAME, true);
		device.request(CONNECT, "a.invalid", null);
		assertEquals(2, onlyReply().getIntExtra("extra.iwlan.state", -9));
	}

	@Test
	public void utilRules() throws Exception {
		Util util = new Util(device.app);
		// The MAC check accepts mixed case and rejects null, five groups, a non-hex digit and all
		// zeros.
		assertTrue(util.isMacAddressValid("02:1A:11:f0:33:7c"));
		assertFalse(util.isMacAddressValid(null));
		assertFalse(util.isMacAddressValid("02:1a:11:f0:33"));
		assertFalse(util.isMacAddressValid("02:1a:11:f0:33:7g"));
		assertFalse(util.isMacAddressValid("00:00:00:00:00:00"));
		assertEquals(0x04030201, util.getIntIpAddressByAddress("1.2.3.4"));
		assertEquals(0xfe0000c0, util.getIntIpAddressByAddress("192.0.0.254"));
		assertEquals(0, util.getIntegerFromDomainName("::1"));
		assertEquals(0, util.getIntIpAddressByName("::1"));
	}

	@Test
	public void brokenOrMissingConfigIsRebuilt() throws Exception {
		Util util = new Util(device.app);
		JSONObject noSelection = config();
		// A config without SELECTED still answers with the default PDG name.
		noSelection.remove("SELECTED");
		util.setConfig(noSelection);
		assertEquals(Util.SKT_PDG_NAME, util.getSelectedPdgServerName());

		try (FileOutputStream out = device.app.openFileOutput(Util.CONFIG_FILE_NAME, Context.MODE_PRIVATE)) {
			// An unparseable file is replaced by the default config when makeConfigFile runs.
			out.write("{broken".getBytes());
		}
		util.makeConfigFile();
		assertEquals(Util.SKT_PDG_NAME, config().getString("SELECTED"));

		// With the file deleted, getConfig returns null, yet the fresh Util made by config() reads
		// a default config again.
		device.app.deleteFile(Util.CONFIG_FILE_NAME);
		assertNull(util.getConfig());
		assertEquals(Util.SKT_PDG_NAME, config().getString("SELECTED"));
	}
}
