/*
 * Settings screen for a BLE band: it starts and binds BleService, listens for its local
 * broadcasts, and shows connection state, battery level and beacon distance. The toggle icons
 * write preferences through AppSettings, and the alarm toggle also pushes its change to the bound
 * service. The beacon-mode button sends an encoded packet carrying a random code and saves that
 * code. One second later it disconnects and switches the service to monitoring. Battery packets
 * are parsed in one of two layouts chosen by protocolVersion, which is read from the service on
 * bind or when the device becomes ready. onCreate binds the service and onDestroy unbinds it and
 * unregisters the receiver.
 */
package com.melvidor.neopopband;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvidor.neopopband.util.ThemeUtils;
import com.melvidor.neopopband.encoder.PatternEncoder;
import com.melvidor.neopopband.prefs.AppSettings;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.location.LocationView;
import com.melvidor.noepopband.R;

import java.util.Random;

public class SettingsActivity extends Activity {
	private final static String TAG = "SettingsActivity";

	private boolean beaconReserved = false;
	/**
	 * Read from ThemeUtils in onCreate and passed to every setBeaconModeEnabled call, where it
	 * does not change the outcome.
	 */
	private boolean bluetoothEnabled = false;
	
	// Bluetooth
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set when the service binds and cleared on disconnect or unbind; each use checks for null
	 * because broadcasts and delayed tasks can arrive without a binding.
	 */
	private BleService.BleBinder bleService = null;
	/**
	 * Stays 1 until read from the service and picks the battery packet layout: 2 or above uses the
	 * longer header, anything lower the shorter one.
	 */
	private int protocolVersion = 1;

	// Battery Level
	private int batteryPercent = -1;
	/**
	 * batteryPercent above uses -1 for unknown; batteryMv is 0 when unknown and -1 after a beacon
	 * report, which carries only a percentage.
	 */
	private int batteryMv = 0;

	// UI
	private ImageView headerImage = null, secondaryImage = null, extraImage = null;
	private Spinner alarmDistanceSpinner = null;

	private LocationView locationView = null;
	private Button beaconModeButton = null;
	
	// Service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    // Runs once the bind from bindBleService completes. If the band is already connected, it
	    // asks the service to resend its state, enables the beacon button and reads the protocol
	    // version; otherwise it keeps the button disabled.
	    @Override
	    public void onServiceConnected(final ComponentName name, IBinder service) {
	        bleService = (BleService.BleBinder) service;

	        Log.d(TAG, "onServiceConnected");
	        Log.d(TAG, "onServiceConnected  bleService.isConnected() = " + bleService.isConnected());

	        
	        if(bleService.isConnected() == true)
	        {
		        bleService.notifyDeviceState();
		        setBeaconModeEnabled(bluetoothEnabled, true);			// set button enabled
		        protocolVersion = bleService.getDeviceType();
	        }
	        else
	        {
	        	setBeaconModeEnabled(bluetoothEnabled, false);			// set button disabled
	        }
	    }

