/*
 * Models the bench's state as a program number, a run state, a regime and elapsed seconds, all
 * changed by the app's characteristic writes. The wrapped GATT callback records each write in
 * onWrite before passing it on to the app's callback. After most writes, notifyState posts fresh
 * STATUS and MEASUREMENT values; PARAMETERS and PASSWORD writes return before that step. During a
 * run, mTick advances one second at a time and takes each new regime from step(), which walks the
 * blocks that block() builds, until the program's total length is reached. notify() only calls the
 * app's onCharacteristicChanged while the gatt is connected and the CCC descriptor holds the
 * enable-notification value.
 */
package bench;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.mitalor.ble.slotcar.slotcar;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the slot-car test bench, a Bluetooth LE device, on Robolectric's Bluetooth shadows.
 * It advertises to the app's LE scan, offers the slot-car service on the app's connectGatt, answers
 * reads from its state and reacts to each write as the app expects, and notifies STATUS and
 * MEASUREMENT on the main looper, so that Robolectric's clock runs its programs.
 */
public class SlotCarBench {
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
	/** Steps of the fixed programs 2 (short) to 5 (simulation): percent and seconds, four a block. */
	private static final int[][][] PROGRAMS = {null, null,
			{{20, 30}, {50, 60}, {80, 60}, {100, 30}},
			{{10, 60}, {30, 120}, {50, 120}, {60, 120}, {70, 120}, {80, 120}, {90, 60}, {100, 60}},
			{{50, 5}, {100, 5}, {50, 5}, {0, 5}},
			{{30, 20}, {80, 10}, {40, 20}, {100, 10}}};

	private final String mName;
	private final String mAddress;
	private final int mRssi;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final Map<UUID, List<byte[]>> mWrites = new HashMap<UUID, List<byte[]>>();
	private final Map<Integer, byte[]> mCustom = new HashMap<Integer, byte[]>();
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;
	private BluetoothGattService mService;
	private int mProgram = 1, mState = 1, mRegime = 0, mElapsed = 0;
	private boolean mTakeCode = false;
	/** The access code the bench holds; -1 for none. */
	public int code = -1;

	public SlotCarBench(String name, String address, int rssi) {
		mName = name;
		mAddress = address;
		mRssi = rssi;
	}

