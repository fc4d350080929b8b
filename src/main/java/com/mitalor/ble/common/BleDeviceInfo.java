package com.mitalor.ble.common;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with the signal strength it was heard at.
 */
public class BleDeviceInfo {
	private BluetoothDevice mBtDevice;
	private int mRssi;

	public BleDeviceInfo(BluetoothDevice device, int rssi) {
		mBtDevice = device;
		mRssi = rssi;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBtDevice;
	}

	public int getRssi() {
		return mRssi;
	}
}