	    @Override
	    public void onServiceDisconnected(final ComponentName name) {
	    	Log.d(TAG, "Activity disconnected from the service");
	    	// Called when the connection to the service is lost rather than on unbind; clearing
	    	// the binder makes later calls skip the service.
	    	bleService = null;
	    }
	};
	
	/**
	 * Shared by the three toggle icons and the beacon button registered in initViews; it
	 * dispatches by view id and ignores other ids.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.imageAutoConnection:
					toggleAutoConnection();
					break;
				case R.id.imageLogView:
					toggleLogView();
					break;
				case R.id.btnChangeBeaconMode:
					sendBeaconMode();
					break;
				case R.id.imageAlarm:
					toggleAlarm();
					break;
			}
		}
	};


	/*
	 *  Handles the broadcasts sent by BleService: connection state, discovered services,
	 *  device ready, read data, battery, errors and beacon detection.
	 */
	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			
			
			switch (action) {
				case "com.melvidor.noepopband.BROADCAST_CONNECTION_STATE":
					// A missing state extra defaults to 0 and is handled as a disconnect.
					final int state = intent.getIntExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", 0);
					switch (state) {
						case 1:		// connected
							onDeviceConnected();
							break;
						case 0:		// disconnected
							onDeviceDisconnected();
							break;
						default:
							// there should be no other actions
							break;
					}
					break;
				case "com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED":
					// False means the band lacks the required service, which is only logged.
					final boolean primaryService = intent.getBooleanExtra("com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY", false);
					if (primaryService == true) {
						onServicesDiscovered();
					} else {
						logMissingService();
					}
					break;
				case "com.melvidor.noepopband.DEVICE_READY":
					onDeviceReady();
					break;
				case "com.melvidor.noepopband.BROADCAST_READ_DATA":
					final byte[] data = intent.getByteArrayExtra("com.melvidor.noepopband.EXTRA_READ_DATA");
					if (data != null) {
						onDataRead(data);
					}
					break;
				case "com.melvidor.noepopband.BROADCAST_RSSI_VALUE":
					break;
				case "com.melvidor.noepopband.BROADCAST_BATTERY":
					final int batteryLevel = intent.getIntExtra("com.melvidor.noepopband.EXTRA_SERVICE_BATTERY_PERCENT", 0);
					break;
				case "com.melvidor.noepopband.BROADCAST_ERROR":
					final String message = intent.getStringExtra("com.melvidor.noepopband.EXTRA_ERROR_MESSAGE");
					final int errorCode = intent.getIntExtra("com.melvidor.noepopband.EXTRA_ERROR_CODE", 0);
					logError(message, errorCode);
					break;
				case "com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT":
				{
					// Each extra defaults to -1 (false for range), and updateBeaconState treats a
					// battery of -1 as absent.
					int rssi = intent.getIntExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_RSSI", -1);
					double	distance = intent.getDoubleExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_DISTANCE", -1);
					int battery = intent.getIntExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_BATTERY", -1);
					boolean inRange = intent.getBooleanExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_IN_RANGE", false);
					updateBeaconState(rssi, distance, battery, inRange);
					break;
				}
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper; sendBeaconMode uses it for the delayed disconnect.
	 */
	private Handler		handler = new Handler();
	
	/**
	 * In range, the distance is truncated to whole units for the location view, and a battery
	 * value is shown only if it lies in 0..100, so 150 or -1 leaves the old figure. Out of range,
	 * the view is set to 100 and the battery text reset to "-", but only when the location view
	 * exists.
	 */
	private void updateBeaconState(int rssi, double distance, int battery, boolean inRange)
	{
		if(inRange == true) {
			if(locationView != null)
				locationView.setDistance( (int)distance );

			if(battery >= 0 && battery <= 100)
			{
				batteryPercent = battery;
				batteryMv = -1;
				showBatteryInfo(true);
			}
		}
		else {
			if(locationView != null) {
				locationView.setDistance(100);
				showBatteryInfo(false);
			}
		}
	}
    
    
	private void setAutoConnectionIcon(boolean enabled) {
		((ImageView) findViewById(R.id.imageAutoConnection))
				.setImageResource(enabled ? R.drawable.btn_setting_toggle_on : R.drawable.btn_setting_toggle_off);
	}
	
	private void setLogViewIcon(boolean enabled) {
		((ImageView) findViewById(R.id.imageLogView))
				.setImageResource(enabled ? R.drawable.btn_setting_toggle_on : R.drawable.btn_setting_toggle_off);
	}
	
	private void setAlarmIcon(boolean enabled){
		((ImageView) findViewById(R.id.imageAlarm))
				.setImageResource(enabled ? R.drawable.btn_setting_toggle_on : R.drawable.btn_setting_toggle_off);
	}



	/**
	 * startService keeps the service alive apart from this binding. The receiver is registered
	 * with LocalBroadcastManager, so it sees only broadcasts sent inside this process.
	 */
	private void bindBleService() {
		final Intent service = new Intent(this, BleService.class);
		startService(service);
		if (bindService(service, this.serviceConnection, 0 )) {		// no flags: the service has already been started above
			Log.d(TAG, "Binding to the service...");
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, createBleIntentFilter());
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound, as after onCreate
	 * finishes early without a Bluetooth adapter; the catch lets the binder reset and receiver
	 * removal still run.
	 */
	private void unbindBleService(){
		try {

			if(bleService != null)
			{
			}
			// if service was bound
			unbindService(serviceConnection);
			Log.d(TAG, "Activity unbinded from the service ===============================================================");
		} catch (IllegalArgumentException e) {
			// do nothing
		}

		bleService = null;

		LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
	}

	private void initViews()
	{
		// Shows the percent passed in by the launching intent, or "-" when it was -1 or absent.
		showBatteryInfo(batteryPercent >= 0);

		ImageView imageViewAutoConnection = (ImageView) findViewById(R.id.imageAutoConnection);
		ImageView imageViewLogView = (ImageView) findViewById(R.id.imageLogView);
		ImageView imageViewAlarm = (ImageView) findViewById(R.id.imageAlarm);
		imageViewAutoConnection.setOnClickListener(clickListener);
		imageViewLogView.setOnClickListener(clickListener);
		imageViewAlarm.setOnClickListener(clickListener);

		setAutoConnectionIcon(AppSettings.isAutoConnection(this));
		setLogViewIcon(AppSettings.isLogView(this));
		setAlarmIcon(AppSettings.isAlarmEnabled(this));

		beaconModeButton = (Button) findViewById(R.id.btnChangeBeaconMode);
		beaconModeButton.setOnClickListener(clickListener);
		
		// View Location
		locationView = (LocationView) findViewById(R.id.viewLocation);

		// Alarm Tracing Distance Spinner
		String[] distanceArray = getResources().getStringArray(R.array.list_alarm_distance);
		alarmDistanceSpinner = (Spinner) findViewById(R.id.spinnerAlarmDistance);
		ArrayAdapter spinAdapter = new ArrayAdapter(this, R.layout.spinner_list_right_detail, distanceArray);
		alarmDistanceSpinner.setAdapter(spinAdapter);

		// Only indexes 0 and 1 are chosen here: a stored 5 selects index 0, and any other value,
		// such as 7 or 10, selects index 1.
		int storedDistance = (int)AppSettings.getAlarmDistance(this);
		int spinnerIndex = 0;
		if (storedDistance != 5)
			spinnerIndex = 1;
		alarmDistanceSpinner.setSelection(spinnerIndex);

		alarmDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if(alarmDistanceSpinner != null)
				{
					// Child 0 is taken as the view showing the current selection; each time an
					// item is picked it is cast to TextView, recoloured and its background
					// cleared.
					View v = alarmDistanceSpinner.getChildAt(0);

					if(v != null)
					{
						TextView tv = (TextView) v;
						tv.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.color_settings_spinner));

						v.setBackground(null);

						// The distance is derived from the position, e.g. position 1 gives 1 * 5 +
						// 5 = 10, so a stored 7 that selected index 1 is saved back as 10 once the
						// spinner reports its selection.
						AppSettings.setAlarmDistance(SettingsActivity.this, (float) (position * 5 + 5) );

						// Without a bound service only the stored preference changes.
						if(bleService != null)
							bleService.setAlarmRange(position * 5 + 5);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}
	
	/**
	 * Each toggle reads the stored flag, inverts it, saves it and then redraws the icon from the
	 * new value, so the icon follows the preference.
	 */
	private void toggleAutoConnection() {
		boolean enabled = !AppSettings.isAutoConnection(this);
		AppSettings.setAutoConnection(this, enabled);
		setAutoConnectionIcon(enabled);
	}

	private void toggleLogView()
	{
		boolean enabled = !AppSettings.isLogView(this);
		AppSettings.setLogView(this, enabled);
		setLogViewIcon(enabled);
	}

	/**
	 * Unlike the other toggles, the new alarm flag is also pushed to the bound service; with no
	 * binding only the preference and icon change.
	 */
	private void toggleAlarm(){
		boolean enabled = !AppSettings.isAlarmEnabled(this);
		AppSettings.setAlarmEnabled(this, enabled);
		
		if(bleService != null) {
			bleService.setAlarmEnabled(enabled);			//	Alarm Enable or Disable
		}
		
		setAlarmIcon(enabled);
	}

	/**
	 * Lists every action onReceive switches on; an action left out here never reaches the
	 * receiver.
	 */
	private static IntentFilter createBleIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
		filter.addAction("com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED");
		filter.addAction("com.melvidor.noepopband.DEVICE_READY");
		filter.addAction("com.melvidor.noepopband.BROADCAST_READ_DATA");
		filter.addAction("com.melvidor.noepopband.BROADCAST_RSSI_VALUE");
		filter.addAction("com.melvidor.noepopband.BROADCAST_BATTERY");
		filter.addAction("com.melvidor.noepopband.BROADCAST_ERROR");
		filter.addAction("com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT");

		return filter;
	}

	/**
	 * Does nothing unless the service is bound and the band connected.
	 */
	private void sendBeaconMode()
	{
		if(bleService != null) {
			if (bleService.isConnected()) {

				// Send Command
				PatternEncoder enc = PatternEncoder.getInstance(this);

				Random rand = new Random();

				// nextInt(0xFFFF) yields 0..65534, and toHexString drops leading zeros, so code
				// 171 is sent as "ab".
				int code = rand.nextInt(0xFFFF);

				byte[] buff = enc.encodePacket((byte) 0x31, Integer.toHexString(code), protocolVersion);

				// A null packet or one over 20 bytes is not sent; then no setting is saved and the
				// button keeps its state.
				if(buff != null && buff.length <= 20) {

					// Disabling first keeps further taps from sending another code; the button
					// comes back on a later device-ready event or a connected service bind.
					setBeaconModeEnabled(bluetoothEnabled, false);         // Disable

					Log.d(TAG, "Send Beacon Mode => " + Integer.toHexString(code) + " : length = " + buff.length);

					bleService.write(buff);

					AppSettings.setBeaconCode(this, code );				// Save the code.
					AppSettings.setMonitoringEnabled(this, true);			// Save the fact that reserved beacon mode.

					// After one second the runnable rechecks the binder, since unbindBleService
					// may have cleared it. It then disconnects if still connected and switches the
					// service to monitoring even when already disconnected.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (bleService != null) {
								if (bleService.isConnected())
									bleService.disconnect();                // disconnect current connection.

								bleService.setMonitoring(true);
							}
						}
					}, 1000);

				}
			}
		}
	}

	public void applyTitleBar()
	{
		ThemeUtils.applyTitleBarColor(this, R.color.color_title_background);		// add color.

		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(R.string.settings);
	}

	public void logError(String message, int code)
	{
		Log.e(TAG, getString(R.string.error_message) + message + " (" + code + ")");
	}



	/**
	 * The click listener is only installed when the button is made visible; hiding it leaves any
	 * earlier listener in place.
	 */
	public void setBackButtonVisible(boolean visible)
	{
		ImageView btnBack = (ImageView)findViewById(R.id.header_back_btn);

		if(btnBack != null) {
			btnBack.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			if (visible == true) {
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}

	/**
	 * In both branches the button ends up enabled exactly when connect is true. The Bluetooth
	 * argument does not change the result.
	 */
	public void setBeaconModeEnabled(boolean bluetoothEnabled, boolean connect)
	{
		if(beaconModeButton == null)
			beaconModeButton = (Button) findViewById(R.id.btnChangeBeaconMode);

		if(bluetoothEnabled) {
			if (connect == true)
				beaconModeButton.setEnabled(true);
			else
				beaconModeButton.setEnabled(false);
		}
		else
		{
			beaconModeButton.setEnabled(connect);
		}
	}


	public void onDataRead(byte[] data)
	{
		try {
			// Any exception thrown while parsing, such as an index past the end of a short packet,
			// is logged here instead of reaching the receiver.
			parseBatteryPacket(data, data.length);
		}catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}

	public void parseBatteryPacket(byte[] buff, int len)
	{
		if(bleService != null) {
			if (protocolVersion >= 2) {
				/*
					[0]: 0xFE, [1]: 0x30, [2] : Length of Payload
					[4] : Battery percent
					[5]~[6] : Voltage in mV (low byte first)
					followed by the XOR checksum of [1]..[payload length + 3] and the 0xEF postfix
				*/
				final byte powerRespCode = 0x30;

				int payloadLen = 0;
				// Seven bytes are the minimum checked for this layout; a length byte pointing
				// further makes the reads below throw, which onDataRead catches.
				if (len >= 7) {
					if ((buff[0] == (byte) 0xFE) && (buff[1] == powerRespCode)) {
						payloadLen = buff[2];

						byte checksum = 0x00;

						// The XOR covers buff[1] through buff[3 + payloadLen]; with payloadLen 3
						// it covers buff[1]..buff[6], compares the result to buff[7] and expects
						// 0xEF at buff[8], a 9-byte packet.
						for (byte i = 0x00; i < (3 + payloadLen); i++) {
							checksum ^= buff[1 + i];
						}

						if ((buff[4 + payloadLen] == checksum) && (buff[5 + payloadLen] == (byte) 0xEF)) {
							// The percent byte is read signed, and the voltage is little-endian,
							// e.g. buff[5] = 0x10 and buff[6] = 0x0E give 0x0E10 = 3600 mV.
							batteryPercent = buff[4];
							batteryMv = ((buff[6] & 0xFF) << 8) | (buff[5] & 0xFF);
							showBatteryInfo(true);
							Log.d(TAG, "Get Battery Info : " + batteryPercent + " %%, " + batteryMv + " mV");
						}
					}
				}
			} else {
				// [0]: 0xFE, [1]: 0x30, [2] : Length of Payload
				// [3] : Battery percent
				// [4]~[5] : Voltage in mV (low byte first)
				// followed by the XOR checksum of [1]..[payload length + 2] and the 0xEF postfix
				final byte powerRespCode = 0x30;

				int payloadLen = 0;

				if ((len >= 6)) {
					if ((buff[0] == (byte) 0xFE) && (buff[1] == powerRespCode)) {
						payloadLen = buff[2];

						byte checksum = 0x00;

						// The XOR covers buff[1] through buff[2 + payloadLen]; with payloadLen 3
						// that is buff[1]..buff[5], checked against buff[6], with 0xEF expected at
						// buff[7].
						for (byte i = 0x00; i < (2 + payloadLen); i++) {
							checksum ^= buff[1 + i];
						}

						if ((buff[3 + payloadLen] == checksum) && (buff[4 + payloadLen] == (byte) 0xEF)) {
							batteryPercent = buff[3];
							batteryMv = ((buff[5] & 0xFF) << 8) | (buff[4] & 0xFF);
							showBatteryInfo(true);
							Log.d(TAG, "Get Battery Info : " + batteryPercent + " %%, " + batteryMv + " mV");
						}
					}
				}
			}
		}
	}

	public void onDeviceConnected()
	{
	}
	
	/**
	 * Only the percentage is shown; the millivolt value is kept but not displayed, and hiding
	 * writes "-".
	 */
	public void showBatteryInfo(boolean show)
	{
		TextView textBatteryInfo = (TextView) findViewById(R.id.textBattery);
		if(show == true)
		{
			textBatteryInfo.setText( batteryPercent + " %" );
		}
		else {
			textBatteryInfo.setText( "-" );
		}
	}
	
	/**
	 * Resets both battery fields to their unknown values and disables the beacon button until the
	 * device reports ready again.
	 */
	public void onDeviceDisconnected()
	{
		Log.d(TAG, "MainActivity : onDeviceDisconnected() =======================");
		setBeaconModeEnabled(bluetoothEnabled, false);

		batteryPercent = -1;
		batteryMv = 0;
		showBatteryInfo(false);
	}
	
	public void onServicesDiscovered()
	{
	}
	
	public void onDeviceReady()
	{
		setBeaconModeEnabled(bluetoothEnabled, true);

		// The version read here decides which packet layout parseBatteryPacket expects. Without a
		// bound service the version is kept.
		if(bleService != null) protocolVersion = bleService.getDeviceType();
		Log.d(TAG, "onDeviceReady : Protocol version = " + protocolVersion);
	}
	
	public void logMissingService()
	{
		Log.e(TAG, getString(R.string.error_not_have_required_service));
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before applyTitleBar and setBackButtonVisible look up their
		// views.
		setContentView(R.layout.activity_settings);

		applyTitleBar();
		
		// BackButton
		setBackButtonVisible(true);


		// Initialize Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Ensures Bluetooth is available on the device.
		if(bluetoothAdapter == null)
		{
			// With no adapter the activity finishes before initViews and bindBleService run, so
			// onDestroy reaches unbindBleService with nothing bound.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();		// this device has no bluetooth, so the app cannot be used
		}
		else
		{
			// The initial Bluetooth state comes from ThemeUtils.isBluetoothEnabled().
			bluetoothEnabled = ThemeUtils.isBluetoothEnabled();

			Intent intent = getIntent();
			if(intent != null)
			{
				// Battery figures handed over by the launching activity, with -1 and 0 meaning
				// unknown; initViews shows the percent straight away.
				batteryPercent = intent.getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_PERCENT", -1);
				batteryMv = intent.getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_MV", 0);
			}


			initViews();			// Initialize Views

			bindBleService();
		}

	}



	@Override
	protected void onDestroy() {
		
		unbindBleService();

		super.onDestroy();
	}
}
