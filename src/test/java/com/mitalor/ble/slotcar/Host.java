package com.mitalor.ble.slotcar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mitalor.ble.common.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import bench.SlotCarBench;

/** Android's part, played under Robolectric for the start and the tests. */
class Host {
	static final String ADDRESS = "C4:BE:84:3A:10:01";
	/** The screen started last, for turning the phone. */
	static ActivityController<?> screen;

	static SlotCarBench bench() {
		return new SlotCarBench("Le Bench", ADDRESS, -48);
	}

	/** Bluetooth on, the service ready for MainActivity's bind, the bench in range, the launcher started. */
	static MainActivity start(SlotCarBench bench) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		if (bench != null)
			bench.putInRange();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		screen = main;
		return main.get();
	}

	/** Scans, taps the first bench listed and opens the bench screen that MainActivity starts. */
	static DeviceActivity connect(MainActivity main) {
		main.findViewById(R.id.btn_scan).performClick();
		idle(1.5);
		ListView list = main.findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(0.5);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
		screen = device;
		idle(1);
		return device.get();
	}

	/** The colour of a plain shape background: the lights, the program buttons. */
	static int color(View view) {
		return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
	}

	/** Lets the given seconds pass on the main looper's clock. */
	static void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** Waits, in real time as the app's own threads run, until the condition holds or 15 s are up. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(0.1);
		}
		return condition.getAsBoolean();
	}

	static void picture(android.app.Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
