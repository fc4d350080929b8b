/*
 * Opens the app as a user would, with one bench named "Le Bench" at -48 dBm, then taps Scan. It
 * saves a picture of the screen before and after the tap under target/ and prints every listed
 * row, asserting nothing. NATIVE graphics mode renders real pixels for the pictures.
 */
package com.mitalor.ble.slotcar;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bench.SlotCarBench;

/** The start (no test): the app as a user opens it and taps Scan, with one bench in range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity main = Host.start(new SlotCarBench("Le Bench", "C4:BE:84:3A:10:01", -48));
		Host.idle(0.5);
		Host.picture(main, "target/start-1.png");
		main.findViewById(R.id.btn_scan).performClick();
		Host.idle(2);
		Host.picture(main, "target/start-2.png");
		System.out.println("Pictures: target/start-1.png (start), target/start-2.png (after Scan)");
		ListView list = main.findViewById(R.id.device_list);
		// Walks the children the ListView has laid out, so only rows actually drawn are printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			System.out.println("Listed: " + ((TextView) row.findViewById(R.id.descr)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.adr)).getText() + " | " + ((TextView) row.findViewById(R.id.rssi)).getText());
		}
	}
}
