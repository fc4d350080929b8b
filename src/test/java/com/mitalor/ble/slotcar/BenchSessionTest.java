/*
 * Drives the whole app under Robolectric against a SlotCarBench. Host.start launches MainActivity,
 * and Host.connect scans, taps the first bench and opens the DeviceActivity it starts. The
 * assertions read the views, the latest dialog and what the bench recorded for each
 * characteristic. Looper time passes through Host.idle. Host.waitFor is used where the app's own
 * threads must run in real time. The pages are reached through their static mInstance fields and
 * the connection through BluetoothLeService.getBtGatt.
 */
package com.mitalor.ble.slotcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitalor.ble.common.BluetoothLeService;
import com.mitalor.ble.common.GattInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

import bench.SlotCarBench;

/** The bench session, its access code, readings, status and the way back. */
@RunWith(RobolectricTestRunner.class)
public class BenchSessionTest {

	private static String text(TextView view) {
		return view.getText().toString();
	}

	/**
	 * Reads a text view of the most recent dialog, which in these tests is the access code dialog.
	 */
	private static String dialogText(int id) {
		return text((TextView) ShadowDialog.getLatestDialog().findViewById(id));
	}

	/**
	 * Types the code and presses valider. Half a second of looper time then passes, so the write
	 * to the bench and the bench's answer are handled before anything is asserted.
	 */
	private static void enterCode(String code) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edCode)).setText(code);
		dialog.findViewById(R.id.valider).performClick();
		Host.idle(0.5);
	}

	/**
	 * Reads the client characteristic configuration descriptor on the bench's service. It holds
	 * ENABLE_NOTIFICATION_VALUE once the app has turned notifications on for that characteristic.
	 */
	private static byte[] notification(UUID uuid) {
		return BluetoothLeService.getBtGatt().getService(slotcar.UUID_SLOTCAR_SERV).getCharacteristic(uuid)
				.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG).getValue();
	}

	@Test
	public void sessionStartReadsTheBenchSelectsManualAndAsksForTheCode() {
		SlotCarBench bench = Host.bench();
		MainActivity main = Host.start(bench);
		Host.connect(main);
		// The firmware version read by DeviceActivity appears on the scan screen through
		// MainActivity.setFW.
		assertEquals("1.3", text(main.findViewById(R.id.fwinst)));
		// The first program written is 1, which selects manual.
		assertArrayEquals(new byte[] {1}, bench.writes(slotcar.UUID_SLOTCAR_PROGRAM).get(0));
		assertArrayEquals(new byte[] {(byte) 0x94, 0x12, (byte) 0xC3, (byte) 0xB0}, bench.writes(slotcar.UUID_SLOTCAR_PASSWORD).get(0));
		// Status, measurement and password are the characteristics whose notifications must be on.
		for (UUID uuid : new UUID[] {slotcar.UUID_SLOTCAR_STATUS, slotcar.UUID_SLOTCAR_MEASUREMENT, slotcar.UUID_SLOTCAR_PASSWORD})
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notification(uuid));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aBenchWithoutCodeGetsTheChosenOne() {
		SlotCarBench bench = Host.bench();
		DeviceActivity device = Host.connect(Host.start(bench));
		// A bench with no code yet gets the choose-code message.
		assertEquals(device.getString(R.string.dialog_choose_code), dialogText(R.id.tvError));
		enterCode("4321");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4321, bench.code);
		// The chosen code is saved for the bench's address as well as written to the bench.
		assertEquals(4321, device.GetAdressCode(Host.ADDRESS));
	}

	@Test
	public void aBenchWhoseCodeIsNotSavedAsksForIt() {
		SlotCarBench bench = Host.bench();
		// The bench has a code, but the phone has none saved for it, so the dialog reports the
		// code as invalid.
		bench.code = 1234;
		DeviceActivity device = Host.connect(Host.start(bench));
		assertEquals(device.getString(R.string.dialog_code_invalid), dialogText(R.id.tvError));
		// An empty code and a wrong one both leave the dialog open and the bench's code unchanged.
		enterCode("");
		enterCode("99");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1234, bench.code);
		enterCode("1234");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1234, device.GetAdressCode(Host.ADDRESS));
	}

	@Test
	public void aSavedMatchingCodeOpensNoDialog() {
		SlotCarBench bench = Host.bench();
		bench.code = 1234;
		MainActivity main = Host.start(bench);
		// Saved codes live under AdresseCode as a JSON array of objects that map an address to its
		// code as a string. A matching entry means no dialog is created at all, so getLatestDialog
		// returns null.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("AdresseCode", "[{\"" + Host.ADDRESS + "\":\"1234\"}]").commit();
		Host.connect(main);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void measurementsDriveTheReadingsOnEveryLoadedPage() {
		DeviceActivity device = Host.connect(Host.start(Host.bench()));
		// Full throttle, after which the bench answers with measurements.
		DeviceView.mInstance.btn100p.performClick();
		Host.idle(0.5);
		for (TextView voltage : new TextView[] {DeviceView.mInstance.tvVoltage, DeviceView2.mInstance.tvVoltage})
			assertEquals("12.00V", text(voltage));
		assertEquals("300.0mA", text(DeviceView2.mInstance.tvCurrent));
		// 3.60W is 12.00 V times 300 mA, that is 12 × 0.3 = 3.6.
		assertEquals("3.60W", text(DeviceView.mInstance.tvRGM));
		// 83 is what Conversion.Pourcentage(12, 9, 12.6) gives: (12 − 9) × 100 / 3.6 = 83.3.
		assertEquals("83%", text(DeviceView.mInstance.tvBatt));
		assertEquals(25000, (int) ReflectionHelpers.getField(DeviceView2.mInstance.arc_progress, "mProgress"));
		assertEquals(device.getString(R.string.view_arc_lib1), text(DeviceView.mInstance.arc_lib));
		DeviceView view = DeviceView.mInstance;
		// Each bar's width is its full bar's width scaled and cut to an int: 12 / 12.6 for the
		// voltage and 300 / 400 for the current. The current bar is measured against the first
		// page's full bar.
		assertEquals((int) (view.Voltfull.getWidth() * (12 / 12.6)), view.Volt.getLayoutParams().width);
		assertEquals((int) (view.Ampfull.getWidth() * 300 / 400.0), DeviceView2.mInstance.Amp.getLayoutParams().width);
	}

	@Test
	public void everyPageHasTheReadingsFromTheStartAndNoneIsRebuilt() {
		SlotCarBench bench = Host.bench();
		DeviceActivity device = Host.connect(Host.start(bench));
		DeviceView3 page3 = DeviceView3.mInstance;
		// Page three belongs to the bench screen from the start, not from the first swipe to it.
		assertSame(device, page3.getActivity());
		// With no throttle set, page three still shows the zero readings and the battery level.
		assertEquals("0.00V", text(page3.tvVoltage));
		assertEquals("0.0mA", text(page3.tvCurrent));
		assertEquals("83%", text(page3.tvBatt));
		assertEquals(device.getString(R.string.view_arc_lib1), text(page3.arc_lib));
		((SeekBar) DeviceView.mInstance.getView().findViewById(R.id.seekBar)).setProgress(46);
		DeviceView.mInstance.btnStop.performClick();
		// Counts the orders written so far, so the swipes that follow can be checked to write
		// none.
		int orders = bench.writes(slotcar.UUID_SLOTCAR_ORDER).size();
		device.mViewPager.setCurrentItem(2);
		Host.idle(0.5);
		device.mViewPager.setCurrentItem(0);
		Host.idle(0.5);
		// Swiping to page three and back wrote no order, so no page was rebuilt and re-sent its
		// throttle.
		assertEquals(orders, bench.writes(slotcar.UUID_SLOTCAR_ORDER).size());
	}

	@Test
	public void turningThePhoneKeepsBothScreensWorking() {
		SlotCarBench bench = Host.bench();
		MainActivity main = Host.start(bench);
		// Rotates the scan screen before connecting and the bench screen after it.
		RuntimeEnvironment.setQualifiers("+land");
		Host.screen.configurationChange();
		Host.connect(main);
		RuntimeEnvironment.setQualifiers("+port");
		Host.screen.configurationChange();
		((SeekBar) DeviceView.mInstance.getView().findViewById(R.id.seekBar)).setProgress(50);
		List<byte[]> orders = bench.writes(slotcar.UUID_SLOTCAR_ORDER);
		// After both rotations the throttle still writes its order, and the connection is still
		// open.
		assertArrayEquals(new byte[] {50, 0}, orders.get(orders.size() - 1));
		assertNotNull(BluetoothLeService.getBtGatt());
	}

	@Test
	public void statusDrivesLightsProgramButtonProgressAndRemainingTime() throws Exception {
		DeviceActivity device = Host.connect(Host.start(Host.bench()));
		DeviceView2 page = DeviceView2.mInstance;
		page.btnProgCourt.performClick();
		// The program is loaded behind a progress dialog that is closed from another thread, so
		// this waits in real time.
		assertTrue(Host.waitFor(() -> !page.progressDialog.isShowing()));
		page.btnSart.performClick();
		Host.idle(18);
		assertEquals(0xFF43A047, Host.color(DeviceView.mInstance.rGreen));
		assertEquals(0xFF9E9E9E, Host.color(page.rRed));
		assertEquals(0xFFFFD600, Host.color(page.btnProgCourt));
		assertEquals(Color.BLACK, page.btnProgCourt.getCurrentTextColor());
		assertEquals(0xFF5D5A3C, Host.color(page.btnProgComplet));
		// A progress of 10.00% sets the progress bar to a tenth of its full width.
		assertEquals("10.00%", text(page.tvProg));
		assertEquals(page.Progfull.getWidth() / 10, page.Prog.getLayoutParams().width);
		assertEquals("00:02:42", text(page.strElapsed));
	}

	@Test
	public void backReturnsToTheScanScreenWithTheSlide() throws Exception {
		MainActivity main = Host.start(Host.bench());
		DeviceActivity device = Host.connect(main);
		device.onBackPressed();
		assertTrue(device.isFinishing());
		assertEquals(R.anim.slide_from_left, shadowOf(device).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_to_right, shadowOf(device).getPendingTransitionExitAnimationResourceId());
		// Delivers the result to MainActivity by hand. Its onActivityResult disconnects and
		// empties the device list.
		shadowOf(main).receiveResult(device.getIntent(), Activity.RESULT_CANCELED, null);
		assertNull(BluetoothLeService.getBtGatt());
		assertEquals(0, main.getDeviceInfoList().size());
		long clocks = clocks();
		Host.screen.destroy();
		// Destroying the bench screen ends its clock thread, so one fewer is alive.
		assertTrue(Host.waitFor(() -> clocks() == clocks - 1));
	}

	/** The live clock threads of DeviceActivity screens. */
	private static long clocks() {
		// Counts live threads whose class is declared inside DeviceActivity.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == DeviceActivity.class).count();
	}
}
