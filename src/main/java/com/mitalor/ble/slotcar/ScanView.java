/*
 * Shows the scan screen: a list of discovered BLE devices, a scan button, a busy progress bar and
 * firmware and version labels. MainActivity drives it by calling updateGui to start or end a scan,
 * notifyDataSetChanged when its device list changes, and setError, setFW and setVersion. The
 * fragment reports user and timer events back through onDeviceClick, onScanTimeout and
 * onConnectTimeout. CustomTimer objects tied to the shared progress bar track the scan and connect
 * timeouts, and stopTimers cancels them when busy ends, on error and on destroy.
 */
package com.mitalor.ble.slotcar;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitalor.ble.common.BleDeviceInfo;
import com.mitalor.util.CustomTimer;
import com.mitalor.util.CustomTimerCallback;

import java.util.List;

/**
 * Describes all widgets present on screen and handled by the main activity
 */
public class ScanView extends Fragment {

	private static final String TAG = "ScanView";
	/**
	 * Serves both as the scan timer length and as the progress bar maximum, so the bar's range
	 * matches the scan timer.
	 */
	private final int SCAN_TIMEOUT = 10;
	/**
	 * Kept equal to SCAN_TIMEOUT because the connect timer reuses the same progress bar, whose
	 * maximum is set once from SCAN_TIMEOUT.
	 */
	private final int CONNECT_TIMEOUT = 10;
	private MainActivity mActivity = null;
	private DeviceListAdapter mDeviceAdapter = null;
	private Button mBtnScan = null;
	private ListView mDeviceListView = null;
	private TextView mEmptyMsg;
	private CustomTimer mScanTimer = null;
	private CustomTimer mConnectTimer = null;
	private Context mContext;
	private TextView fwinst;
	private TextView fwdispo;
    private TextView tvVersion;
    private Button btnNotice;
    /**
     * Address of the last used device, reloaded from default preferences on each
     * notifyDataSetChanged and compared in getView to pick the row to reconnect to.
     */
    private String mDeviceAdress;
    SharedPreferences prefs;


	// ACTIVITY