	/** Switches the bench on: from now on it advertises once a second and accepts connections. */
	public void putInRange() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothDevice device = adapter.getRemoteDevice(mAddress);
		shadowOf(device).setName(mName);
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
		mMain.post(new Runnable() {
			@Override
			public void run() {
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
					cb.onLeScan(device, mRssi, new byte[0]);
				mMain.postDelayed(this, 1000);
			}
		});
	}

	/** What the app wrote to a characteristic, oldest first. */
	public synchronized List<byte[]> writes(UUID uuid) {
		return new ArrayList<>(mWrites.getOrDefault(uuid, new ArrayList<byte[]>()));
	}

	private void onConnectGatt(BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		mGatt = gatt;
		mApp = shadow.getGattCallback();
		mService = new BluetoothGattService(slotcar.UUID_SLOTCAR_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(slotcar.UUID_SLOTCAR_STATUS, READ | NOTIFY);
		addCharacteristic(slotcar.UUID_SLOTCAR_MEASUREMENT, READ | NOTIFY);
		addCharacteristic(slotcar.UUID_SLOTCAR_FACTORY, READ).setValue(new byte[] {3, 1, (byte) 0xE8, 3, (byte) 200, 0});
		addCharacteristic(slotcar.UUID_SLOTCAR_EXCEPTION, READ).setValue(new byte[] {0});
		addCharacteristic(slotcar.UUID_SLOTCAR_REQUEST, WRITE);
		addCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM, WRITE);
		addCharacteristic(slotcar.UUID_SLOTCAR_ORDER, WRITE);
		addCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS, READ | WRITE);
		addCharacteristic(slotcar.UUID_SLOTCAR_PASSWORD, WRITE | NOTIFY);
		shadow.addDiscoverableService(mService);
		for (BluetoothGattCharacteristic c : mService.getCharacteristics())
			shadow.allowCharacteristicNotification(c);
		notifyState();
		// Sees each write before the app's own callback does.
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				mApp.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				mApp.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				mApp.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				mApp.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				onWrite(c.getUuid(), c.getValue());
				mApp.onCharacteristicWrite(g, c, status);
			}
		});
		// connectGatt has not returned yet.
		mMain.post(() -> shadow.notifyConnection(mAddress));
	}

	private BluetoothGattCharacteristic addCharacteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
		if ((properties & NOTIFY) != 0)
			c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		mService.addCharacteristic(c);
		return c;
	}

	private synchronized void onWrite(UUID uuid, byte[] v) {
		mWrites.computeIfAbsent(uuid, u -> new ArrayList<byte[]>()).add(v);
		if (uuid.equals(slotcar.UUID_SLOTCAR_PROGRAM)) {
			mProgram = v[0];
			stop();
		} else if (uuid.equals(slotcar.UUID_SLOTCAR_ORDER)) {
			mRegime = v[0] & 0xFF;
			if (mProgram == 1)
				mState = mRegime > 0 ? 2 : 1;
		} else if (uuid.equals(slotcar.UUID_SLOTCAR_REQUEST)) {
			if (v[0] == 1 && mProgram > 1 && mState != 2) {
				mState = 2;
				mRegime = step(mElapsed)[0];
				mMain.postDelayed(mTick, 1000);
			} else if (v[0] == 2 && mState == 2) {
				mState = 3;
				mMain.removeCallbacks(mTick);
			} else if (v[0] == 3) {
				stop();
			}
		} else if (uuid.equals(slotcar.UUID_SLOTCAR_PARAMETERS)) {
			if (v.length == 1) {
				mCustom.clear();
			} else if (v.length == 5 && v[1] == 0 && v[2] == 0 && v[3] == 0 && v[4] == 0) {
				mService.getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS).setValue(block(v[0]));
			} else {
				mCustom.put((int) v[0], Arrays.copyOfRange(v, 1, 17));
			}
			return;
		} else if (uuid.equals(slotcar.UUID_SLOTCAR_PASSWORD)) {
			int answer;
			if (mTakeCode) {
				code = le(v, 0, 4);
				mTakeCode = false;
				answer = 0x794DACE2;
			} else if (le(v, 0, 4) == 0xB0C31294) {
				answer = code < 0 ? 0xDEADC0DE : code;
			} else if (le(v, 0, 4) == 0xDF445AF2) {
				mTakeCode = true;
				answer = 0xE578BCA9;
			} else {
				return;
			}
			final byte[] value = bytes(4, answer);
			mMain.post(() -> notify(slotcar.UUID_SLOTCAR_PASSWORD, value));
			return;
		}
		notifyState();
	}

	private void stop() {
		mState = 1;
		mElapsed = 0;
		mRegime = 0;
		mMain.removeCallbacks(mTick);
	}

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			synchronized (SlotCarBench.this) {
				mElapsed++;
				if (mElapsed >= step(-1)[1]) {
					stop();
				} else {
					mRegime = step(mElapsed)[0];
					mMain.postDelayed(this, 1000);
				}
				notifyState();
			}
		}
	};

	/** Block n of the current program: n, then four steps of percent, transition and hundredths. */
	private byte[] block(int n) {
		if (mProgram == 6 && mCustom.containsKey(n)) {
			byte[] b = new byte[17];
			b[0] = (byte) n;
			System.arraycopy(mCustom.get(n), 0, b, 1, 16);
			return b;
		}
		int[][] steps = mProgram >= 2 && mProgram <= 5 ? PROGRAMS[mProgram] : new int[0][];
		byte[] b = bytes(1, n);
		for (int i = 0; i < 4; i++) {
			int s = (n - 1) * 4 + i;
			int step = s < steps.length ? steps[s][0] << 24 | 1 << 20 | steps[s][1] * 100 : i == 0 ? 6 << 20 : 0;
			b = concat(b, bytes(4, step));
		}
		return b;
	}

	/** The percent of the step running at the given second, and the program's length in seconds. */
	private int[] step(int second) {
		int end = 0, percent = -1;
		for (int n = 1; n < 20; n++) {
			byte[] b = block(n);
			for (int i = 1; i < 17; i += 4) {
				int step = le(b, i, 4);
				if ((step >> 20 & 0xF) == 6)
					return new int[] {Math.max(percent, 0), end};
				end += (step & 0xFFFFF) / 100;
				if (percent < 0 && second < end)
					percent = step >>> 24;
			}
		}
		return new int[] {Math.max(percent, 0), end};
	}

	private void notifyState() {
		int total = step(-1)[1];
		final byte[] status = concat(bytes(1, mState << 4 | mProgram), concat(bytes(3, total), bytes(3, mElapsed)));
		final byte[] measurement = concat(bytes(2, 1200), concat(bytes(2, 15 * mRegime), concat(bytes(2, 250 * mRegime), bytes(1, mRegime))));
		mMain.post(() -> {
			notify(slotcar.UUID_SLOTCAR_STATUS, status);
			notify(slotcar.UUID_SLOTCAR_MEASUREMENT, measurement);
		});
	}

	/** Sets the value that reads return, and notifies it when the app has enabled notifications. */
	private void notify(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = mService.getCharacteristic(uuid);
		c.setValue(value);
		if (shadowOf(mGatt).isConnected() && Arrays.equals(c.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
			mApp.onCharacteristicChanged(mGatt, c);
	}

	private static byte[] bytes(int length, int value) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (value >> 8 * i);
		return b;
	}

	private static int le(byte[] b, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = value << 8 | (b[offset + i] & 0xFF);
		return value;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
