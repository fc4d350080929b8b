package com.mitalor.ble.slotcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mitalor.ble.common.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import bench.SlotCarBench;

/** Android's part, played under Robolectric for the start and the tests. */
class Host {

	/** Bluetooth on, the service ready for MainActivity's bind, the bench in range, the launcher started. */
	static MainActivity start(SlotCarBench bench) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		bench.putInRange();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** Lets the given seconds pass on the main looper's clock. */
	static void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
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
