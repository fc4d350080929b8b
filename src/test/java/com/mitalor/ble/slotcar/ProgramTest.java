/*
 * Tests the throttle, the speed display settings and the programs under Robolectric. Each test
 * connects through Host to the SlotCarBench in the field, then presses the page widgets. Most
 * checks read what the bench recorded for a characteristic, usually its last write, and the points
 * the graph was given. Programs load behind a progress dialog that another thread closes, so
 * waitForTheProgressDialog polls in real time before anything is asserted.
 */
package com.mitalor.ble.slotcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;
import com.mitalor.ble.common.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import bench.SlotCarBench;

/** The throttle, speed display settings and the programs. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own bench.
	 */
	private SlotCarBench bench = Host.bench();

	/**
	 * Throws IndexOutOfBoundsException if nothing was written to that characteristic.
	 */
	private byte[] last(UUID uuid) {
		List<byte[]> writes = bench.writes(uuid);
		return writes.get(writes.size() - 1);
	}

	private static List<String> points(Series<?> series) {
		List<String> points = new ArrayList<>();
		// The range −1 to 1000 takes in every point of the programs used here. Each point becomes
		// x, then y cut to an int, for example "0.5:20".
		for (Iterator<? extends DataPointInterface> it = series.getValues(-1, 1000); it.hasNext(); ) {
			DataPointInterface p = it.next();
			points.add(p.getX() + ":" + (int) p.getY());
		}
		return points;
	}

	/**
	 * After the dialog closes, half a second of looper time lets the main-thread updates that
	 * follow it run.
	 */
	private static void waitForTheProgressDialog(DeviceView2 page) throws Exception {
		assertTrue(Host.waitFor(() -> !page.progressDialog.isShowing()));
		Host.idle(0.5);
	}

	@Test
	public void manualThrottleWritesTheRegimeMovesTheLabelAndRunsTheClock() throws Exception {
		Host.connect(Host.start(bench));
		DeviceView page = DeviceView.mInstance;
		SeekBar seekBar = page.getView().findViewById(R.id.seekBar);
		seekBar.setProgress(50);
		// An order is two bytes, the throttle and then 0.
		assertArrayEquals(new byte[] {50, 0}, last(slotcar.UUID_SLOTCAR_ORDER));
		assertEquals("50", page.seekbarfloattxt.getText().toString());
		// The floating label sits at −8 plus the throttle's share of the seekbarp width. With a
		// width of 400, a throttle of 50 gives 192.
		assertEquals(-8 + 50 * page.seekbarp.getWidth() / 100f, page.seekbarc.getX(), 0.01);
		Host.idle(0.5);
		// The elapsed clock runs on its own thread, so this waits in real time for two seconds to
		// show.
		assertTrue(Host.waitFor(() -> page.strElapsed.getText().toString().compareTo("00:00:02") >= 0));
		page.btnStop.performClick();
		assertArrayEquals(new byte[] {0, 0}, last(slotcar.UUID_SLOTCAR_ORDER));
		assertEquals("0", page.seekbarfloattxt.getText().toString());
		page.btn100p.performClick();
		assertArrayEquals(new byte[] {100, 0}, last(slotcar.UUID_SLOTCAR_ORDER));
		assertEquals("100", page.seekbarfloattxt.getText().toString());
		// At 100 the label is fully on screen: its visible rectangle is as wide as the label
		// itself.
		Rect shown = new Rect();
		assertTrue(page.seekbarfloattxt.getGlobalVisibleRect(shown));
		assertEquals(page.seekbarfloattxt.getWidth(), shown.width());
	}

	@Test
	public void throttleSnapsNearItsEndsAndFirstSelectsManual() throws Exception {
		DeviceActivity device = Host.connect(Host.start(bench));
		SeekBar seekBar = DeviceView.mInstance.getView().findViewById(R.id.seekBar);
		// Values near the ends snap to them: 97 writes 100 and 4 writes 0.
		seekBar.setProgress(97);
		assertArrayEquals(new byte[] {100, 0}, last(slotcar.UUID_SLOTCAR_ORDER));
		seekBar.setProgress(4);
		assertArrayEquals(new byte[] {0, 0}, last(slotcar.UUID_SLOTCAR_ORDER));
		DeviceView2.mInstance.btnProgCourt.performClick();
		waitForTheProgressDialog(DeviceView2.mInstance);
		int orders = bench.writes(slotcar.UUID_SLOTCAR_ORDER).size();
		seekBar.setProgress(60);
		// With a program running, moving the throttle writes no order. It selects program 1,
		// manual, instead.
		assertEquals(orders, bench.writes(slotcar.UUID_SLOTCAR_ORDER).size());
		assertArrayEquals(new byte[] {1}, last(slotcar.UUID_SLOTCAR_PROGRAM));
		assertEquals("1", device.aCpg);
	}

	@Test
	public void speedDisplaySettingsRejectBadInputAndRelabelTheArc() {
		DeviceActivity device = Host.connect(Host.start(bench));
		DeviceView.mInstance.arc_progress.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText pignon = dialog.findViewById(R.id.edPignon);
		EditText couronne = dialog.findViewById(R.id.edCouronne);
		EditText diam = dialog.findViewById(R.id.edDiam);
		// The dialog opens with the pinion value 9.
		assertEquals("9", pignon.getText().toString());
		// Four inputs are rejected: an empty pinion, pinion 15, crown 39 and diameter 99. Each one
		// shows the Saisie_invalide toast and leaves the dialog open.
		String[][] bad = {{"", "26", "135"}, {"15", "26", "135"}, {"10", "39", "135"}, {"10", "30", "99"}};
		for (String[] input : bad) {
			pignon.setText(input[0]);
			couronne.setText(input[1]);
			diam.setText(input[2]);
			dialog.findViewById(R.id.valider).performClick();
		}
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(device.getString(R.string.Saisie_invalide), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Pinion 10 and crown 30 are kept from the last rejected entry. Only the diameter is
		// changed, to 200.
		diam.setText("200");
		((RadioButton) dialog.findViewById(R.id.radioButton3)).setChecked(true);
		dialog.findViewById(R.id.valider).performClick();
		assertFalse(dialog.isShowing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device);
		assertEquals(10, prefs.getInt("edPignon", 0));
		assertEquals(30, prefs.getInt("edCouronne", 0));
		assertEquals(200, prefs.getInt("edDiam", 0));
		// radioButton3 is saved as RmRrKr 2, and it relabels the arc on the second page too.
		assertEquals(2, prefs.getInt("RmRrKr", 0));
		assertEquals(device.getString(R.string.view_arc_lib3), DeviceView2.mInstance.arc_lib.getText().toString());
		assertEquals(40, (int) ReflectionHelpers.getField(DeviceView.mInstance.arc_progress, "mMax"));
		DeviceView.mInstance.btn100p.performClick();
		Host.idle(0.5);
		assertEquals(31, (int) ReflectionHelpers.getField(DeviceView.mInstance.arc_progress, "mProgress"));
	}

	@Test
	public void shortAndCompleteProgramsAreReadFromTheBenchAndDrawn() throws Exception {
		DeviceActivity device = Host.connect(Host.start(bench));
		DeviceView2 page = DeviceView2.mInstance;
		page.btnProgCourt.performClick();
		waitForTheProgressDialog(page);
		assertArrayEquals(new byte[] {2}, last(slotcar.UUID_SLOTCAR_PROGRAM));
		// The short program is read as program 2, and its points are drawn as minutes against
		// percent.
		assertEquals(List.of("0.0:0", "0.5:20", "1.5:50", "2.5:80", "3.0:100"), points(page.graph.getSeries().get(0)));
		page.btnProgComplet.performClick();
		waitForTheProgressDialog(page);
		assertArrayEquals(new byte[] {3}, last(slotcar.UUID_SLOTCAR_PROGRAM));
		assertEquals(List.of("0.0:0", "1.0:10", "3.0:30", "5.0:50", "7.0:60", "9.0:70", "11.0:80", "12.0:90", "13.0:100"),
				points(page.graph.getSeries().get(0)));
		// The x axis ends at the last point, minute 13.
		assertEquals(13, page.graph.getViewport().getMaxX(false), 0);
		List<byte[]> blocks = bench.writes(slotcar.UUID_SLOTCAR_PARAMETERS);
		assertEquals(5, blocks.size());
		assertArrayEquals(new byte[] {3, 0, 0, 0, 0}, blocks.get(4));
		// A program of ten blocks or more: block 9 asks for block 10 as the byte 10.
		BluetoothGatt gatt = BluetoothLeService.getBtGatt();
		BluetoothGattCharacteristic parameters = gatt.getService(slotcar.UUID_SLOTCAR_SERV).getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS);
		// A block numbered 9 followed by four steps. readCharacteristic makes the bench answer, so
		// the app handles it as it would a real read.
		parameters.setValue(new byte[] {9, 0, 0, 0x10, 10, 0, 0, 0x10, 20, 0, 0, 0x10, 30, 0, 0, 0x10, 40});
		gatt.readCharacteristic(parameters);
		Host.idle(1);
		// The next block is asked for as the single byte 10, not as the digits 1 and 0.
		assertArrayEquals(new byte[] {10, 0, 0, 0, 0}, last(slotcar.UUID_SLOTCAR_PARAMETERS));
	}

	@Test
	public void persoSendsTheSavedStepsSelectsProgramSixAndDrawsThem() throws Exception {
		MainActivity main = Host.start(bench);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(main).edit();
		ByteBuffer[] blocks = new ByteBuffer[3];
		// Twelve steps go into three blocks of four. Each block is 17 bytes: the block number,
		// then four little-endian ints.
		for (int i = 1; i <= 12; i++) {
			int n = (i - 1) / 4;
			if (blocks[n] == null)
				blocks[n] = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN).put((byte) (n + 1));
			editor.putInt("ep" + i, 5 * i).putInt("em" + i, i).putInt("es" + i, 15);
			// A step packs its power above bit 24, then 1 << 20, then its time in hundredths of a
			// second. Step 1, with 1 min 15 s, gives 5 << 24 | 1 << 20 | 7500.
			blocks[n].putInt(5 * i << 24 | 1 << 20 | (i * 60 + 15) * 100);
		}
		editor.commit();
		DeviceActivity device = Host.connect(main);
		DeviceView2 page = DeviceView2.mInstance;
		page.btnPerso.performClick();
		waitForTheProgressDialog(page);
		List<byte[]> writes = bench.writes(slotcar.UUID_SLOTCAR_PARAMETERS);
		// The upload starts with the single byte 0, followed by the three blocks.
		assertArrayEquals(new byte[] {0}, writes.get(0));
		for (int n = 1; n <= 3; n++)
			assertArrayEquals(blocks[n - 1].array(), writes.get(n));
		assertArrayEquals(new byte[] {4, 0, 0, 0x60, 0}, writes.get(4));
		// Perso is program 6, and its button turns yellow.
		assertArrayEquals(new byte[] {6}, last(slotcar.UUID_SLOTCAR_PROGRAM));
		assertEquals("6", device.aCpg);
		assertEquals(0xFFFFD600, Host.color(page.btnPerso));
		List<String> points = points(page.graph.getSeries().get(0));
		// Thirteen points: the start point plus one per step.
		assertEquals(13, points.size());
		assertEquals("1.25:5", points.get(1));
		// x counts minutes from the start of the program. Step 1 ends at 1.25 (75 s), and step 2
		// adds 2.25, which gives 3.5.
		assertEquals("3.5:10", points.get(2));
	}

	@Test
	public void persoEditorOpensFromTheGraphAndSavesAllSteps() throws Exception {
		Host.connect(Host.start(bench));
		DeviceView2 page = DeviceView2.mInstance;
		page.btnPerso.performClick();
		waitForTheProgressDialog(page);
		page.graph.performClick();
		Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
		// Clicking the graph starts Perso_Activity, built here from the intent that was started.
		ActivityController<Perso_Activity> editor = Robolectric.buildActivity(Perso_Activity.class, intent).setup();
		Perso_Activity perso = editor.get();
		perso.ep1.setText("");
		perso.em1.setText("2");
		perso.es12.setText("59");
		// The edits are made before a rotation, and perso is fetched again afterwards because the
		// activity is recreated.
		perso.ep3.requestFocus();
		RuntimeEnvironment.setQualifiers("+land");
		editor.configurationChange();
		perso = editor.get();
		perso.findViewById(R.id.buttonOK).performClick();
		assertTrue(perso.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(perso);
		// The emptied ep1 is saved as 10.
		assertEquals(10, prefs.getInt("ep1", 0));
		assertEquals(2, prefs.getInt("em1", 0));
		assertEquals(59, prefs.getInt("es12", 0));
		assertEquals(30, prefs.getInt("ep3", 0));
		assertEquals(100, prefs.getInt("ep12", 0));
		// Thirty-six keys: the power, minutes and seconds of each of the 12 steps.
		assertEquals(36, prefs.getAll().keySet().stream().filter(k -> k.matches("e[pms]\\d+")).count());
	}

	@Test
	public void startPauseAndStopSendTheirRequests() throws Exception {
		Host.connect(Host.start(bench));
		DeviceView2 page = DeviceView2.mInstance;
		page.btnProgCourt.performClick();
		waitForTheProgressDialog(page);
		page.btnSart.performClick();
		Host.idle(1.5);
		// The first press starts the program with request 1, and the green light comes on.
		assertArrayEquals(new byte[] {1}, last(slotcar.UUID_SLOTCAR_REQUEST));
		assertEquals(0xFF43A047, Host.color(page.rGreen));
		page.btnSart.performClick();
		Host.idle(0.5);
		// A second press pauses it with request 2 and the orange light. A third press resumes it
		// with request 1.
		assertArrayEquals(new byte[] {2}, last(slotcar.UUID_SLOTCAR_REQUEST));
		assertEquals(0xFFFB8C00, Host.color(page.rOrange));
		page.btnSart.performClick();
		Host.idle(0.5);
		assertArrayEquals(new byte[] {1}, last(slotcar.UUID_SLOTCAR_REQUEST));
		page.btnStop.performClick();
		Host.idle(0.5);
		// Stop sends request 3, turns the light red and puts the green one out.
		assertArrayEquals(new byte[] {3}, last(slotcar.UUID_SLOTCAR_REQUEST));
		assertEquals(0xFFE53935, Host.color(page.rRed));
		assertEquals(0xFF9E9E9E, Host.color(page.rGreen));
	}

	@Test
	public void checkAndSimulationRunOnThePageThree() {
		DeviceActivity device = Host.connect(Host.start(bench));
		// Page three holds the check and simulation programs, 4 and 5. Choosing one greys out the
		// other.
		device.mViewPager.setCurrentItem(2);
		Host.idle(0.5);
		DeviceView3 page = DeviceView3.mInstance;
		page.btnProgSimu.performClick();
		Host.idle(0.5);
		assertArrayEquals(new byte[] {5}, last(slotcar.UUID_SLOTCAR_PROGRAM));
		assertEquals(0xFFFFD600, Host.color(page.btnProgSimu));
		page.btnProgCheck.performClick();
		Host.idle(0.5);
		assertArrayEquals(new byte[] {4}, last(slotcar.UUID_SLOTCAR_PROGRAM));
		assertEquals(0xFFFFD600, Host.color(page.btnProgCheck));
		assertEquals(0xFF5D5A3C, Host.color(page.btnProgSimu));
		page.btnSart.performClick();
		Host.idle(6.2);
		// Progress and elapsed time show on page three, while the progress on page two stays at
		// 0.00%.
		assertEquals("30.00%", page.tvProg.getText().toString());
		assertEquals("00:00:14", page.strElapsed.getText().toString());
		assertEquals("0.00%", DeviceView2.mInstance.tvProg.getText().toString());
	}
}
