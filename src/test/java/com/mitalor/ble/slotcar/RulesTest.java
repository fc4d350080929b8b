/*
 * Robolectric tests of small rules the app relies on: hex helpers and the parameter-block parser
 * in DeviceActivity, the per-address code store in shared preferences, the entry checks and OK
 * button of Perso_Activity, the Pourcentage clamp and CustomTimer. Each test builds its own
 * objects, so no state carries from one test to the next. DeviceActivity is created with new and
 * never runs its lifecycle, so any field it needs, such as prefs, is set by hand. Perso_Activity
 * is instead built through setup() so that its views are bound.
 */
package com.mitalor.ble.slotcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.jjoe64.graphview.series.DataPoint;
import com.mitalor.util.Conversion;
import com.mitalor.util.CustomTimer;
import com.mitalor.util.CustomTimerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void hexHelpers() {
		// reverse swaps the order of two-digit byte pairs, not of characters: "a1b2c3d4" gives
		// "d4c3b2a1". An empty string stays empty and null gives null.
		assertEquals("d4c3b2a1", DeviceActivity.reverse("a1b2c3d4"));
		assertEquals("", DeviceActivity.reverse(""));
		assertNull(DeviceActivity.reverse(null));
		// 0xff does not fit a signed Java byte, so the expected value needs the cast and is -1.
		assertArrayEquals(new byte[] {0x0a, 0x1b, (byte) 0xff}, DeviceActivity.fromHexString("0a1bff"));
		// A lone digit still gives one byte, of that digit's value.
		assertArrayEquals(new byte[] {1}, DeviceActivity.hexStringToBytes("1"));
		assertArrayEquals(new byte[] {0x64, 0}, DeviceActivity.hexStringToBytes("6400"));
		// Upper and lower case digits are both accepted.
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xcd}, DeviceActivity.hexStringToBytes("ABcd"));
		// fail() throws an AssertionError, which is not a RuntimeException, so it is not swallowed
		// by the catch below and the test fails if no exception is raised.
		try {
			DeviceActivity.hexStringToBytes("0g");
			fail();
		} catch (RuntimeException expected) {
		}
		// The output is lower case with two digits per byte, so 0x0A keeps its leading zero.
		assertEquals("0af3", DeviceActivity.bytesToHexString(new byte[] {0x0A, (byte) 0xF3}));
		assertNull(DeviceActivity.bytesToHexString(null));
	}

	@Test
	public void readParamPlotsConstantStepsUntilTheEndMarker() {
		DeviceActivity device = new DeviceActivity();
		// 50% for 60 s, a linear step (neither drawn nor timed), 100% for 120 s, an empty step
		assertEquals(7, device.readParam("07" + "70171032" + "b80b2032" + "e02e1064" + "00000000"));
		// The range -1 to 100 covers every point. The first point is skipped unchecked, so only
		// the two constant steps are tested.
		Iterator<DataPoint> points = device.mLineGraphSeries.getValues(-1, 100);
		points.next();
		DataPoint first = points.next();
		DataPoint second = points.next();
		assertFalse(points.hasNext());
		// x is the step's end in minutes: 60 s gives 1, and 60 + 120 s gives 3. The 30 s linear
		// step adds no time.
		assertEquals(1, first.getX(), 0);
		assertEquals(50, first.getY(), 0);
		assertEquals(3, second.getX(), 0);
		assertEquals(100, second.getY(), 0);
		assertEquals(180, device.mTimeGraph);
		// "00006000" is 0x00600000, whose type nibble is 6, the end marker. That block yields -1
		// and mTimeGraph stays at 180, so its 60 s first step is not added.
		assertEquals(-1, device.readParam("08" + "70171032" + "00006000" + "00000000" + "00000000"));
		assertEquals(180, device.mTimeGraph);
	}

	@Test
	public void theCodeStoreKeepsOneEntryPerAddress() {
		DeviceActivity device = new DeviceActivity();
		device.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// An address that was never stored gives -1.
		assertEquals(-1, device.GetAdressCode("AA"));
		device.saveAdressCode("AA", 1111);
		device.saveAdressCode("BB", 2222);
		device.saveAdressCode("AA", 3333);
		assertEquals(3333, device.GetAdressCode("AA"));
		assertEquals(2222, device.GetAdressCode("BB"));
		assertEquals(-1, device.GetAdressCode("CC"));
		assertFalse(device.prefs.getString("AdresseCode", "").contains("1111"));
	}

	@Test
	public void persoRangesAndTheRestoreOfAnEmptiedField() {
		Perso_Activity perso = Robolectric.buildActivity(Perso_Activity.class).setup().get();
		// Each pair holds the highest accepted and the lowest refused value for ep3, em3 and es3.
		// The loop also checks that -1 is refused and 0 is accepted.
		int[][] ranges = {{100, 101}, {120, 121}, {59, 60}};
		for (int i = 0; i < 3; i++) {
			android.widget.EditText field = new android.widget.EditText[] {perso.ep3, perso.em3, perso.es3}[i];
			field.setText(String.valueOf(ranges[i][0]));
			assertTrue(check(perso, i, field));
			field.setText(String.valueOf(ranges[i][1]));
			assertFalse(check(perso, i, field));
			field.setText("-1");
			assertFalse(check(perso, i, field));
			field.setText("0");
			assertTrue(check(perso, i, field));
		}
		// Refused entries raise the Saisie_invalide toast, and only the latest toast is checked.
		assertEquals(perso.getString(R.string.Saisie_invalide), ShadowToast.getTextOfLatestToast());
		perso.ep3.setText("30");
		// Moving focus to es2 leaves it empty. Pressing OK then fills it back with 35, stores 35
		// under "es2" and finishes the activity.
		perso.es2.requestFocus();
		assertEquals("", perso.es2.getText().toString());
		perso.findViewById(R.id.buttonOK).performClick();
		assertEquals("35", perso.es2.getText().toString());
		assertEquals(35, PreferenceManager.getDefaultSharedPreferences(perso).getInt("es2", 0));
		assertTrue(perso.isFinishing());
	}

	/**
	 * Index 0 picks CrtlEP, 1 picks CrtlEM and any other index picks CrtlES, in the same order as
	 * the fields array at 88.
	 */
	private static boolean check(Perso_Activity perso, int kind, android.widget.EditText field) {
		return kind == 0 ? perso.CrtlEP(field) : kind == 1 ? perso.CrtlEM(field) : perso.CrtlES(field);
	}

	@Test
	public void pourcentageAtAndBeyondItsBounds() {
		// The value is mapped linearly between the bounds: (10.8 − 9) / (12.6 − 9) = 0.5, giving
		// 50. Values outside the bounds clamp to 0 or 100.
		assertEquals(0, Conversion.Pourcentage(9, 9, 12.6), 1e-9);
		assertEquals(50, Conversion.Pourcentage(10.8, 9, 12.6), 1e-9);
		assertEquals(100, Conversion.Pourcentage(12.6, 9, 12.6), 1e-9);
		assertEquals(0, Conversion.Pourcentage(8, 9, 12.6), 1e-9);
		assertEquals(100, Conversion.Pourcentage(13, 9, 12.6), 1e-9);
		// A zero-width range gives 0, even though 5 lies above it.
		assertEquals(0, Conversion.Pourcentage(5, 0, 0), 1e-9);
	}

	@Test
	public void customTimerTicksTimesOutOnceAndStops() throws Exception {
		AtomicInteger ticks = new AtomicInteger();
		AtomicInteger timeouts = new AtomicInteger();
		CustomTimerCallback callback = new CustomTimerCallback() {
			public void onTimeout() {
				timeouts.incrementAndGet();
			}

			public void onTick(int i) {
				ticks.set(i);
			}
		};
		// This timer runs to the end. The timer stopped right away must never time out, which is
		// why exactly one timeout is expected.
		new CustomTimer(null, 2, callback);
		CustomTimer stopped = new CustomTimer(null, 1, callback);
		stopped.stop();
		// Polls for up to 10 s (100 × 100 ms) for the first timeout.
		for (int i = 0; i < 100 && timeouts.get() == 0; i++)
			Thread.sleep(100);
		// ticks keeps only the latest tick, which must be 2 by the time the timeout fires.
		assertEquals(2, ticks.get());
		// The extra half second lets a late timeout from the stopped timer show up in the count.
		Thread.sleep(500);
		assertEquals(1, timeouts.get());
	}
}
