/*
 * Robolectric tests that drive MainActivity through the scan screen: its start state, a scan that
 * lists a device, a scan with nothing in range, connecting by tap or through the saved address, a
 * connection that never answers, a double tap, RSSI band labels and the manual button. Devices
 * become visible either through Host.bench() or by feeding each registered LE scan callback
 * directly. The steps share state through the adapter's list of registered scan callbacks and
 * through the "mDeviceAdress" preference, which only a successful connection writes.
 */
package com.mitalor.ble.slotcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitalor.ble.common.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The scan screen, the scan, the connection and the manual. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row through the adapter with no view to reuse, so it reads the list data even
	 * when the ListView has not laid out any children.
	 */
	private static String row(MainActivity main, int position, int id) {
		ListView list = main.findViewById(R.id.device_list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Puts devices that the bench stand-in does not play in range of a running scan. */
	private static void hear(String address, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Only callbacks registered by a running scan receive the sighting, so hear has an effect
		// only after Scan has been tapped. Each callback gets an empty advertisement record.
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
			cb.onLeScan(device, rssi, new byte[0]);
	}

	@Test
	public void startShowsTheScanScreen() {
		MainActivity main = Host.start(Host.bench());
		assertEquals("Version 1.0", text(main, R.id.tvVersion));
		assertEquals("", text(main, R.id.fwinst));
		assertEquals("Scan", text(main, R.id.btn_scan));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnNotice).getVisibility());
		// Before any scan, no_device shows scan_advice. After a scan that finds nothing it
		// switches to scan_nodevice, as checked at 228.
		assertEquals(main.getString(R.string.scan_advice), text(main, R.id.no_device));
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_device).getVisibility());
	}

	@Test
	public void scanListsTheBenchOnceUntilTappedAgain() {
		MainActivity main = Host.start(Host.bench());
		main.findViewById(R.id.btn_scan).performClick();
		assertEquals("Stop", text(main, R.id.btn_scan));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pb_busy).getVisibility());
		Host.idle(3);
		// After three seconds the list holds exactly one row for the bench.
		assertEquals(1, main.getDeviceInfoList().size());
		assertEquals("Le Bench", row(main, 0, R.id.descr));
		assertEquals(Host.ADDRESS, row(main, 0, R.id.adr));
		// -48 dBm falls in the "Très proche" band, which rssiBands shows runs down to -55.
		assertEquals("Très proche -48 db", row(main, 0, R.id.rssi));
		assertEquals(View.GONE, main.findViewById(R.id.no_device).getVisibility());

		// A second tap stops the scan: the label reads "Scan" again, the busy bar is hidden and no
		// LE scan callback remains registered.
		main.findViewById(R.id.btn_scan).performClick();
		assertEquals("Scan", text(main, R.id.btn_scan));
		assertEquals(View.GONE, main.findViewById(R.id.pb_busy).getVisibility());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanWithNoBenchShowsTheNoDeviceTextAndEndsAtTheTimeout() throws Exception {
		MainActivity main = Host.start(null);
		main.findViewById(R.id.btn_scan).performClick();
		Host.idle(1);
		assertEquals(main.getString(R.string.scan_nodevice), text(main, R.id.no_device));
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_device).getVisibility());
		// No tap stops this scan, so the label returns to "Scan" through the scan's own timeout.
		// The empty callback list then shows that the timeout also stops the LE scan.
		assertTrue(Host.waitFor(() -> text(main, R.id.btn_scan).equals("Scan")));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void tappingTheBenchSavesItsAddressAndOpensTheBenchScreen() {
		MainActivity main = Host.start(Host.bench());
		DeviceActivity device = Host.connect(main);
		// The connected address is saved under "mDeviceAdress", and the started DeviceActivity
		// receives the BluetoothDevice under EXTRA_DEVICE.
		assertEquals(Host.ADDRESS, PreferenceManager.getDefaultSharedPreferences(main).getString("mDeviceAdress", ""));
		BluetoothDevice extra = device.getIntent().getParcelableExtra(DeviceActivity.EXTRA_DEVICE);
		assertEquals(Host.ADDRESS, extra.getAddress());
		assertEquals("Scan", text(main, R.id.btn_scan));
	}

	@Test
	public void theLastUsedBenchIsConnectedWithoutATap() {
		MainActivity main = Host.start(Host.bench());
		// commit() writes synchronously, so the address is stored before Scan is tapped.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("mDeviceAdress", Host.ADDRESS).commit();
		main.findViewById(R.id.btn_scan).performClick();
		Host.idle(2);
		// DeviceActivity is started without any tap once the saved address is heard during the
		// scan.
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aBenchThatNeverAnswersEndsInTheConnectTimeout() throws Exception {
		MainActivity main = Host.start(null);
		main.findViewById(R.id.btn_scan).performClick();
		// This address is heard at -80 dBm, but connecting to it gets no answer.
		hear("00:11:22:33:44:55", -80);
		Host.idle(1);
		assertEquals("Éloigné -80 db", row(main, 0, R.id.rssi));
		ListView list = main.findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Waits for the scan_connect_failed toast. After it, the busy bar is hidden, no activity
		// has been started and nothing is saved under "mDeviceAdress".
		assertTrue(Host.waitFor(() -> main.getString(R.string.scan_connect_failed).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, main.findViewById(R.id.pb_busy).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("mDeviceAdress", ""));
	}

	@Test
	public void aDoubleTapKeepsTheSessionPastTheCountdown() throws Exception {
		MainActivity main = Host.start(Host.bench());
		main.findViewById(R.id.btn_scan).performClick();
		Host.idle(1.5);
		ListView list = main.findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Two taps in a row on the same row, followed by DeviceActivity being built from the
		// intent the first connection started.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle(0.5);
		Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		ProgressBar countdown = main.findViewById(R.id.pb_busy);
		// The busy bar reaches 10. A second later BluetoothLeService still holds a GATT and no
		// failure toast has appeared, so the session outlives the countdown.
		assertTrue(Host.waitFor(() -> countdown.getProgress() == 10));
		Host.idle(1);
		assertNotNull(BluetoothLeService.getBtGatt());
		assertNotEquals(main.getString(R.string.scan_connect_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rssiBands() {
		MainActivity main = Host.start(null);
		main.findViewById(R.id.btn_scan).performClick();
		hear("00:11:22:33:44:01", -55);
		hear("00:11:22:33:44:02", -56);
		hear("00:11:22:33:44:03", -69);
		hear("00:11:22:33:44:04", -70);
		Host.idle(1);
		// The bands are -55 and above "Très proche", -56 to -69 "Proche", and -70 and below
		// "Éloigné". The rows follow the order in which the devices were heard.
		assertEquals("Très proche -55 db", row(main, 0, R.id.rssi));
		assertEquals("Proche -56 db", row(main, 1, R.id.rssi));
		assertEquals("Proche -69 db", row(main, 2, R.id.rssi));
		assertEquals("Éloigné -70 db", row(main, 3, R.id.rssi));
	}

	@Test
	public void noticeOpensTheManual() {
		MainActivity main = Host.start(null);
		main.findViewById(R.id.btnNotice).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// Only the ACTION_VIEW intent is inspected: its data must end in manual.pdf. Nothing is
		// resolved to a viewer.
		assertTrue(next.getDataString().endsWith("manual.pdf"));
	}
}
