package com.mitalor.ble.slotcar;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mitalor.ble.common.BleDeviceInfo;
import com.mitalor.ble.common.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the scan screen (ScanView). It scans for benches, connects to the one the user
 * taps through BluetoothLeService and then opens DeviceActivity.
 */
public class MainActivity extends ViewPagerActivity {
	private static final String TAG = "MainActivity";
	private static final int DEVICE_ACT_REQ = 0;

	/** The running instance, through which DeviceActivity reaches the scan screen and the UI thread. */
	public static MainActivity mThisMainActivity = null;

	private ScanView mScanView;
	private Button mBtnScan;
	private BluetoothAdapter mBtAdapter;
	private BluetoothLeService mBluetoothLeService = null;
	private BluetoothDevice mBluetoothDevice = null;
	private final List<BleDeviceInfo> mDeviceInfoList = new ArrayList<BleDeviceInfo>();
	private boolean mScanning = false;
	private boolean mConnecting = false;
	private boolean mConnected = false;
	private SharedPreferences prefs;

	public MainActivity() {
		mResourceFragmentPager = R.layout.fragment_pager;
		mResourceIdPager = R.id.pager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThisMainActivity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mScanView = new ScanView();
		mSectionsPagerAdapter.addSection(mScanView, "Scan");

		String[] permissions = Build.VERSION.SDK_INT >= 31
				? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
				: new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(permissions, 0);

		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (mScanning)
			mBtAdapter.stopLeScan(mLeScanCallback);
		unregisterReceiver(mReceiver);
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	/** Called by ScanView once its widgets are bound. */
	void onScanViewReady(View view) {
		mBtnScan = view.findViewById(R.id.btn_scan);
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mScanning)
					stopScan();
				else
					startScan();
			}
		});
		try {
			mScanView.setVersion("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
		}
		mScanView.notifyDataSetChanged();
	}

	private void startScan() {
		mDeviceInfoList.clear();
		mScanning = true;
		mScanView.updateGui(true);
		mScanView.notifyDataSetChanged();
		mBtAdapter.startLeScan(mLeScanCallback);
	}

	private void stopScan() {
		mScanning = false;
		mBtAdapter.stopLeScan(mLeScanCallback);
		mScanView.updateGui(false);
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (BleDeviceInfo info : mDeviceInfoList) {
						if (info.getBluetoothDevice().getAddress().equals(device.getAddress()))
							return;
					}
					mDeviceInfoList.add(new BleDeviceInfo(device, rssi));
					mScanView.notifyDataSetChanged();
				}
			});
		}
	};

	List<BleDeviceInfo> getDeviceInfoList() {
		return mDeviceInfoList;
	}

	/** Shows the activity's busy sign while a scan or a connection attempt runs. */
	void updateGuiState() {
		setProgressBarIndeterminateVisibility(mScanning || mConnecting);
	}

	/** From the scan countdown's thread. */
	void onScanTimeout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mScanning)
					stopScan();
			}
		});
	}

	void onDeviceClick(int position) {
		// The list calls this each time it draws the last used bench: one attempt at a time.
		if (mConnecting)
			return;
		// Stopped without updateGui(false), which would also cancel the connect countdown.
		if (mScanning) {
			mScanning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
			mBtnScan.setText(R.string.scan_button_scan);
		}
		mBluetoothDevice = mDeviceInfoList.get(position).getBluetoothDevice();
		mConnecting = true;
		mConnected = false;
		mScanView.setBusy(true);
		mBluetoothLeService.connect(mBluetoothDevice.getAddress());
	}

	/** From the connect countdown's thread: the bench never answered. */
	void onConnectTimeout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A countdown of an earlier tap on the same bench, which has answered since.
				if (mConnected)
					return;
				mBluetoothLeService.disconnect();
				mConnecting = false;
				mScanView.setError(getString(R.string.scan_connect_failed));
				Toast.makeText(MainActivity.this, R.string.scan_connect_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** The bench's firmware version, read by DeviceActivity. */
	void setFW(String fw) {
		mScanView.setFW(fw, slotcar.serverVersion);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DEVICE_ACT_REQ) {
			// Back from the bench: the session ends, and the old rows are dropped so that the list
			// does not connect again to the last used bench by itself.
			mBluetoothLeService.disconnect();
			mConnecting = false;
			mDeviceInfoList.clear();
			mScanView.notifyDataSetChanged();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
				mConnected = true;
				prefs.edit().putString("mDeviceAdress", mBluetoothDevice.getAddress()).commit();
				mScanView.updateGui(false);
				Intent deviceIntent = new Intent(MainActivity.this, DeviceActivity.class);
				deviceIntent.putExtra(DeviceActivity.EXTRA_DEVICE, mBluetoothDevice);
				startActivityForResult(deviceIntent, DEVICE_ACT_REQ);
			} else {
				mConnecting = false;
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};
}