	public ScanView() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "§§&& onCreateView");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_scan, container, false);
		// The cast requires the hosting activity to be MainActivity; any other host throws
		// ClassCastException here.
		mActivity = (MainActivity) getActivity();
		mContext = mActivity.getApplicationContext();
		btnNotice = rootView.findViewById(R.id.btnNotice);
        btnNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any failure to launch, for example when no app handles the view intent, is
				// caught and ignored, so the click just does nothing.
				try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/download/notices/manual.pdf"));
                    startActivity(browserIntent);
				}
				catch (Exception e){

				}
			}
		});
		mBtnScan = rootView.findViewById(R.id.btn_scan);
		mDeviceListView = rootView.findViewById(R.id.device_list);
		mDeviceListView.setClickable(true);
		mDeviceListView.setOnItemClickListener(mDeviceClickListener);
		mEmptyMsg = rootView.findViewById(R.id.no_device);
		mProgressBar = rootView.findViewById(R.id.pb_busy);
		mProgressBar.setMax(SCAN_TIMEOUT);
		fwinst = rootView.findViewById(R.id.fwinst);
        fwdispo = rootView.findViewById(R.id.fwdispo);
        Log.i(TAG, "§§&& onCreateView version");
        tvVersion = rootView.findViewById(R.id.tvVersion);
        Log.i(TAG, "§§&& onCreateView version "+tvVersion.getText());

        // All widget fields are assigned before this call, so the activity can call setFW,
        // setVersion or updateGui from inside it.
        mActivity.onScanViewReady(rootView);
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "§§&& onDestroy");
		// The timers call back into mActivity on expiry, so they are stopped before the fragment
		// goes away.
		stopTimers();
		if (mStatusTimer != null)
			mStatusTimer.stop();

		super.onDestroy();
	}
	
	void setFW(String Installe,String Dispo){
	    fwinst.setText(Installe);
		fwdispo.setText(Dispo);
	}

    void setVersion(String Installe){
        Log.i(TAG, "§§&& setVersion version "+Installe);
        tvVersion.setText(Installe);
    }

	// EVENTS
	
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// The connect timer is started before the activity is told of the click and drives the
			// same progress bar as the scan; if it expires, onConnectTimeout is reported.
			mConnectTimer = new CustomTimer(mProgressBar, CONNECT_TIMEOUT, mPgConnectCallback);
			mActivity.onDeviceClick(position);
		}
	};
	
	private CustomTimerCallback mPgScanCallback = new CustomTimerCallback() {
		public void onTimeout() { mActivity.onScanTimeout(); }
		public void onTick(int i) {}
	};

	private CustomTimerCallback mPgConnectCallback = new CustomTimerCallback() {
		public void onTimeout() { mActivity.onConnectTimeout(); }
		public void onTick(int i) {}
	};

	
	// GUI UPDATE ==============================================================
	
	void setStatus(String statusLine) { ; }
	
	void setStatus(String statusLine, int timeout) {
		// The line itself is not stored; the timer only calls setStatus("") after the timeout, and
		// that overload does nothing.
		mStatusTimer = new CustomTimer(null, timeout, mClearStatusCallback);
	}
	
	
	void setError(String errLine) {
		// setBusy(false) already stops the timers, so stopTimers here repeats that step.
		setBusy(false);
		stopTimers();
	}
	
	void notifyDataSetChanged() {
        mDeviceAdress=prefs.getString("mDeviceAdress", "");
		List<BleDeviceInfo> deviceList = mActivity.getDeviceInfoList();
		// The adapter is built once around the activity's list reference, so later refreshes show
		// changes only when the activity updates that same list.
		if(mDeviceAdapter == null) {
			mDeviceAdapter = new DeviceListAdapter(mActivity, deviceList);
		}
		mDeviceListView.setAdapter(mDeviceAdapter);
		mDeviceAdapter.notifyDataSetChanged();

		// The empty message is shown only when the list has no devices.
		if(deviceList.size() > 0) {
			mEmptyMsg.setVisibility(View.GONE);
		} else {
			mEmptyMsg.setVisibility(View.VISIBLE);
		}
	}
	
	
	private CustomTimerCallback mClearStatusCallback = new CustomTimerCallback() {
		public void onTimeout() { 
			// The timer callback may run off the UI thread, so the status update is posted to it.
			mActivity.runOnUiThread(new Runnable()  {
				public void run() {
					setStatus("");
				}
			});
			mStatusTimer = null;
		}
		public void onTick(int i) {}
	};
	
	private CustomTimer mStatusTimer = null;
	
	
	// BUSY ====================================================================
	
	private ProgressBar mProgressBar = null;
	
	void setBusy(boolean bIsBusy) {
		
		// Returns quietly if called before onCreateView has bound the widgets.
		if (mProgressBar == null)
			return;
				
		if (bIsBusy) {
			mProgressBar.setVisibility(View.VISIBLE);
			
		} else {
			stopTimers();
			mProgressBar.setVisibility(View.GONE);
		}
	}
		
	
	// GUI UPDATE ==============================================================
	
	/** Update all the widgets to reflect current application state and configuration. */
	void updateGui(boolean bIsBusy) {
	
		// Does nothing until the view exists, since mBtnScan is bound in onCreateView.
		if (mBtnScan == null)
			return;

		setBusy(bIsBusy);
		
		if (bIsBusy) {
			// Each busy start creates a fresh scan timer; when it expires, onScanTimeout tells the
			// activity to stop.
			mScanTimer = new CustomTimer(mProgressBar, SCAN_TIMEOUT, mPgScanCallback);
			mBtnScan.setText(R.string.scan_button_stop);
			
		
			mEmptyMsg.setText(R.string.scan_nodevice);
			
			mActivity.updateGuiState();
			
		} else {
			mBtnScan.setText(R.string.scan_button_scan);
			mEmptyMsg.setText(R.string.scan_advice);

			mActivity.setProgressBarIndeterminateVisibility(false);
			mDeviceAdapter.notifyDataSetChanged();
		}
	}
		
	
	/**
	 * Each timer is stopped and then nulled, so repeated calls from setBusy, setError and
	 * onDestroy are harmless.
	 */
	private void stopTimers() {
		if (mScanTimer != null) {
			mScanTimer.stop();
			mScanTimer = null;
		}
		
		if (mConnectTimer != null) {
			mConnectTimer.stop();
			mConnectTimer = null;
		}		
	}
	

	// INNER ===================================================================
	
	class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<BleDeviceInfo> mDevices;

		public DeviceListAdapter(Context c, List<BleDeviceInfo> devices) {
			mInflater = LayoutInflater.from(c);
			mDevices = devices;
		}

		public int getCount() {
			return mDevices.size();
		}

	
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		/**
		 * The row id is simply its index in the device list.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;

			// Recycled rows are reused as they are, and every field is overwritten below.
			if (convertView != null) {
				vg = (ViewGroup)convertView;
			} else {
				vg = (ViewGroup)mInflater.inflate(R.layout.element_device, null);
			}
			// Any row drawn means the list is not empty, so the message is hidden here too.
			mEmptyMsg.setVisibility(View.GONE);

			BleDeviceInfo device = mDevices.get(position);
			final BluetoothDevice btDevice = device.getBluetoothDevice();
			final int rssi = device.getRssi();
			
			String sName = btDevice.getName();
            String sAdress = btDevice.getAddress();
            Log.i(TAG, "§§&& && Address "+sAdress );
            Log.i(TAG, "§§&& && mDeviceAdress "+mDeviceAdress );
            // Reconnect automatically to the last used bench
            if ("Le Bench".equals(btDevice.getName()))
            {
                // Auto-reconnect: a row whose name matches and whose address equals the saved one
                // is handled like a click. Unlike a manual click, it starts no connect timer.
                if (sAdress.equals(mDeviceAdress))
                {
                    mActivity.onDeviceClick(position);
                }
            }

            TextView nameTextView = vg.findViewById(R.id.descr);
			nameTextView.setText(sName);

            TextView rssiTextView = vg.findViewById(R.id.rssi);

			// Signal wording: -50 dB or stronger (≥ -55) gives the very-close text, -60 dB gives
			// the default close text, and -75 dB (≤ -70) gives the far text.
			String sRssi = getResources().getText(R.string.scan_rssi_proche) + " " + rssi + " db";
			if (rssi >= -55)
		        sRssi = getResources().getText(R.string.scan_rssi_tresproche)+ " " + rssi + " db";
				else if (rssi <= -70 )
					sRssi = getResources().getText(R.string.scan_rssi_eloigne)+ " " + rssi + " db";
			rssiTextView.setText(sRssi);

            TextView sAddrTextView = vg.findViewById(R.id.adr);
			sAddrTextView.setText(sAdress);

			return vg;
		}
	}
	
}
