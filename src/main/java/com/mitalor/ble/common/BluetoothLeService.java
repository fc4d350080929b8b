/*
 * Keeps one GATT connection, opened by connect, and turns each callback from it into a broadcast
 * intent for any receiver registered for these actions. The connection sits in a static field, so
 * getBtGatt and getInstance reach it from anywhere in the process without a binding. connect first
 * closes any earlier connection. disconnect, close and onDestroy all leave the static field null.
 * Clients bind through LocalBinder to get the running instance.
 */
package com.mitalor.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Holds the GATT connection to one bench and broadcasts what happens on it: connection changes,
 * the end of the service discovery, and each characteristic read, write and notification.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	/**
	 * Every broadcast carries EXTRA_STATUS. The connection actions also carry EXTRA_ADDRESS, and
	 * the characteristic actions carry EXTRA_UUID and EXTRA_DATA.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.android.ble.common.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.android.ble.common.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_READ = "com.android.ble.common.ACTION_DATA_READ";
	public final static String ACTION_DATA_NOTIFY = "com.android.ble.common.ACTION_DATA_NOTIFY";
	public final static String ACTION_DATA_WRITE = "com.android.ble.common.ACTION_DATA_WRITE";
	public final static String EXTRA_DATA = "com.android.ble.common.EXTRA_DATA";
	public final static String EXTRA_UUID = "com.android.ble.common.EXTRA_UUID";
	public final static String EXTRA_STATUS = "com.android.ble.common.EXTRA_STATUS";
	public final static String EXTRA_ADDRESS = "com.android.ble.common.EXTRA_ADDRESS";

	/**
	 * Set only in onCreate, so getInstance returns null until an instance has been created.
	 */
	private static BluetoothLeService mThis = null;
	/**
	 * Static, so it is shared by every instance and read by getBtGatt. It is null whenever no
	 * connection is open.
	 */
	private static BluetoothGatt mBluetoothGatt = null;
	private BluetoothAdapter mBtAdapter = null;
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange " + status + " " + newState);
			// Any new state other than STATE_CONNECTED, including a failed attempt, is broadcast
			// as ACTION_GATT_DISCONNECTED. The raw status travels in EXTRA_STATUS.
			Intent intent = new Intent(newState == BluetoothProfile.STATE_CONNECTED ? ACTION_GATT_CONNECTED : ACTION_GATT_DISCONNECTED);
			intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
			intent.putExtra(EXTRA_STATUS, status);
			sendBroadcast(intent);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
			intent.putExtra(EXTRA_STATUS, status);
			sendBroadcast(intent);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// A notification has no status of its own, so GATT_SUCCESS is sent, which keeps its
			// extras the same as those of reads and writes.
			broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			broadcastUpdate(ACTION_DATA_READ, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
		}
	};

	/**
	 * Receivers get the UUID as a string and the characteristic's value as it is when the callback
	 * runs.
	 */
	private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic, int status) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
	}

	/**
	 * getService hands back the service object itself, so the binder serves only clients in this
	 * process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;
		// The adapter that connect uses to look up a device by address.
		mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Closes the connection, so the static field holds no GATT once the service is gone.
		close();
		super.onDestroy();
	}

	public static BluetoothLeService getInstance() {
		return mThis;
	}

	public static BluetoothGatt getBtGatt() {
		return mBluetoothGatt;
	}

	/**
	 * Opens a GATT connection to the device; ACTION_GATT_CONNECTED follows once it is up.
	 */
	public boolean connect(String address) {
		// Closing first means a second connect replaces the earlier connection instead of keeping
		// two. The old device gets close() only, with no disconnect().
		close();
		BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		// autoConnect is false, so a direct attempt is made. True is returned when connectGatt
		// gave an object, not when the link is up; that is reported later through
		// onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
		close();
	}

	private void close() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public int getNumServices() {
		// Returns 0 with no connection. Otherwise it returns the services found by discovery,
		// which is empty until discovery has finished.
		return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt.getServices();
	}
}
