/*
 * Drives one slot-car bench over Bluetooth LE from a three-page pager screen. Once a fragment view
 * is inflated, service discovery starts, and its broadcast leads to a read of the factory
 * characteristic. That reply sets the scale factors, enables notifications, selects program 1 and
 * starts a code handshake on the password characteristic. Notifications and reads arrive through
 * one broadcast receiver and are decoded into the static fields of slotcar, then drawn on
 * whichever pages the mIsLoad flags mark as loaded. User actions write the program, request, order
 * and parameter characteristics, pausing between GATT calls, while a background clock, a code
 * store in shared preferences and hex helpers support these flows.
 */
package com.mitalor.ble.slotcar;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.mitalor.ble.common.BluetoothLeService;
import com.mitalor.ble.common.GattInfo;
import com.mitalor.util.Conversion;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DeviceActivity extends ViewPagerActivity {
	private static String TAG= "DeviceActivity";					// TAG name for the debug output
	public static final String EXTRA_DEVICE = "EXTRA_DEVICE";	// Name of intent parameter for the Bluetooth LE device object

	private static final int PREF_ACT_REQ 		= 0;			// Request code for the preference activity
	private static final int FWUPDATE_ACT_REQ 	= 1;			// Request code for fw upgrade activity

	/**
	 * Chooses the message and check CodeDialog applies: NOCODE asks for a new code, while NOMATCH
	 * also requires the entered code to equal mBenchCode.
	 */
	CodeDialogStatus codeDialogStatus;
	/**
	 * Read only by CodeDialog, which sets the field text from it just before replacing that text
	 * with "0".
	 */
	public int  mCode;
	/**
	 * Gear values used by the speed conversions in onCharacteristicChanged. onCreate loads them
	 * from preferences with defaults 9, 26 and 135, and ParamRPM accepts only 8..14, 24..38 and
	 * 100..300 before storing new values.
	 */
	public int  mPignon ;
	public int  mCouronne;
	public int  mDiam   ;

	private BluetoothLeService mBtLeService = null;				// BluetoothLeService object (itself)
	private BluetoothDevice mBluetoothDevice = null;			// BluetoothDevice object for the current device
	private BluetoothGatt mBtGatt = null;						// BluetoothGatt object for the current device (from BluetoothLeService)
	private List<BluetoothGattService> mServiceList = null;		// List of discovered services (filled by BluetoothLeService)
	private boolean mServicesRdy = false;						// If true, then service discovery (in BluetoothLeService) has been completed
	private boolean mIsReceiving = false;						// If true, then we are registered for the broadcast intents from BluetoothLeService
	private Handler mHandler = new Handler();					// Handler for posting runnables

	SharedPreferences prefs;
	/**
	 * Last computed motor voltage; AffData shows it and multiplies it by the current to get the
	 * power.
	 */
	Double VoltsMoteur = 0.0;
	Double VoltsBatt = 0.0;

	/**
	 * Bench service found in displayServices. Every characteristic helper below dereferences it,
	 * so none of them may run before discovery has found the service.
	 */
	private BluetoothGattService mSLOTCAR_SERV = null;
	private boolean bstartDevice2Activity = false;
	/**
	 * The dialog most recently built by ParamRPM or CodeDialog; each validate handler dismisses
	 * whichever one this holds.
	 */
	private AlertDialog mAlertDialog = null;
	/**
	 * Speed display mode: 0 shows the raw value, 1 scales it by mPignon/mCouronne, 2 also uses
	 * mDiam. It also picks the arc label and maximum in AffData and is persisted under "RmRrKr".
	 */
	public int mRmRrKr=0;
	/**
	 * Each flag guards access to one pager page's views; while a flag is false, every update for
	 * that page is skipped.
	 */
	public boolean mIsLoad1 = false;
	public boolean mIsLoad2 = false;
	public boolean mIsLoad3 = false;

	/**
	 * Seconds counted by the clock thread; reset to 0 when a status notification reports state 1
	 * with program 1.
	 */
	int counter = 0;

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() { 		// Broadcast receiver (callback method), called when service has been discovered (or failed) by the BluetoothLeService object
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();								// Action in this intent
            // Intents without a status extra count as success, so only an explicit failure code
            // reaches the setError call at the end.
            final int status = intent.getIntExtra("com.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);	// Last operation status
            
        	if("com.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {			// Services list is ready!     
        		Log.i(TAG,"§&§ BroadcastReceiver ACTION_GATT_SERVICES_DISCOVERED ");
				if(status == BluetoothGatt.GATT_SUCCESS)	{								// If the operation succeeded..
					Log.i(TAG,"§&§ BroadcastReceiver ACTION_GATT_SERVICES_DISCOVERED GATT_SUCCESS");
					displayServices();														
				} else {																	
	        		Log.i(TAG,"§&§ BroadcastReceiver ACTION_GATT_SERVICES_DISCOVERED ERROR");
	        		Toast.makeText(getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
		            // A failed discovery leaves mServicesRdy false and returns before the shared
		            // error check, so only the toast reports it.
		            return;	                		
				}
        	} else if("com.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {				// Data arrived from a notification characteristic
            	// Read information from intent extra and deliver it to the designated characteristic handler method
                final byte[] data = intent.getByteArrayExtra("com.android.ble.common.EXTRA_DATA");
                final String uuid = intent.getStringExtra("com.android.ble.common.EXTRA_UUID");
             	// The UUID arrives as a string, so each handler compares it with the toString of
             	// the bench UUID constants.
             	onCharacteristicChanged(uuid, data);               		
        	} else if("com.android.ble.common.ACTION_DATA_WRITE".equals(action)) {					// Data has been written to a characteristic						        		
                final String uuid = intent.getStringExtra("com.android.ble.common.EXTRA_UUID");
               // Confirm write with the designated characteristic handler method
                onCharacteristicWrite(uuid, status);
        	}else if("com.android.ble.common.ACTION_DATA_READ".equals(action)) {					// Data has been read from a characteristic						        		
                final String uuid = intent.getStringExtra("com.android.ble.common.EXTRA_UUID");
                final byte[] data = intent.getByteArrayExtra("com.android.ble.common.EXTRA_DATA");
                // Read information from intent extra and deliver it to the designated characteristic handler method
                onCharacteristicsRead(uuid, data, status);
        	}
        	
        	// Runs for every action except a failed discovery, so a failed read or write both
        	// reaches its handler and shows the GATT code on the first page.
        	if(status != BluetoothGatt.GATT_SUCCESS)									// If the operation failed...
        		setError("GATT error code: " + status);									// Display error
        }
     }; 

	/**
	 * The parent pager reads these two ids, so they are set in the constructor, before onCreate
	 * runs.
	 */
	public DeviceActivity() {		
    	mResourceFragmentPager = R.layout.fragment_pager;					// (fragment_pager.xml)
		mResourceIdPager = R.id.pager;										// The id of the view pager
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse slide animation after the default back handling has finished the
		// activity.
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	@Override public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before the content view is set, which is why this call
		// comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The clock thread posts its UI updates through this main activity reference, and the
		// factory reply reports the firmware version to it.
		mMainActivity = MainActivity.mThisMainActivity;
		Intent intent = getIntent();													// Intent for this activity

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When nothing is stored yet, the gear values default to 9, 26 and 135 and the display
		// mode to 0.
		mPignon = prefs.getInt("edPignon",9 );
		mCouronne= prefs.getInt("edCouronne",26 );
		mDiam= prefs.getInt("edDiam",135 );
		mRmRrKr= prefs.getInt("RmRrKr",0 );

		// Pages are added in the order Services1, Services2, Services3; the three references are
		// kept so the decoders can write directly into their views.
		mDeviceView = new DeviceView();
		mSectionsPagerAdapter.addSection(mDeviceView, "Services1");
		mDeviceView2 = new DeviceView2();
		mSectionsPagerAdapter.addSection(mDeviceView2, "Services2");
		mDeviceView3 = new DeviceView3();
		mSectionsPagerAdapter.addSection(mDeviceView3, "Services3");


		// Only the service wrapper and the target device are taken here; the GATT object itself is
		// fetched later in onViewInflated.
		mBtLeService = BluetoothLeService.getInstance(); 							// Collect the service object from the BluetoothLeService
		mBluetoothDevice = intent.getParcelableExtra(EXTRA_DEVICE);					// Collect the Bluetooth LE device object from the activity intent parameter
		mServiceList = new ArrayList<BluetoothGattService>();						// Create new array list for the services list

		// The GattInfo instance is discarded; only its construction from the parsed gatt_uuid
		// resource is needed here.
		final XmlResourceParser xrp = this.getResources().getXml(R.xml.gatt_uuid);
		new GattInfo(xrp);

		// Starts the one-second clock thread; onDestroy interrupts it.
		startClock();

	}

	private DeviceView mDeviceView = null;
	private DeviceView2 mDeviceView2 = null;
	private DeviceView3 mDeviceView3 = null;
	private MainActivity mMainActivity = null;
	private Thread mClock = null;

	/**
	 * Ticks once a second on a background thread and posts each UI update through the main
	 * activity. The loop ends when the thread is interrupted, which onDestroy does.
	 */
	private void startClock() {
		final Thread t =
				new Thread() {
					@Override
					public void run() {
						try {
							// The loop ends either at this check or when the interrupt lands
							// during sleep, which throws and is caught below.
							while (!isInterrupted()) {
								Thread.sleep(1000);
								// Views may only be touched on the UI thread, so every tick posts
								// its work there.
								mMainActivity.runOnUiThread(
										new Runnable() {
											@Override
											public void run() {

												if (mDeviceView.mProgress > 0)

												 counter++;
												 {
													// Counter holds whole seconds, formatted as a time
													// of day in UTC so that no zone offset is added.
													// Example: counter 75 gives 75000 ms, shown as
													// "00:01:15".
													int milliseconds = counter * 1000;
													TimeZone tz = TimeZone.getTimeZone("UTC");
													SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
													dateFormat.setTimeZone(tz);
													String elapsedSeconds = dateFormat.format(new Date(milliseconds));
													mDeviceView.strElapsed.setText(elapsedSeconds);

												}



											}
										}
								);
							}
						} catch (InterruptedException e) {
						}
					}
				};
		t.start();
		mClock = t;
	}


	/**
	 * Reads the string two characters at a time, since the extra i++ and the loop step together
	 * advance by 2, and decodes each pair as hex. Example: "0a1b" gives {0x0a, 0x1b}. It expects
	 * an even number of hex digits, as the array is sized length/2.
	 */
	public static final byte[] fromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i++) {
			String newHex = hex.substring(i, i + 2);
			bytes[i / 2] = (byte) Integer.decode("0x" + newHex).intValue();
			i++;
		}
		return bytes;
	}

	/*
	 * This is called when the activity is to be terminated.
	 */
	@Override
	public void onDestroy() {
		// Interrupting the clock ends its loop so it stops posting to views once the activity is
		// gone.
		mClock.interrupt();
		super.onDestroy();
	}

	/*
	 * This is called when the user returns to the activity (also the first time).
	 * The method simply registers a broadcast receiver
	 * that will receive broadcast intents from the BluetoothLeService.
	 */
	@Override
	protected void onResume() {
		bstartDevice2Activity = false;

		super.onResume();

		// The flag keeps onResume, onPause and onActivityResult in step, so the receiver is
		// registered at most once and unregistered only while registered.
		if(!mIsReceiving) {														// If we are not already listening for broadcast intents
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());									// Register for broadcasts from the BluetoothLeService
			mIsReceiving = true; 
		}
	}

	/*
	 * OnPause is called whenever the application/activity is paused.
	 * The method simply unregisters the broadcast receiver.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, hence the flag check.
		if(mIsReceiving) {
			unregisterReceiver(mGattUpdateReceiver);
			mIsReceiving = false;
		}
	}

	/*
	 * Clear the gatt cache (memory) in the GATT database (Bluetooth)
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		try {
			// Calls the non-public refresh method of BluetoothGatt by reflection; any failure,
			// including the method's absence, yields false.
			Method localMethod = gatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				return (Boolean) localMethod.invoke(gatt);
			}
		}
		catch (Exception localException) {
		}
		return false;
	}

	/*
	 * This is called when a fragment view has been inflated.
	 * It starts the service discovery if the services are not ready yet.
	 */
	void onViewInflated(View view)
	{

		// Get GATT(Bluetooth) from service to get access to services and so on
		mBtGatt = BluetoothLeService.getBtGatt();
		Log.i(TAG,"§&§ onViewInflated mBtGatt" + mBtGatt);

		// Discovery starts only when no result is ready and the service holds no services, so
		// inflating the other pages does not restart it. With a null GATT nothing starts until a
		// later inflation.
		if(!mServicesRdy)	{			        												// If services are not ready yet
			if(mBtGatt != null && mBtLeService.getNumServices() == 0) {
				Log.i(TAG,"§&§ onViewInflated discoverServices");
				discoverServices();
			}
		}
		

	}

	/*
	 * This callback is triggered on return from an activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the preference screen re-registers the receiver if it had been dropped.
		if(requestCode == PREF_ACT_REQ) {		// Return from the preference activity
			Toast.makeText(this,"Applying preferences", Toast.LENGTH_SHORT).show();
			if(!mIsReceiving) {
				mIsReceiving = true;
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());				
			}
		}				
	}


	/*
	 * Set the error text of the notification fragment
	 */
	private void setError(String errorMessage) {
		// Both helpers write only to the first page and do nothing until it exists.
		if(mDeviceView != null)
			mDeviceView.setError(errorMessage);

	}

	/*
	 * Set the status text of the notification fragment
	 */
	private void setStatus(String statusMessage) {
		if(mDeviceView != null)
			mDeviceView.setStatus(statusMessage);
	}
	
	/*
	 * Create an intent filter for the broadcast receiver
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// These four actions are exactly the ones the receiver branches on.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.android.ble.common.ACTION_DATA_NOTIFY");
		intentFilter.addAction("com.android.ble.common.ACTION_DATA_WRITE");
		intentFilter.addAction("com.android.ble.common.ACTION_DATA_READ");
		return intentFilter;
	}

	/*
	 * Initiate a service discovery on the peripheral.
	 * After the discovery has completed, an intent is broadcast
	 * and handled by the broadcast receiver.
	 */
	private void discoverServices() {
		// discoverServices returns false when the request could not be started. The list is
		// cleared only when discovery did start, and the result arrives later as
		// ACTION_GATT_SERVICES_DISCOVERED.
		if(mBtGatt.discoverServices()){
			mServiceList.clear();																																// Clear list
			Log.i(TAG,"§&§ Service discovery started");
		} else  {							
			Log.i(TAG,"§&§ Service discovery failed");
		}
	}

	public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar) {
		// Either write flavour, with or without response, counts as writeable.
		return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}

	public static boolean isCharacteristicReadable(BluetoothGattCharacteristic pChar) {
		return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) ;
	}

    public boolean isCharacteristicNotifiable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }
    

	/*
	 * Display service information (only on success of discovery)
	 */
	private void displayServices() {
		// Set before the fetch and cleared again if it throws, so a failed fetch leaves discovery
		// able to run again from onViewInflated.
		mServicesRdy = true;
		try {
			mServiceList = mBtLeService.getSupportedGattServices();
		} catch (Exception e) {
			e.printStackTrace();
			mServicesRdy = false;
		}

		// Service list readout success
		if (mServicesRdy) {

			Log.i(TAG, "§&§ displayServices mServicesRdy ");
			// Only the first service with the bench UUID is used, and the factory read that
			// follows starts the rest of the setup. Without such a service nothing more happens
			// and mSLOTCAR_SERV stays null.
			for (int i = 0; i < mServiceList.size(); ++i) {
				BluetoothGattService currentService = mServiceList.get(i);
				if (currentService.getUuid().equals(slotcar.UUID_SLOTCAR_SERV)) {
					mSLOTCAR_SERV = currentService;
					Log.i(TAG, "§&§ displayServices mBtGatt " + mBtGatt);
					ReadFactory();

					break;
				}
			}
		} else {
			setError("Failed to read services");
		}

	}



	public void GetCode(){
		// Writes a fixed four-byte value to the password characteristic. The bench answers with a
		// password notification, handled in onCharacteristicChanged, so this must run after
		// notifications are enabled in the factory-read handler.
		BluetoothGattCharacteristic mValueNotiChar=mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PASSWORD);
		String ValeurCheck = "B0C31294";
		// reverse swaps the byte order of the hex text, so the last pair of the constant is sent
		// first.
		byte[] w = DeviceActivity.fromHexString(reverse(ValeurCheck));
		Log.i(TAG,"§§ GetCode " + reverse(ValeurCheck));
		mValueNotiChar.setValue(w);
		mBtGatt.writeCharacteristic(mValueNotiChar);
	}



	 private void ReadFactory(){
		 // VSC and CSC stay at -1 until the factory reply replaces them. The three reads are
		 // issued back to back, and of these only the factory reply has a branch in
		 // onCharacteristicsRead.
		 slotcar.VSC=-1;
		 slotcar.CSC=-1;
	 	Log.i(TAG,"§§ ReadFactory mBtGatt " + mBtGatt);
		mBtGatt.readCharacteristic(mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_FACTORY));
		mBtGatt.readCharacteristic(mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_STATUS));
		mBtGatt.readCharacteristic(mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_MEASUREMENT));
	 }

	/**
	 * Maps one hex digit of either case to 0..15 and throws on anything else; for example 'c'
	 * gives 12.
	 */
	static int hexCharToInt(char c) {
		if (c >= '0' && c <= '9') return (c - '0');
		if (c >= 'A' && c <= 'F') return (c - 'A' + 10);
		if (c >= 'a' && c <= 'f') return (c - 'a' + 10);

		throw new RuntimeException ("invalid hex char '" + c + "'");
	}

	/**
	 * Converts a hex string into internal byte array.
	 *
	 * @param s The hex string that represents the byte array
	 * @return The byte array
	 */
	public static byte[] hexStringToBytes(String s) {
		if (s == null) return null;

		//Noch für ungrade hex Stellen, führende 0 ergänzen
		if ((s.length() % 2) == 1) s = '0' + s;

		// Odd lengths get a leading zero, so "6" becomes "06" and yields the single byte 0x06;
		// this is how the one-digit program and request codes become single bytes.
		int sz = s.length();
		byte[] result = new byte[sz / 2];

		for (int i = 0; i < sz; i += 2) {
			// Example: "1f" gives (1 << 4) | 15 = 0x1f.
			result[i / 2] = (byte) ((hexCharToInt(s.charAt(i)) << 4) | hexCharToInt(s.charAt(i + 1)));
		}

		return result;
	}


	/*
	 * Converts a byte array into a lower-case hex string.
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null)
			return null;
		StringBuilder ret = new StringBuilder(2 * bytes.length);
		for (int i = 0 ; i < bytes.length ; i++) {
			int b;
			// The shift sign-extends negative bytes, but the 0x0f mask keeps only the high nibble.
			// Example: {0x0A, (byte)0xFF} gives "0aff".
			b = 0x0f & (bytes[i] >> 4);
			ret.append("0123456789abcdef".charAt(b));
			b = 0x0f & bytes[i];
			ret.append("0123456789abcdef".charAt(b));
		}
		return ret.toString();
	}
	private void StartStopNotif(BluetoothGattCharacteristic mValueNotiChar, boolean start) {

		// Notifications are switched on the client characteristic configuration descriptor; a
		// characteristic without one is left untouched.
		BluetoothGattDescriptor mNotifyDesc = mValueNotiChar.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (mNotifyDesc==null) return;

		if (start) {
			mNotifyDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}
		else {
			mNotifyDesc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		try {
			// The 50 ms pauses space the descriptor write from the surrounding GATT calls, and
			// they block the calling thread.
			TimeUnit.MILLISECONDS.sleep(50);
		} catch(InterruptedException ex) {
		}
		mBtGatt.writeDescriptor(mNotifyDesc);

		try {
			TimeUnit.MILLISECONDS.sleep(50);
		} catch(InterruptedException ex) {
		}
		mBtGatt.setCharacteristicNotification(mValueNotiChar,true);

	}

	private void NotifPassWord()
	{
		// The three Notif helpers differ only in which bench characteristic they pass to
		// StartStopNotif.
		BluetoothGattCharacteristic mValueNotiChar=mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PASSWORD);
		StartStopNotif(mValueNotiChar,true);
	}
	private void NotifMeasurement()
	{
		BluetoothGattCharacteristic mValueNotiChar=mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_MEASUREMENT);
		StartStopNotif(mValueNotiChar,true);
	}
	private void NotifStatus()
	{
		BluetoothGattCharacteristic mValueNotiChar=mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_STATUS);
		StartStopNotif(mValueNotiChar,true);
	}



	private static Integer shortUnsignedAtOffset(byte[] value, int offset) {
		// Little-endian 16-bit read: bytes 0x34, 0x12 at the offset give 0x1234 = 4660. The 0xFF
		// masks stop negative bytes from sign-extending.
		Integer lowerByte = value[offset] & 0xFF ;
		Integer upperByte = value[offset+1] & 0xFF;
		return (upperByte <<8) + lowerByte;
	}

	private static Integer LSBshortUnsignedAtOffset(byte[] value, int offset) {
		// Single unsigned bytes at offset and offset+1, used for the two parts of the firmware
		// version.
		return value[offset] & 0xFF;
	}

	private static Integer MSBshortUnsignedAtOffset(byte[] value, int offset) {
		return value[offset  + 1] & 0xFF;
	}


	private void onCharacteristicsRead(String uuid, byte[] value, int status) {
		// Parameter reads form a loop with ReadParam. readParam parses and plots the block, and
		// while the returned index is 1..19 the next index is written and read back. Example:
		// index 1 leads to writing 02 00 00 00 00 and reading again, and an end transition makes
		// readParam return -1, which ends the loop.
		if(uuid.equals(slotcar.UUID_SLOTCAR_PARAMETERS.toString())) {
			String wMsg=bytesToHexString(value);
			int SeqTerm=readParam(wMsg);
				if ((SeqTerm > 0) && (SeqTerm < 20))
				{
					BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS);
					// Two hex digits for the next index plus four zero bytes; SeqTerm 3 gives
					// "0400000000", sent as 04 00 00 00 00.
					String Valeur = String.format("%02x", SeqTerm + 1) + "00000000";
					byte[] w = fromHexString(Valeur);
					mValueNotiChar.setValue(w);
					mBtGatt.writeCharacteristic(mValueNotiChar);

					try {
						// Waits for the write before reading the same characteristic again; this
						// blocks the thread that delivered the broadcast.
						TimeUnit.MILLISECONDS.sleep(400);
					} catch (InterruptedException ex) {
					}
					mBtGatt.readCharacteristic(mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS));
				}
				else
				{
					// After the last block the collected curve goes to the second page and its
					// progress dialog closes.
					mDeviceView2.SetGraph(mLineGraphSeries, mTimeGraph);
					mDeviceView2.progressDialog.dismiss();
				}
			} else 	if(uuid.equals(slotcar.UUID_SLOTCAR_FACTORY.toString())) {
			// Factory data: bytes 0 and 1 are the version shown as MSB.LSB, so 0x05 0x02 shows
			// "2.5". Bytes 2-3 and 4-5 are the little-endian scale factors VSC and CSC used for
			// volts and current.
			Integer LSBVersion = LSBshortUnsignedAtOffset(value, 0);
			Integer MSBVersion = MSBshortUnsignedAtOffset(value, 0);
			mMainActivity.setFW(MSBVersion + "." + LSBVersion);
			slotcar.VSC= shortUnsignedAtOffset(value, 2);
			slotcar.CSC= shortUnsignedAtOffset(value, 4);
			Log.i(TAG,"§§ slotcar.VSC " + slotcar.VSC + "  slotcar.CSC " + slotcar.CSC);
			// Decoded values are never negative, so setting every cached measurement and status
			// field to -1 makes the first notification of each differ and refresh its display at
			// once.
			slotcar.VLT= -1;
			slotcar.CUR= -1;
			slotcar.ASP= -1;
			slotcar.RGM= -1;
			slotcar.CPG= -1;
			slotcar.CST= -1;
			slotcar.CDR= -1;
			slotcar.ETM= -1;
			// Notifications are enabled before GetCode so that the bench's reply on the password
			// characteristic is delivered. SetProgManualControl then writes program 1 unless the
			// cached state refuses it.
			NotifPassWord();
			NotifStatus();
			NotifMeasurement();
			 SetProgManualControl();

			try {
				TimeUnit.MILLISECONDS.sleep(250);
			} catch(InterruptedException ex) {
			}

			GetCode();
		}
	}

	int readParam(String HexVal)
	{
		// HexVal is the hex text of one parameter read: 2 digits of block index, then four 8-digit
		// steps. Each step is little-endian, so reverse puts it in the order DT (2 digits), TR (1
		// digit), DR (5 digits).
		String LSBIndexAct=HexVal.substring(0,2);
		int iuIndexAct=Integer.parseInt(LSBIndexAct, 16);
		Log.i(TAG,"§§§ wMsg " + HexVal);
		// Example: bytes e8 03 10 0a reverse to "0a1003e8", giving DT 10, TR 1 (constant) and DR
		// 1000.
		String rBloc1=reverse(HexVal.substring(2,10));
		Long ulDR0 = Long.parseLong(rBloc1.substring(3,8), 16);
		Long ulTR0 = Long.parseLong(rBloc1.substring(2,3), 16);
		Long ulDT0 = Long.parseLong(rBloc1.substring(0,2), 16);
		Log.i(TAG,"§§§ rBloc1 " + rBloc1 + " lDT0 " + ulDT0 + " lTR0 " + ulTR0 + " lDR0 " + ulDR0);
		String rBloc2=reverse(HexVal.substring(10,18));
		Long ulDR1 = Long.parseLong(rBloc2.substring(3,8), 16);
		Long ulTR1 = Long.parseLong(rBloc2.substring(2,3), 16);
		Long ulDT1 = Long.parseLong(rBloc2.substring(0,2), 16);
		Log.i(TAG,"§§§ rBloc2 " + rBloc2 + " lDT1 " + ulDT1 + " lTR1 " + ulTR1 + " lDR1 " + ulDR1);
		String rBloc3=reverse(HexVal.substring(18,26));
		Long ulDR2 = Long.parseLong(rBloc3.substring(3,8), 16);
		Long ulTR2 = Long.parseLong(rBloc3.substring(2,3), 16);
		Long ulDT2 = Long.parseLong(rBloc3.substring(0,2), 16);
		Log.i(TAG,"§§§ rBloc3 " + rBloc3 + " lDT2 " + ulDT2 + " lTR2 " + ulTR2 + " lDR2 " + ulDR2);
		String rBloc4=reverse(HexVal.substring(26,34));
		Long ulDR3 = Long.parseLong(rBloc4.substring(3,8), 16);
		Long ulTR3 = Long.parseLong(rBloc4.substring(2,3), 16);
		Long ulDT3 = Long.parseLong(rBloc4.substring(0,2), 16);
		Log.i(TAG,"§§§ rBloc4 " + rBloc4 + " lDT3 " + ulDT3 + " lTR3 " + ulTR3 + " lDR3 " + ulDR3);


		{
			// Transition 6 marks the end of the sequence, 1 a constant step
			if ((ulTR0 != seq_transition_t.END_SEQ_TRN_SQ.ordinal()) && (ulTR1 != seq_transition_t.END_SEQ_TRN_SQ.ordinal())
					&& (ulTR2 != seq_transition_t.END_SEQ_TRN_SQ.ordinal()) && (ulTR3 != seq_transition_t.END_SEQ_TRN_SQ.ordinal()))
			{

				if (ulTR0 == seq_transition_t.CONSTANT_TRN_SQ.ordinal())
				{
					// DR is in hundredths of a second, which is the same unit SetPerso writes. DR
					// 6000 adds 60 to mTimeGraph (seconds). The x value mTimeGraph/60.0 is then 1,
					// in minutes.
					mTimeGraph += (int) (ulDR0 / 100);
					mLineGraphSeries.appendData(new DataPoint(mTimeGraph / 60.0, ulDT0), true, 30);
				}
				// Only constant steps are plotted, while other transitions add neither time nor a
				// point. appendData scrolls to the end and keeps at most 30 points.
				if (ulTR1 == seq_transition_t.CONSTANT_TRN_SQ.ordinal())
				{
					mTimeGraph += (int) (ulDR1 / 100);
					mLineGraphSeries.appendData(new DataPoint(mTimeGraph / 60.0, ulDT1), true, 30);
				}
				if (ulTR2 == seq_transition_t.CONSTANT_TRN_SQ.ordinal())
				{
					mTimeGraph += (int) (ulDR2 / 100);
					mLineGraphSeries.appendData(new DataPoint(mTimeGraph / 60.0, ulDT2), true, 30);
				}
				if (ulTR3 == seq_transition_t.CONSTANT_TRN_SQ.ordinal())
				{
					mTimeGraph += (int) (ulDR3 / 100);
					mLineGraphSeries.appendData(new DataPoint(mTimeGraph / 60.0, ulDT3), true, 30);
				}

			}
			else
			{
				// An end transition in any of the four steps returns -1 and plots none of this
				// block's steps, including those before it.
				iuIndexAct=-1;
			}


		}
	return iuIndexAct;

	}


	/**
	 * Codes are stored as JSON under "AdresseCode", as a list of one-entry maps from device
	 * address to code text. An existing entry is removed from the first map holding the address,
	 * which stays in the list empty, and a new map is appended, so each address ends with one
	 * entry.
	 */
	public void saveAdressCode(String DeviceAddress,int Code)
	{
		String CodeString = Integer.toString(Code);
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
		Gson gson = new Gson();
		String json = prefs.getString("AdresseCode", "");

		if (json.length()>0)
		{

			Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
			}.getType();
			arrayList = gson.fromJson(json, type);



			for (int i=0; i<arrayList.size();i++) {
				HashMap<String, String> hashmapArr = arrayList.get(i);
				if (hashmapArr.containsKey(DeviceAddress)) {
					hashmapArr.remove(DeviceAddress);
					break;
				}
			}


		}

		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put(DeviceAddress, CodeString);
		arrayList.add(hashMap);



		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AdresseCode",  new Gson().toJson(arrayList));
		// commit writes synchronously and blocks until the preferences are stored.
		editor.commit();


	}

	public int GetAdressCode(String DeviceAddress)
	{
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
		Gson gson = new Gson();
		String json = prefs.getString("AdresseCode", "");
		// Returns -1 when nothing is stored or the address has no entry; otherwise the first map
		// holding the address gives the code.
		if (json.length()==0) return -1;
		Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
		arrayList =gson.fromJson(json, type);


		for (int i=0; i<arrayList.size();i++)
		{
			HashMap<String, String> hashmapArr = arrayList.get(i);
			if (hashmapArr.containsKey(DeviceAddress))
			{
				return Integer.parseInt(hashmapArr.get(DeviceAddress));
			}
		}


		return -1;
	}


	/**
	 * TmpCode holds the code the user typed until the bench confirms it, and mBenchCode the code
	 * the bench reported; both start at -1.
	 */
	int TmpCode=-1;
	int mBenchCode=-1;
	private void onCharacteristicChanged(String uuid, byte[] value) {

		if(uuid.equals(slotcar.UUID_SLOTCAR_PASSWORD.toString())) {
			String HexVal=DeviceActivity.bytesToHexString(value);
			// The notification bytes are reversed into one big-endian hex number before
			// comparison, so LIGNER reads as a 32-bit value.
			String LIGNER=reverse(HexVal);
			Log.i(TAG,"§§&& UUID_SLOTCAR_PASSWORD HexVal " + LIGNER);
			// Either of these two fixed replies opens the dialog asking the user to choose a code.
			if ((LIGNER.equals("48f9670a")) || (LIGNER.equals("deadc0de")))	{
				Log.i(TAG,"§§&& Code non enregistré");
				codeDialogStatus=CodeDialogStatus.NOCODE;
				CodeDialog();
			}
			else if (LIGNER.equals("e578bca9"))	{
				// This reply makes the app send TmpCode, the code chosen in CodeDialog, as four
				// bytes, low byte first. Example: TmpCode 1234 formats as "000004D2", reversed to
				// "D2040000" and sent as D2 04 00 00.
				BluetoothGattCharacteristic mValueNotiChar= mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PASSWORD);

				String Valeur = String.format ("%08X", TmpCode);
				String LIGNE= reverse(Valeur);
				Log.i(TAG,"§§&& Code  Enregistrement TmpCode " + TmpCode);
				Log.i(TAG,"§§&& Code  Enregistrement LIGNE " + Valeur);
				Log.i(TAG,"§§&& Code  Enregistrement LIGNER " + LIGNE);
				byte[] w = DeviceActivity.fromHexString(LIGNE);
				Log.i(TAG,"§§&& Write Code");
				mValueNotiChar.setValue(w);
				mBtGatt.writeCharacteristic(mValueNotiChar);

			}
			else if (LIGNER.equals("794dace2"))	{
				// This reply saves TmpCode for the address stored under "mDeviceAdress", so a
				// later connection can match it.
				Log.i(TAG,"§§&& Write Code Success");
				saveAdressCode(prefs.getString("mDeviceAdress",""),TmpCode);
			}

			else {

				// Any other reply is the bench's current code. When it differs from the code
				// stored for this address, including -1 for none, the dialog asks for it.
				Log.i(TAG,"§§&& Code HexVal " + HexVal);
				Log.i(TAG,"§§&& Code LIGNER " + LIGNER);
				mBenchCode= Integer.parseInt(LIGNER,16);
				Log.i(TAG,"§§&& Code wCode " + mBenchCode);
				int storeCode=GetAdressCode(prefs.getString("mDeviceAdress",""));
				Log.i(TAG,"§§&& Code storeCode " + storeCode);
				if (storeCode!=mBenchCode)
				{
					codeDialogStatus=CodeDialogStatus.NOMATCH;
					CodeDialog();
				}

			}

		}

		else if(uuid.equals(slotcar.UUID_SLOTCAR_MEASUREMENT.toString())) {
			Log.i(TAG,"§§&& UUID_SLOTCAR_MEASUREMENT");

			// Measurement layout: bytes 0-1 VLT, 2-3 CUR and 4-5 ASP, little-endian, and byte 6
			// RGM. Each field updates its display only when its value changed.
			int NEWRGM=LSBshortUnsignedAtOffset(value,6);
			if (NEWRGM !=slotcar.RGM){
				slotcar.RGM=NEWRGM;
				// Motor volts are the battery volts scaled by RGM as a percentage. Example: VLT
				// 1000 and VSC 1260 give 12.6 V, and RGM 50 gives 6.3 V.
				VoltsMoteur=((slotcar.VLT * slotcar.VSC)/100000.0*slotcar.RGM)/100;
				AffData();
			}
			int NEWASP=shortUnsignedAtOffset(value,4);
			if (NEWASP !=slotcar.ASP){
				slotcar.ASP=NEWASP;
				// Mode 1 example: ASP 26000 with 9 and 26 gives 9*26000/26 = 9000 in integer
				// division.
				if (mRmRrKr==0) {
					if (mIsLoad1) mDeviceView.arc_progress.setProgress(slotcar.ASP);
					if (mIsLoad2) mDeviceView2.arc_progress.setProgress(slotcar.ASP);
					if (mIsLoad3) mDeviceView3.arc_progress.setProgress(slotcar.ASP);
				}
				else if (mRmRrKr==1) {
					if (mIsLoad1) mDeviceView.arc_progress.setProgress(mPignon*slotcar.ASP/mCouronne );
					if (mIsLoad2) mDeviceView2.arc_progress.setProgress(mPignon*slotcar.ASP/mCouronne );
					if (mIsLoad3) mDeviceView3.arc_progress.setProgress(mPignon*slotcar.ASP/mCouronne );
				}
				else if (mRmRrKr==2) {
					// Evaluated left to right in double. Example: ASP 26000, diameter 135 and 9/26
					// give about 22.9, cast down to 22, within the arc maximum of 40 that AffData
					// sets for this mode.
					int disp2=(int)(slotcar.ASP * (Math.PI) * 60 * 1e-7*mDiam* mPignon/mCouronne);
					if (mIsLoad1) mDeviceView.arc_progress.setProgress(disp2);
					if (mIsLoad2) mDeviceView2.arc_progress.setProgress(disp2);
					if (mIsLoad3) mDeviceView3.arc_progress.setProgress(disp2);
				}
			}
			int NEWVLT=shortUnsignedAtOffset(value,0);
			if (NEWVLT !=slotcar.VLT) {
				slotcar.VLT = NEWVLT;

				VoltsMoteur=((slotcar.VLT * slotcar.VSC)/100000.0*slotcar.RGM)/100;
				AffData();

				// Battery volts, without the RGM scaling, go to each loaded page.
				Double Volts = (slotcar.VLT * slotcar.VSC)/100000.0;
				if (mIsLoad1) mDeviceView.setBatteryVolt(Volts);
				if (mIsLoad2) mDeviceView2.setBatteryVolt(Volts);
				if (mIsLoad3) mDeviceView3.setBatteryVolt(Volts);
			}
			int NEWCUR=shortUnsignedAtOffset(value,2);
			if (NEWCUR !=slotcar.CUR) {
				slotcar.CUR = NEWCUR;
				AffData();


			}

			Log.i(TAG,"§§ slotcar.RGM " + slotcar.RGM );
			Log.i(TAG,"§§ slotcar.ASP " + slotcar.ASP );
			Log.i(TAG,"§§ slotcar.VLT " + slotcar.VLT );
			Log.i(TAG,"§§ slotcar.CUR " + slotcar.CUR );

		} else if(uuid.equals(slotcar.UUID_SLOTCAR_STATUS.toString())) {
			Log.i(TAG,"§§&& UUID_SLOTCAR_STATUS");
			// Status layout in hex text: digit 0 is aCst, digit 1 aCpg, bytes 1-3 TotalTime and
			// bytes 4-6 ElapsedTime, each 24-bit little-endian.
			String HexVal=DeviceActivity.bytesToHexString(value);
			// All program buttons first get the unselected look, then the one matching aCpg is
			// highlighted.
			if (mIsLoad2) mDeviceView2.btnProgCourt.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			if (mIsLoad2) mDeviceView2.btnProgComplet.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			if (mIsLoad2) mDeviceView2.btnPerso.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			if (mIsLoad3) mDeviceView3.btnProgCheck.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			if (mIsLoad3) mDeviceView3.btnProgSimu.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			if (mIsLoad2) mDeviceView2.btnProgCourt.setTextColor( Color.LTGRAY);
			if (mIsLoad2) mDeviceView2.btnProgComplet.setTextColor(Color.LTGRAY);
			if (mIsLoad2) mDeviceView2.btnPerso.setTextColor(Color.LTGRAY);
			if (mIsLoad3) mDeviceView3.btnProgCheck.setTextColor(Color.LTGRAY);
			if (mIsLoad3) mDeviceView3.btnProgSimu.setTextColor(Color.LTGRAY);

			aCpg = HexVal.substring(1, 2);
			Log.i(TAG, "§§&& STATUS aCpg " + aCpg);
			// Program 2 highlights the short button, 3 the complete one, 4 check, 5 simulation and
			// 6 the custom one; 1 highlights none.
			if (aCpg.equals("1")) {

			} else if (aCpg.equals("2")) {
				if (mIsLoad2) mDeviceView2.btnProgCourt.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad2) mDeviceView2.btnProgCourt.setTextColor( Color.BLACK);
			} else if (aCpg.equals("3")) {
				if (mIsLoad2) mDeviceView2.btnProgComplet.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad2) mDeviceView2.btnProgComplet.setTextColor(Color.BLACK);
			} else if (aCpg.equals("4")) {
				if (mIsLoad3) mDeviceView3.btnProgCheck.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad3) mDeviceView3.btnProgCheck.setTextColor(Color.BLACK);
			} else if (aCpg.equals("5")) {
				if (mIsLoad3) mDeviceView3.btnProgSimu.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad3) mDeviceView3.btnProgSimu.setTextColor(Color.BLACK);
			} else if (aCpg.equals("6")) {
				if (mIsLoad2) mDeviceView2.btnPerso.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad2) mDeviceView2.btnPerso.setTextColor(Color.BLACK);
			}

			// All three lights are greyed first; state 1 then lights red, 2 green and 3 orange.
			if (mIsLoad1) mDeviceView.rRed.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad1) mDeviceView.rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad1) mDeviceView.rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad2) mDeviceView2.rRed.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad2) mDeviceView2.rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad2) mDeviceView2.rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad3) mDeviceView3.rRed.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad3) mDeviceView3.rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			if (mIsLoad3) mDeviceView3.rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
			aCst = HexVal.substring(0, 1);
			Log.i(TAG, "§§&& STATUS aCst " + aCst);
			if (aCst.equals("1")) {
				if (mIsLoad1) mDeviceView.rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
				if (mIsLoad2) mDeviceView2.rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
				if (mIsLoad3) mDeviceView3.rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
				if (aCpg.equals("1"))
				{
					// With state 1 and program 1, the first page's slider returns to zero: its
					// step is one hundredth of the bar width, position 0 sits at x = -8, and the
					// clock counter is reset.
					if (mDeviceView!=null) {
						mDeviceView.max = mDeviceView.seekbarp.getWidth();
						mDeviceView.step = mDeviceView.max / 100f;
						mDeviceView.min = -8f;
						counter = 0;
						mDeviceView.mProgress = 0;
						mDeviceView.seekbarfloattxt.setText("" + mDeviceView.mProgress);
						float xPosition = mDeviceView.min + (mDeviceView.mProgress * mDeviceView.step);
						mDeviceView.seekbarc.setX(xPosition);
					}
				}
			}

			if (aCst.equals("2")) {
				if (mIsLoad1) mDeviceView.rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegreen));
				if (mIsLoad2) mDeviceView2.rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegreen));
				if (mIsLoad3) mDeviceView3.rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegreen));

			} else if (aCst.equals("3")) {
				if (mIsLoad1) mDeviceView.rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapeorange));
				if (mIsLoad2) mDeviceView2.rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapeorange));
				if (mIsLoad3) mDeviceView3.rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapeorange));
			}


			String LSB  = HexVal.substring(2,4);
			String Byte1 = HexVal.substring(4,6);
			String MSB=HexVal.substring(6,8);

			// The three bytes are reassembled high byte first before parsing.
			String LIGNER=MSB+Byte1+LSB;
			Log.i(TAG, "§§&& STATUS aCdr " + LIGNER);
			Long TotalTime=Long.parseLong(LIGNER,16);
			LSB  = HexVal.substring(8,10);
			Byte1 = HexVal.substring(10,12);
			MSB=HexVal.substring(12,14);

			LIGNER=MSB+Byte1+LSB;
			Log.i(TAG, "§§&& STATUS aEmt " + LIGNER);
			Long ElapsedTime=Long.parseLong(LIGNER,16);

			// The displayed time is TotalTime minus ElapsedTime, in seconds, formatted in UTC so no
			// zone offset is added. Example: bytes 58 02 00 and 96 00 00 give 600 and 150, so 450
			// s shows as "00:07:30".
			long  t1=(TotalTime-ElapsedTime)*1000L;
			TimeZone tz = TimeZone.getTimeZone("UTC");
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormat.setTimeZone(tz);
			String strRemaining=dateFormat.format(new Date(t1));

			// The result is used as a percentage of the full-bar width on the second page.
			double Progres=(Conversion.Pourcentage( ElapsedTime,0,TotalTime ));

			int iProgWidth = (int)(mDeviceView2.Progfull.getWidth() * Progres / 100);


			// Programs 4 and 5 show progress on the third page and zero the second; 2, 3 and 6 do
			// the reverse; 1 updates neither.
			if ((aCpg.equals("4")) || (aCpg.equals("5")) ){
				if (mIsLoad3) mDeviceView3.Prog.getLayoutParams().width = iProgWidth;
				if (mIsLoad3) mDeviceView3.Prog.requestLayout();
				if (mIsLoad3) mDeviceView3.tvProg.setText(String.format("%.2f", Progres ) + "%");
				if (mIsLoad3) mDeviceView3.strElapsed.setText(strRemaining);
				if (mIsLoad2) mDeviceView2.Prog.getLayoutParams().width = 0;
				if (mIsLoad2) mDeviceView2.Prog.requestLayout();
				if (mIsLoad2) mDeviceView2.tvProg.setText(String.format("%.2f", Float.valueOf(0)) + "%");
				if (mIsLoad2) mDeviceView2.strElapsed.setText("00:00:00");
			}
			else if ((aCpg.equals("2")) || (aCpg.equals("3")) || (aCpg.equals("6")))
			{
				if (mIsLoad2) mDeviceView2.Prog.getLayoutParams().width = iProgWidth;
				if (mIsLoad2) mDeviceView2.Prog.requestLayout();
				if (mIsLoad2) mDeviceView2.tvProg.setText(String.format("%.2f", Progres) + "%");
				if (mIsLoad2) mDeviceView2.strElapsed.setText(strRemaining);
				if (mIsLoad3) mDeviceView3.Prog.getLayoutParams().width = 0;
				if (mIsLoad3) mDeviceView3.Prog.requestLayout();
				if (mIsLoad3) mDeviceView3.tvProg.setText(String.format("%.2f", Float.valueOf(0)) + "%");
				if (mIsLoad3) mDeviceView3.strElapsed.setText("00:00:00");
			}
		}

	}

	/**
	 * Redraws the voltage, current and power text and bars on each loaded page. The arc label and
	 * maximum follow mRmRrKr: 30000, 15000 or 40 for modes 0, 1 and 2.
	 */
	private void AffData()
{
	if (mRmRrKr==0){
		if (mIsLoad1) mDeviceView.arc_lib.setText(R.string.view_arc_lib1);
		if (mIsLoad1) mDeviceView.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom1).toString());
		if (mIsLoad1) mDeviceView.arc_progress.setMax(30000);
		if (mIsLoad2) mDeviceView2.arc_lib.setText(R.string.view_arc_lib1);
		if (mIsLoad2) mDeviceView2.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom1).toString());
		if (mIsLoad2) mDeviceView2.arc_progress.setMax(30000);
		if (mIsLoad3) mDeviceView3.arc_lib.setText(R.string.view_arc_lib1);
		if (mIsLoad3) mDeviceView3.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom1).toString());
		if (mIsLoad3) mDeviceView3.arc_progress.setMax(30000);
	}
	else if (mRmRrKr==1) {
		if (mIsLoad1) mDeviceView.arc_lib.setText(R.string.view_arc_lib2);
		if (mIsLoad1) mDeviceView.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom2).toString());
		if (mIsLoad1) mDeviceView.arc_progress.setMax(15000);
		if (mIsLoad2) mDeviceView2.arc_lib.setText(R.string.view_arc_lib2);
		if (mIsLoad2) mDeviceView2.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom2).toString());
		if (mIsLoad2) mDeviceView2.arc_progress.setMax(15000);
		if (mIsLoad3) mDeviceView3.arc_lib.setText(R.string.view_arc_lib2);
		if (mIsLoad3) mDeviceView3.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom2).toString());
		if (mIsLoad3) mDeviceView3.arc_progress.setMax(15000);
	}
	else if (mRmRrKr==2) {
		if (mIsLoad1) mDeviceView.arc_lib.setText(R.string.view_arc_lib3);
		if (mIsLoad1) mDeviceView.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom3).toString());
		if (mIsLoad1) mDeviceView.arc_progress.setMax(40);
		if (mIsLoad2) mDeviceView2.arc_lib.setText(R.string.view_arc_lib3);
		if (mIsLoad2) mDeviceView2.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom3).toString());
		if (mIsLoad2) mDeviceView2.arc_progress.setMax(40);
		if (mIsLoad3) mDeviceView3.arc_lib.setText(R.string.view_arc_lib3);
		if (mIsLoad3) mDeviceView3.arc_progress.setBottomText(getResources().getText(R.string.view_arc_bottom3).toString());
		if (mIsLoad3) mDeviceView3.arc_progress.setMax(40);
	}


	if (mIsLoad1) mDeviceView.tvVoltage.setText(String.format("%.2f",VoltsMoteur )+ "V");
	if (mIsLoad2) mDeviceView2.tvVoltage.setText(String.format("%.2f",VoltsMoteur) + "V");
	if (mIsLoad3) mDeviceView3.tvVoltage.setText(String.format("%.2f",VoltsMoteur) + "V");
	// Conversion.Pourcentage's result is used as a percentage of the full bar, and the voltage bar
	// spans 0 to 12.6 V.
	Double Value = Conversion.Pourcentage(VoltsMoteur,0,12.6);
	int iBarWidth=0;
	// Bar widths are measured from the first page's full bars and the same width goes to every
	// page. When the first page is not loaded, each width stays 0.
	if (mIsLoad1) iBarWidth = (int) (mDeviceView.Voltfull.getWidth() * Value / 100);
	if (mIsLoad1) mDeviceView.Volt.getLayoutParams().width = iBarWidth;
	if (mIsLoad1) mDeviceView.Volt.requestLayout();
	if (mIsLoad2) mDeviceView2.Volt.getLayoutParams().width = iBarWidth;
	if (mIsLoad2) mDeviceView2.Volt.requestLayout();
	if (mIsLoad3) mDeviceView3.Volt.getLayoutParams().width = iBarWidth;
	if (mIsLoad3) mDeviceView3.Volt.requestLayout();
	// Current in mA is CUR times CSC over 1000; CUR 200 and CSC 500 give 100.0 mA, and the bar
	// spans 0 to 400 mA.
	Double dCurrent =Double.valueOf(slotcar.CUR*slotcar.CSC)/1000;
	if (mIsLoad1) {
		mDeviceView.tvCurrent.setText(String.format("%.1f", dCurrent) + "mA");
	}
	if (mIsLoad2) mDeviceView2.tvCurrent.setText(String.format("%.1f", dCurrent) + "mA");
	if (mIsLoad3) mDeviceView3.tvCurrent.setText(String.format("%.1f", dCurrent) + "mA");
	Value = Conversion.Pourcentage(dCurrent,0,400);
	if (mIsLoad1) iBarWidth = (int)(mDeviceView.Ampfull.getWidth() * Value / 100);

	if (mIsLoad1) mDeviceView.Amp.getLayoutParams().width = iBarWidth;
	if (mIsLoad1) mDeviceView.Amp.requestLayout();
	if (mIsLoad2) mDeviceView2.Amp.getLayoutParams().width = iBarWidth;
	if (mIsLoad2) mDeviceView2.Amp.requestLayout();
	if (mIsLoad3) mDeviceView3.Amp.getLayoutParams().width = iBarWidth;
	if (mIsLoad3) mDeviceView3.Amp.requestLayout();
	// Power in watts is mA times volts over 1000; 100 mA at 6.3 V gives 0.63 W, and the bar spans
	// 0 to 5 W.
	Double dPower=dCurrent*VoltsMoteur/1000;
	Value = Conversion.Pourcentage(dPower,0,5);
	if (mIsLoad1) mDeviceView.tvRGM.setText(String.format("%.2f", dPower ) + "W");
	if (mIsLoad2) mDeviceView2.tvRGM.setText(String.format("%.2f", dPower ) + "W");
	if (mIsLoad3) mDeviceView3.tvRGM.setText(String.format("%.2f", dPower ) + "W");
	if (mIsLoad1) iBarWidth = (int)(mDeviceView.Pwrfull.getWidth() * Value / 100);
	if (mIsLoad1) mDeviceView.Pwr.getLayoutParams().width = iBarWidth;
	if (mIsLoad1) mDeviceView.Pwr.requestLayout();
	if (mIsLoad2) mDeviceView2.Pwr.getLayoutParams().width = iBarWidth;
	if (mIsLoad2) mDeviceView2.Pwr.requestLayout();
	if (mIsLoad3) mDeviceView3.Pwr.getLayoutParams().width = iBarWidth;
	if (mIsLoad3) mDeviceView3.Pwr.requestLayout();

}




	/*	*************************************************************
	*  N o t i f y     D a t a    H a n d l i n g     f o r    w r i t e
	***************************************************************
	*/
	private void onCharacteristicWrite(String uuid, int status) {

	}

	/**
	 * Appends a zero byte to the value's hex digits. Examples: 200 gives "c800", sent as c8 00; 5
	 * gives "500", padded to "0500", sent as 05 00; 300 gives three bytes, 01 2c 00.
	 */
	public void SetRegime(int value) {
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_ORDER);

		byte[] mValue = DeviceActivity.hexStringToBytes(Integer.toHexString(value)+"00");

		mValueNotiChar.setValue(mValue);
		System.out.println("§&§& SetRegime decValue "+value+" mValue : "+mValue[0]+" "+mValue[1]);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		try {
			TimeUnit.MILLISECONDS.sleep(50);
		} catch(InterruptedException ex) {
		}

	}



	/**
	 * Writes program 1 and returns true. It returns false without writing while the state is 2 or
	 * 3 or program 1 is already cached, and it updates aCpg before any status notification
	 * confirms the change.
	 */
	public boolean SetProgManualControl() {
		if ((aCst.equals("2")) || (aCst.equals("3")))
		{
			return false;
		}

		if (aCpg.equals("1")) {
			return false;
		}
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM);
		String c = "1";
		aCpg = c;
		byte[] mValue = DeviceActivity.hexStringToBytes(c);
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		return true;
	}
	/**
	 * Unlike the guarded selectors, this always writes program 2, highlights its button on the UI
	 * thread and then reloads the parameter blocks through ReadParam.
	 */
	public void SetProgCourt() {
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM);
		String c = "2";
		aCpg = c;
		byte[] mValue = DeviceActivity.hexStringToBytes(c);
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		// runOnUiThread lets callers on other threads change the buttons, while the GATT write
		// stays on the caller's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsLoad2) mDeviceView2.btnProgCourt.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad2) mDeviceView2.btnProgComplet.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
				if (mIsLoad2) mDeviceView2.btnPerso.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			}
		});
		ReadParam();
	}

	public void SetProgComplet() {
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM);
		String c =  "3";
		aCpg = c;
		byte[] mValue = DeviceActivity.hexStringToBytes(c);
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsLoad2) mDeviceView2.btnProgCourt.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
				if (mIsLoad2) mDeviceView2.btnProgComplet.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
				if (mIsLoad2) mDeviceView2.btnPerso.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
			}
		});
		ReadParam();
	}

	/**
	 * Selects program 4 unless the state is 2 or 3 or program 4 is already cached. It sets the
	 * button highlight directly, so the call must come from the UI thread.
	 */
	public void SetProgChk() {

		if ((aCst.equals("2")) || (aCst.equals("3")))
		{
			return ;
		}

		if (aCpg.equals("4")) {
			return;
		}
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM);
		String c =  "4";
		aCpg = c;
		byte[] mValue = DeviceActivity.hexStringToBytes(c);
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		if (mIsLoad3) mDeviceView3.btnProgCheck.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
		if (mIsLoad3) mDeviceView3.btnProgSimu.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
	}

	/**
	 * Same rules as SetProgChk, applied to program 5.
	 */
	public void SetProgSimu() {
		if ((aCst.equals("2")) || (aCst.equals("3")))
		{
			return ;
		}

		if (aCpg.equals("5")) {
			return;
		}
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM);
		String c = "5";
		aCpg = c;
		byte[] mValue = DeviceActivity.hexStringToBytes(c);
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		if (mIsLoad3) mDeviceView3.btnProgCheck.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
		if (mIsLoad3) mDeviceView3.btnProgSimu.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
	}
	/**
	 * Cached program and state digits from the last status notification or selection call. aCst
	 * starts at "1" and aCpg empty, so the first SetProgManualControl passes its guards.
	 */
	String aCpg="";
	String aCst="1";


	/**
	 * Left-pads the hex digits of number with zeros up to size, and longer values are not cut.
	 * Examples: (1, 2) gives "01" and (22500, 5) gives "057e4".
	 */
	public static String intToHexStringFormated(int number, int size) {
		String s = Integer.toHexString(number);
		return String.format("%"+size+"s", s).replace(' ', '0');
	}

	/**
	 * Reverses the order of two-character pairs, which is the byte order of the hex text:
	 * "12345678" gives "78563412". Null and empty input come back unchanged, and the input needs
	 * an even length.
	 */
	public static String reverse(String source) {
		if (source == null || source.equals("")) return source;
		String reverse = "";
		for (int i = source.length() - 1; i >= 0; i-=2) {
			reverse += source.charAt(i-1);
			reverse += source.charAt(i);
		}
		return reverse;
	}

	/**
	 * Converts each pair of hex digits into one byte; for example "ff01" gives {0xff, 0x01}.
	 */
	public  static byte[] hexStringToByteArrayvp(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;

	}
	/**
	 * Same result for valid input, but Integer.parseInt throws NumberFormatException on a non-hex
	 * pair. len counts pairs, so a trailing odd digit is ignored.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			data[i] = (byte) Integer.parseInt(s.substring(pos, pos + 2), 16);
		}
		return data;
	}

	/**
	 * Parameter curve built by readParam, with x as mTimeGraph/60 and y as each step's DT;
	 * ReadParam resets it to a single origin point.
	 */
	public LineGraphSeries<DataPoint> mLineGraphSeries = new LineGraphSeries<>(new DataPoint[] {
			new DataPoint(0, 0)
	});

	public LineGraphSeries<DataPoint> TLineGraphSeries = new LineGraphSeries<>(new DataPoint[] {
			new DataPoint(0, 0)
	});

	/**
	 * Running total, in seconds, of the constant steps read so far; ReadParam resets it to 0.
	 */
	int mTimeGraph=0;
	/**
	 * Clears the curve, writes block index 1 with four zero bytes, then reads the parameters, and
	 * the read reply drives the loop in onCharacteristicsRead. The two 500 ms pauses block the
	 * caller, which must run after the service was found.
	 */
	public void ReadParam() {
		mLineGraphSeries.resetData(new DataPoint[] {
				new DataPoint(0, 0)
		});
		mTimeGraph=0;
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS);

		try {
			TimeUnit.MILLISECONDS.sleep(500);
		} catch(InterruptedException ex) {
		}
		byte[] b = new byte[5];
		b[0] = 1;
		b[1] = 0;
		b[2] = 0;
		b[3] = 0;
		b[4] = 0;

		mValueNotiChar.setValue(b);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		try {
			TimeUnit.MILLISECONDS.sleep(500);
		} catch (InterruptedException ex) {
		}
		mBtGatt.readCharacteristic(mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS));

	}

	/**
	 * Sends a custom sequence in five writes: a zero byte, blocks 01 to 03 with four steps each,
	 * then block 04 carrying only the end transition. It then selects program 6.
	 */
	public void SetPerso(boolean isCompetition)	{
		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PARAMETERS);

		byte[] b=new byte[1];
		b[0]=0;
		mValueNotiChar.setValue(b);
		mBtGatt.writeCharacteristic(mValueNotiChar);

		try {
			TimeUnit.MILLISECONDS.sleep(500);
		} catch(InterruptedException ex) 	{
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Each step's duration is stored in hundredths of a second, built from minute and second
		// preferences. The default 3 min 45 s gives (3*60 + 45)*100 = 22500, five hex digits
		// "057e4"; the position defaults to 0.
		int  time1=(prefs.getInt("em1", 3)*60+prefs.getInt("es1", 45))*100; int  pos1=prefs.getInt("ep1", 0);
		int  time2=(prefs.getInt("em2", 3)*60+prefs.getInt("es2", 45))*100; int  pos2=prefs.getInt("ep2", 0);
		int  time3=(prefs.getInt("em3", 3)*60+prefs.getInt("es3", 45))*100; int  pos3=prefs.getInt("ep3", 0);
		int  time4=(prefs.getInt("em4", 3)*60+prefs.getInt("es4", 45))*100; int  pos4=prefs.getInt("ep4", 0);
		int  time5=(prefs.getInt("em5", 3)*60+prefs.getInt("es5", 45))*100; int  pos5=prefs.getInt("ep5", 0);
		int  time6=(prefs.getInt("em6", 3)*60+prefs.getInt("es6", 45))*100; int  pos6=prefs.getInt("ep6", 0);
		int  time7=(prefs.getInt("em7", 3)*60+prefs.getInt("es7", 45))*100; int  pos7=prefs.getInt("ep7", 0);
		int  time8=(prefs.getInt("em8", 3)*60+prefs.getInt("es8", 45))*100; int  pos8=prefs.getInt("ep8", 0);
		int  time9=(prefs.getInt("em9", 3)*60+prefs.getInt("es9", 45))*100; int  pos9=prefs.getInt("ep9", 0);
		int time10=(prefs.getInt("em10", 3)*60+prefs.getInt("es10", 45))*100; int  pos10=prefs.getInt("ep10", 0);
		int time11=(prefs.getInt("em11", 3)*60+prefs.getInt("es11", 45))*100; int  pos11=prefs.getInt("ep11", 0);
		int time12=(prefs.getInt("em12", 3)*60+prefs.getInt("es12", 45))*100; int  pos12=prefs.getInt("ep12", 0);

		Log.d(TAG,"§§&& ( "+time1+" , "+pos1+" )");
		Log.d(TAG,"§§&& ( "+time2+" , "+pos2+" )");
		Log.d(TAG,"§§&& ( "+time3+" , "+pos3+" )");
		Log.d(TAG,"§§&& ( "+time4+" , "+pos4+" )");
		// The steps are laid out last to first with the block index at the end, then reverse flips
		// the byte order, so the bytes sent are 01 followed by steps 1 to 4, each little-endian.
		// Example: position 0x50 with 22500 is "501057e4", sent as e4 57 10 50. Positions must fit
		// two hex digits and times five, since the formatter never truncates.
		String LIGNEB1=intToHexStringFormated(pos4,2)+intToHexStringFormated(seq_transition_t.CONSTANT_TRN_SQ.ordinal(),1)+intToHexStringFormated(time4,5)+
				intToHexStringFormated(pos3,2)+intToHexStringFormated(seq_transition_t.CONSTANT_TRN_SQ.ordinal(),1)+intToHexStringFormated(time3,5)+
				intToHexStringFormated(pos2,2)+intToHexStringFormated(seq_transition_t.CONSTANT_TRN_SQ.ordinal(),1)+intToHexStringFormated(time2,5)+
				intToHexStringFormated(pos1,2)+intToHexStringFormated(seq_transition_t.CONSTANT_TRN_SQ.ordinal(),1)+intToHexStringFormated(time1,5)+
				intToHexStringFormated( 0x01,2);
		String LIGNEB2=reverse(LIGNEB1);
		Log.d(TAG,"§§&& " + LIGNEB2);

		byte[] wBlocParam=DeviceActivity.fromHexString(LIGNEB2);
		Log.d(TAG,"§§&& LIGNEB1 " + wBlocParam[0]);
		Log.d(TAG,"§§&& LIGNEB1 " + wBlocParam[1]);
		Log.d(TAG,"§§&& LIGNEB1 " + wBlocParam[2]);
		Log.d(TAG,"§§&& LIGNEB1 " + wBlocParam[3]);
		mValueNotiChar.setValue(wBlocParam);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		try {
			TimeUnit.MILLISECONDS.sleep(500);
		} catch(InterruptedException ex) {
		}

		// Steps 5..8 as block 02 and steps 9..12 as block 03, in the same layout.
		int[][] steps = {{pos5, time5, pos6, time6, pos7, time7, pos8, time8}, {pos9, time9, pos10, time10, pos11, time11, pos12, time12}};
		// Each pass starts with the block index, 02 then 03, and prepends each step, so after
		// reverse the steps come out in ascending order as in block 01.
		for (int n = 0; n < steps.length; n++) {
			String LIGNEB = intToHexStringFormated(n + 2, 2);
			for (int i = 0; i < 8; i += 2)
				LIGNEB = intToHexStringFormated(steps[n][i],2)+intToHexStringFormated(seq_transition_t.CONSTANT_TRN_SQ.ordinal(),1)+intToHexStringFormated(steps[n][i+1],5)+LIGNEB;
			mValueNotiChar.setValue(DeviceActivity.fromHexString(reverse(LIGNEB)));
			mBtGatt.writeCharacteristic(mValueNotiChar);
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch(InterruptedException ex) {
			}
		}

		// "00"+"6"+"00000"+"04" reversed is 04 00 00 60 00: block 04 whose first step has
		// transition 6, ending the sequence.
		String LIGNEB3=intToHexStringFormated(0, 2)+intToHexStringFormated(seq_transition_t.END_SEQ_TRN_SQ.ordinal(),1)+intToHexStringFormated(0,5)+intToHexStringFormated(0x04,2);
		LIGNEB3=reverse(LIGNEB3);
		Log.d(TAG,"§§&& " + LIGNEB3);

		mValueNotiChar.setValue(DeviceActivity.fromHexString(LIGNEB3));
		mBtGatt.writeCharacteristic(mValueNotiChar);

		try {
			TimeUnit.MILLISECONDS.sleep(500);
		} catch(InterruptedException ex) {
		}


		// Program 6 goes out as the single byte 06. aCpg is not changed here; the next status
		// notification sets it.
		mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PROGRAM);
		byte[] mValue = DeviceActivity.hexStringToBytes("6");
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsLoad2)mDeviceView2.btnProgCourt.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
				if (mIsLoad2)mDeviceView2.btnProgComplet.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow1));
				if (mIsLoad2)mDeviceView2.btnPerso.setBackground(getResources().getDrawable(R.drawable.cadreroundyellow2));
			}
		});
	}



	/**
	 * Writes request 1, or request 2 when the cached state is 2; aCst changes only through status
	 * notifications.
	 */
	public void SetStart() {

		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_REQUEST);

		if (aCpg.equals("6")) {

		}
		try {
			TimeUnit.MILLISECONDS.sleep(50);
		} catch(InterruptedException ex) {
		}
		byte[] mValue = DeviceActivity.hexStringToBytes("1");
		if (aCst.equals("2"))
		{
			mValue = DeviceActivity.hexStringToBytes("2");

		}
		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);


	}
	/**
	 * Writes request 3 whatever the cached state or program.
	 */
	public void SetStop() {

		BluetoothGattCharacteristic mValueNotiChar = mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_REQUEST);


		byte[] mValue = DeviceActivity.hexStringToBytes("3");

		mValueNotiChar.setValue(mValue);
		mBtGatt.writeCharacteristic(mValueNotiChar);


	}

	/**
	 * Forwards only when the second page is loaded.
	 */
	public void setPersoData()
	{
		if (mIsLoad2)mDeviceView2.setPersoData();
	}

	/**
	 * The keyboard is requested 200 ms after focus, by which time the dialog window has been
	 * shown.
	 */
	public void showKeyboard(final EditText editText) {
		editText.requestFocus();
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(editText, 0);
			}
		}, 200);
	}

	private void showToast(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}		  


	/**
	 * Edits the gear values and display mode in a dialog. The three numbers are stored, in memory
	 * and in preferences, only after all of them parse and pass their ranges.
	 */
	public void ParamRPM()
	{

		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_rpm, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
		dialogBuilder.setView(dialogView);
		final EditText edPignon = dialogView.findViewById(R.id.edPignon);
		showKeyboard(edPignon);
		edPignon.setText(String.valueOf(mPignon));
		final EditText edCouronne = dialogView.findViewById(R.id.edCouronne);
		edCouronne.setText(String.valueOf(mCouronne));
		final EditText edDiam = dialogView.findViewById(R.id.edDiam);
		edDiam.setText(String.valueOf(mDiam));
		final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
		switch(mRmRrKr)		{
			case 0: radioGroup.check(R.id.radioButton); break;
			case 1: radioGroup.check(R.id.radioButton2); break;
			case 2: radioGroup.check(R.id.radioButton3); break;
		}
		Button validate = dialogView.findViewById(R.id.valider);
		validate.setOnClickListener(v -> {

			// Get the selected radio button
			int selectedId = radioGroup.getCheckedRadioButtonId();
			if (selectedId== R.id.radioButton)mRmRrKr=0;
			else if (selectedId== R.id.radioButton2)mRmRrKr=1;
			else if (selectedId== R.id.radioButton3)mRmRrKr=2;

			int Pignon;
			int Couronne;
			int Diam;
			try {
				Pignon = Integer.parseInt(String.valueOf(edPignon.getText()));
				Couronne = Integer.parseInt(String.valueOf(edCouronne.getText()));
				Diam = Integer.parseInt(String.valueOf(edDiam.getText()));
			} catch (NumberFormatException e) {
				// Empty or non-numeric input
				showToast(R.string.Saisie_invalide);
				return;
			}

			// Accepted ranges are 8 to 14, 24 to 38 and 100 to 300; any failure shows a toast and
			// keeps the dialog open.
			if ((Pignon < 8) || (Pignon > 14)) {
				showToast(R.string.Saisie_invalide);
				return;
			}
			if ((Couronne < 24) || (Couronne > 38)) {
				showToast(R.string.Saisie_invalide);
				return;
			}
			if ((Diam < 100) || (Diam > 300)) {
				showToast(R.string.Saisie_invalide);
				return;
			}
			mPignon=Pignon;
			mCouronne=Couronne;
			mDiam = Diam;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("edPignon", Pignon);
			editor.putInt("edCouronne", Couronne);
			editor.putInt("edDiam", Diam);
			editor.putInt("RmRrKr", mRmRrKr);
			editor.commit();
			mAlertDialog.dismiss();
			// AffData applies the arc label and maximum for the new mode at once.
			AffData();
		});

		mAlertDialog = dialogBuilder.create();
		mAlertDialog.show();
		// The background is made transparent after show, once the dialog window exists.
		mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}



	/**
	 * Asks for a numeric code. On validate, and for NOMATCH only when it equals mBenchCode, it
	 * keeps the code in TmpCode and writes a fixed four-byte value to the password characteristic;
	 * the bench's reply, handled in onCharacteristicChanged, then leads to sending TmpCode.
	 */
	public void CodeDialog()
	{

		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_code, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
		dialogBuilder.setView(dialogView);
		final EditText edCode = dialogView.findViewById(R.id.edCode);
		final TextView title = dialogView.findViewById(R.id.title);
		showKeyboard(edCode);
		edCode.setText(String.valueOf(mCode));
		// The field shows "0" with that digit selected, so typing replaces it.
		edCode.setText("0");
		edCode.setSelection(0,1);
		final TextView tvError = dialogView.findViewById(R.id.tvError);
		tvError.setText("");

		if (codeDialogStatus==CodeDialogStatus.NOMATCH)
		{
			tvError.setText(R.string.dialog_code_invalid);
		}
		else if (codeDialogStatus==CodeDialogStatus.NOCODE)
		{
			tvError.setText(R.string.dialog_choose_code);
		}

		Button validate = dialogView.findViewById(R.id.valider);
		validate.setOnClickListener(v -> {

			if (String.valueOf(edCode.getText()).length()==0)
			{
				tvError.setText(R.string.dialog_code_invalid);
				return;
			}
			int wCode = Integer.parseInt(String.valueOf(edCode.getText()));

			if (codeDialogStatus==CodeDialogStatus.NOMATCH)
			{
				if (mBenchCode!=wCode)
				{
					tvError.setText(R.string.dialog_code_invalid);
					return;
				}
			}

			TmpCode=wCode;
			BluetoothGattCharacteristic mValueNotiChar= mSLOTCAR_SERV.getCharacteristic(slotcar.UUID_SLOTCAR_PASSWORD);
			String Valeur="DF445AF2";
			String LIGNE= reverse(Valeur);
			byte[] w = DeviceActivity.fromHexString(LIGNE);
			Log.i(TAG,"§§ Write Code");
			mValueNotiChar.setValue(w);
			mBtGatt.writeCharacteristic(mValueNotiChar);
			mAlertDialog.dismiss();
		});
		// Back key events are consumed, so the dialog can only be left through validate.
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()	{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)	{
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		mAlertDialog = dialogBuilder.create();
		mAlertDialog.show();
	}

	/**
	 * Returns the value 0..15 of a hex digit of either case, or -1 for any other character.
	 */
	private static int hexToBin(char ch) {
		if ('0' <= ch && ch <= '9') { return ch - '0'; }
		if ('A' <= ch && ch <= 'F') { return ch - 'A' + 10; }
		if ('a' <= ch && ch <= 'f') { return ch - 'a' + 10; }
		return -1;
	}

	public enum CodeDialogStatus {NOCODE,NOMATCH}
	/**
	 * Casts mThis to this class; a ClassCastException follows if it refers to another activity
	 * type.
	 */
	public static DeviceActivity getInstance()
	{
		return (DeviceActivity)mThis;
	}




	/**
	 * The ordinals are the transition digit of each parameter step. SetPerso writes
	 * CONSTANT_TRN_SQ (1) and END_SEQ_TRN_SQ (6), and readParam compares against the same
	 * ordinals, so reordering the constants changes the bytes exchanged with the bench.
	 */
	public enum seq_transition_t {
		NO_TRANSITION_SQ,   //!<  : 0
		CONSTANT_TRN_SQ,    //!<  : 1
		LINEAR_TRN_SQ,      //!<  : 2
		ACCEL_TRN_SQ,      //!<  : 3
		BRAKE_TRN_SQ,       //!<  : 4
		LOOP_SEQ_TRN_SQ,    //!<  : 5
		END_SEQ_TRN_SQ,     //!<  : 6
		SIZEOF_TRANSITION_SQ//!<  : 7
	}
}
