/*
 * Drives the band app's main screen. It binds to BleService, reacts to the service's local
 * broadcasts and to the system Bluetooth state broadcast, and pushes a series of encoded commands
 * to the connected device: start, pattern, message, owner name, pet name, phone number, RFID and
 * end. The send sequence is a state machine held in sendStep, chunkIndex, sending and retryCount.
 * beginSend arms it, and each packet that arrives through onDataReceived into handleIncoming
 * advances it on an acknowledgement and writes the current step through sendNextCommand. When no
 * send is running, incoming packets are parsed as battery reports, whose layout depends on
 * protocolVersion, which is read from the service once the device is ready.
 */
package com.melvidor.neopopband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvidor.neopopband.ble.common.BleConstants;
import com.melvidor.neopopband.ble.scan.DeviceListDialogFragment;
import com.melvidor.neopopband.ble.scan.ScannerDialogFragment;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.encoder.PatternEncoder;
import com.melvidor.neopopband.util.ThemeUtils;
import com.melvidor.noepopband.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Acts as the listener for both scan dialogs, so each dialog's selection ends in a connect call on
 * the bound service.
 */
public class MainActivity extends AppCompatActivity
		implements ScannerDialogFragment.OnDeviceSelectedListener,
		DeviceListDialogFragment.OnDeviceChosenListener
{
	/*===============================================*
	 * Constants
	 *===============================================*/
	private final static String LOG_TAG = "MainActivity";

	/**
	 * Request code for the system prompt that asks the user to turn Bluetooth on.
	 */
	private final static int REQUEST_ENABLE_BT = 1;
	/**
	 * Largest number of bytes written to the service in one call; longer packets are split by
	 * sendChunks.
	 */
	private static final int PK_DATA_SIZE = 20;

	/*===============================================*
	 * Members
	 *===============================================*/
	private boolean serviceBound = false;
	/**
	 * Set in onCreate and then kept current by the adapter state broadcast; the turning-on and
	 * turning-off states already count as on and off.
	 */
	private boolean bluetoothOn = false;
	private BluetoothAdapter bluetoothAdapter = null;
	private BleService.BleBinder bleService = null;
	private String deviceName = null;
	private String connectedAddress = null;
	/**
	 * Selects the battery packet layout and is passed to the encoder; it stays 1 until the service
	 * reports the device type.
	 */
	private int protocolVersion = 1;
	/**
	 * -1 means no battery report since the last disconnect, and openSettings then adds no battery
	 * extras.
	 */
	private int batteryPercent = -1;
	private int batteryMillivolts = 0;

	/*===============================================*
	 * UI
	 *===============================================*/
	private Button connectButton = null;

	private Spinner patternSpinner = null;

	private EditText messageInput = null;
	private EditText ownerNameInput = null;
	private EditText petNameInput = null;
	private EditText phoneNumberInput = null;
	private EditText rfidInput = null;
	
	private Button sendButton = null;

	private boolean logVisible = true;
	private ListView logList = null;
	private ArrayAdapter<String> logAdapter = null;

	/*===============================================*
	 * Common
	 *===============================================*/
	private PatternEncoder packetBuilder = null;
	/**
	 * 0 means idle; 1 to 8 select the command that sendNextCommand builds, from START through END.
	 */
	private int sendStep = 0;
	/**
	 * Index of the next chunk of a long packet. It is non-zero only while a chunked write is under
	 * way, which keeps handleIncoming from writing another command over it.
	 */
	private int chunkIndex = 0;
	private boolean sending = false;
	/**
	 * Counts writes of the current step since its last acknowledgement; handleIncoming gives up
	 * once it passes 15.
	 */
	private int retryCount = 0;
	
	private BackPressExitHelper backHandler = null;

	/*===============================================*
	 * Function
	 *===============================================*/
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is the only handle the activity has on the service; later calls check it
			// for null because it is cleared on disconnect and unbind.
			bleService = (BleService.BleBinder) service;
			Log.d(LOG_TAG, "onServiceConnected");

			Log.d(LOG_TAG, "onServiceConnected  bleService.isConnected() = " + bleService.isConnected());

			// When the service already holds a connection at bind time, the controls, device name
			// and protocol version are restored here rather than waiting for a connection
			// broadcast.
			if (bleService.isConnected())
			{
				deviceName = bleService.getDeviceName();
				updateControls(bluetoothOn, true);
				showDeviceName(bleService.getDeviceName());

				protocolVersion = bleService.getDeviceType();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(LOG_TAG, "Activity disconnected from the service");
			// Only the name, button label and binder are reset; the input controls keep their last
			// enabled state until the next updateControls call.
			deviceName = null;
			connectButton.setText(R.string.connect);
			bleService = null;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnSend:
					beginSend();
					break;
				case R.id.btnConnect:
					onConnectClicked();
					break;
                case R.id.btnSettings:
                    openSettings();
                    break;
				default:
					break;
			}
		}
	};

	/**
	 * Nothing is written here. sending and sendStep only arm the state machine, and the first
	 * START packet goes out when handleIncoming next runs with sending set. Without a connected
	 * service the call does nothing.
	 */
	private void beginSend()
	{
		if (bleService != null && bleService.isConnected())
		{
			sending = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);

			// Hides the keyboard whichever of the five fields holds focus.
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(ownerNameInput.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(petNameInput.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(phoneNumberInput.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(rfidInput.getWindowToken(), 0);

			// A press while a send is already under way keeps the current step instead of starting
			// over.
			if (sendStep == 0)
			{
				sendStep = 1;
				chunkIndex = 0;
				retryCount = 0;
			}
		}
	}
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			switch (intent.getAction())
			{
				case BluetoothAdapter.ACTION_STATE_CHANGED:
				{
					// -1 matches no case, leaving bluetoothOn unchanged.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (state)
					{
						case BluetoothAdapter.STATE_TURNING_OFF:
						case BluetoothAdapter.STATE_OFF:
							bluetoothOn = false;
							break;
						case BluetoothAdapter.STATE_TURNING_ON:
						case BluetoothAdapter.STATE_ON:
							bluetoothOn = true;
							break;
					}

					Log.d("BandDebug", "BT Changed 222 : " + (bluetoothOn?"On":"Off"));

                    // With bluetoothOn false the inputs are disabled whatever the service reports,
                    // because updateControls requires both flags.
                    updateControls(bluetoothOn, (bleService != null && bleService.isConnected()));
				}
				break;
				case "com.melvidor.noepopband.BROADCAST_CONNECTION_STATE":
				{
					int state = intent.getIntExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", 0);
					switch (state)
					{
						// State 1 only records the name and relabels the button; the inputs stay
						// disabled until the DEVICE_READY broadcast calls onDeviceReady.
						case 1:
							deviceName = intent.getStringExtra("com.melvidor.noepopband.EXTRA_DEVICE_NAME");
							showDisconnectButton();
							break;
						// onDeviceDisconnected runs before the name is cleared, so its log entry
						// can still show which device dropped.
						case 0:
							onDeviceDisconnected();
							deviceName = null;
							break;
					}
				}
				break;
				case "com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED":
				{
					boolean primaryService =
							intent.getBooleanExtra("com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY", false);
					if (primaryService)
					{
						onPrimaryServiceFound();
					} else
					{
						showMissingServiceError();
					}
				}
				break;
				case "com.melvidor.noepopband.DEVICE_READY":
					onDeviceReady();
					break;
				case "com.melvidor.noepopband.BROADCAST_READ_DATA":
				{
					// A missing payload is ignored, so onDataReceived never gets null.
					byte[] data = intent.getByteArrayExtra("com.melvidor.noepopband.EXTRA_READ_DATA");
					if (data != null)
					{
						onDataReceived(data);
					}
				}
				break;
				case "com.melvidor.noepopband.BROADCAST_RSSI_VALUE":
					break;
				case "com.melvidor.noepopband.BROADCAST_BATTERY":
				{
					// Defaults to 0 when the extra is absent.
					int percent = intent.getIntExtra("com.melvidor.noepopband.EXTRA_SERVICE_BATTERY_PERCENT", 0);
					updateBatteryLevel(true, percent);
				}
				break;
				case "com.melvidor.noepopband.BROADCAST_ERROR":
				{
					String errorMessage = intent.getStringExtra("com.melvidor.noepopband.EXTRA_ERROR_MESSAGE");
					int errorCode = intent.getIntExtra("com.melvidor.noepopband.EXTRA_ERROR_CODE", 0);
					showError(errorMessage, errorCode);
				}
				default:
					break;
			}
		}
	};

	/**
	 * Lists every action the receiver switches on; startAndBindService registers it with
	 * LocalBroadcastManager.
	 */
	private static IntentFilter createIntentFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
		filter.addAction("com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED");
		filter.addAction("com.melvidor.noepopband.DEVICE_READY");
		filter.addAction("com.melvidor.noepopband.BROADCAST_READ_DATA");
		filter.addAction("com.melvidor.noepopband.BROADCAST_RSSI_VALUE");
		filter.addAction("com.melvidor.noepopband.BROADCAST_BATTERY");
		filter.addAction("com.melvidor.noepopband.BROADCAST_ERROR");
		return filter;
	}

	/**
	 * Returns the send state machine to idle. It is called on the END acknowledgement, when
	 * retries run out, and on disconnect.
	 */
	private void resetSendState()
	{
		sending = false;
		sendStep = 0;
		chunkIndex = 0;
		retryCount = 0;
	}

	/**
	 * Created with the activity on the main thread, so the delayed chunk writes in sendChunks run
	 * on the same thread as the broadcast callbacks.
	 */
	private Handler handler = new Handler();

	private void showScanFragment(UUID service)
	{
		Log.d("BandDebug","Filter : " + service.toString());
		DeviceListDialogFragment.newInstance(service)
				.show(getSupportFragmentManager(), "scan_fragment");
	}

	private void showFilteredScanFragment(UUID service, String macAddress)
	{
		Log.d("BandDebug", "Filter : " + service.toString());
		ScannerDialogFragment.newInstance(service, macAddress)
				.show(getSupportFragmentManager(), "scan_fragment");
	}

	/**
	 * startService comes first because bindService is called with flags 0, which does not create
	 * the service. The started service also keeps running after the activity unbinds.
	 */
	private void startAndBindService()
	{
		Intent gattServiceIntent = new Intent(this, BleService.class);
		startService(gattServiceIntent);

		if (bindService(gattServiceIntent, serviceConnection, 0))
		{
			Log.d(LOG_TAG, "Binding to the service...");
		}

		// The service's intents come through LocalBroadcastManager; the system's
		// ACTION_STATE_CHANGED only through the activity's own registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
				createIntentFilter());
		registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	private void unbindBleService()
	{
		try
		{
			if (bleService != null)
			{
				bleService.setActivityFinishing(isFinishing());
			}
			// Throws, like unbindService, when onCreate registered nothing (no adapter).
			unregisterReceiver(broadcastReceiver);
			// If unregisterReceiver throws, this call is skipped and the exception is swallowed
			// below.
			unbindService(serviceConnection);
			Log.d(LOG_TAG, "Activity unbinded from the service ===============================================================");
		} catch (IllegalArgumentException unbindException)
		{
			//No More Service Connection
		}
		bleService = null;
		// Placed outside the try so the local registration is always removed, even when the system
		// unregister above threw.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	private void initViews()
	{
		// The log list and its adapter are created once and then kept, so running initViews again
		// does not lose logged entries.
		if( logList == null )
		{
			logList = (ListView)findViewById(R.id.listLog);
		}

		if( logAdapter == null )
		{
			logAdapter = new ArrayAdapter<String>(this, R.layout.adapter_log);
			logList.setAdapter(logAdapter);
		}

		connectButton = (Button)findViewById(R.id.btnConnect);
        connectButton.setText(R.string.connect);
		connectButton.setOnClickListener(clickListener);

		patternSpinner = (Spinner)findViewById(R.id.spinnerPattern);

		messageInput = (EditText)findViewById(R.id.textMessage);
		ownerNameInput = (EditText)findViewById(R.id.textOwnerName);
		petNameInput = (EditText)findViewById(R.id.textPetName);
		phoneNumberInput = (EditText)findViewById(R.id.textPhoneNumber);
		rfidInput = (EditText)findViewById(R.id.textRFID);
		
		String language = getResources().getConfiguration().locale.getLanguage();
		
		// For languages other than Japanese and Chinese, four text fields ask the keyboard to
		// start in English mode; the phone number field is left out.
		if( !( language.equalsIgnoreCase("ja") || language.equalsIgnoreCase("zh")) )
		{
			messageInput.setPrivateImeOptions("defaultInputmode=english;");
			ownerNameInput.setPrivateImeOptions("defaultInputmode=english;");
			petNameInput.setPrivateImeOptions("defaultInputmode=english;");
			rfidInput.setPrivateImeOptions("defaultInputmode=english;");
		}
		
		rfidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	            switch(actionId)
	            {
	            case EditorInfo.IME_ACTION_SEND:
	            	beginSend();
	                break;
	            default:
	                break;
	            }
	            // Returning false lets the editor's default handling of the action run after
	            // beginSend.
	            return false;
	        }
	    });
        findViewById(R.id.btnSettings).setOnClickListener(clickListener);
		sendButton = (Button)findViewById(R.id.btnSend);
		sendButton.setOnClickListener(clickListener);
		
		String[] patterns = getResources().getStringArray(R.array.list_pattern);
		
		// The prompt is the first entry of the pattern list; sendNextCommand encodes the selected
		// item's text.
		patternSpinner.setPrompt(patterns[0]);
		patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		// The inputs start disabled; onServiceConnected or onDeviceReady enables them once a
		// device is connected.
		updateControls(bluetoothOn, false);
	}

	private void refreshView()
	{
        // Re-read on every resume so that a change made in SettingsActivity takes effect; the
        // background image takes the log's place when the log is hidden.
        logVisible = com.melvidor.neopopband.prefs.AppSettings.isLogView(this);
		logList.setVisibility(logVisible ? View.VISIBLE : View.GONE);
		((ImageView)findViewById(R.id.imageBackground)).setVisibility(logVisible ? View.GONE : View.VISIBLE);

		if( bleService != null )
		{
			updateControls(bluetoothOn, bleService.isConnected());
			showDeviceName(bleService.getDeviceName());
		}
	}

	/**
	 * With Bluetooth off, a click only asks the system to enable it. With Bluetooth on but no
	 * bound service, a click does nothing.
	 */
	private void onConnectClicked()
	{
		if (!bluetoothAdapter.isEnabled())
		{
			Log.i(LOG_TAG, "onClick - BT not enabled yet");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else
		{
			if (bleService != null)
			{
				if (!bleService.isConnected())
				{
					boolean autoConnect = com.melvidor.neopopband.prefs.AppSettings.isAutoConnection(MainActivity.this);
					String address = com.melvidor.neopopband.prefs.AppSettings.getSavedDeviceAddress(MainActivity.this);

					// With auto connection on and a non-empty saved address, the scanner is
					// filtered to that address; otherwise the full device list for the service
					// UUID is shown.
					if (autoConnect && address != null && !address.isEmpty())
					{
						showFilteredScanFragment(getServiceUuid(), address);
					} else
					{
						showScanFragment(getServiceUuid());
					}
				} else
				{
					// The UI is reset later, in onDeviceDisconnected, when a connection-state
					// broadcast with state 0 arrives.
					connectedAddress = null;
					Log.d(LOG_TAG, "User clicked the Disconnected button!!!!!!!!!!!!!!!1");
                    //Disconnect
					bleService.disconnect();
				}
			}
		}
	}

    private void openSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        if( batteryPercent >= 0 )
        {
            intent.putExtra("com.melvidor.noepopband.EXTRA_BATTERY_PERCENT", batteryPercent);
            intent.putExtra("com.melvidor.noepopband.EXTRA_BATTERY_MV", batteryMillivolts);
        }
        startActivity(intent);
    }

	@Override
	public void onDeviceSelected(BluetoothDevice device, String name)
	{
		// Both dialog callbacks end in the same connect-by-address call and are ignored while no
		// service is bound.
		if( bleService != null ) bleService.connect(device.getAddress());
	}

	@Override
	public void onDeviceSelected(String macAddress, String deviceName) {
		if( bleService != null ) bleService.connect(macAddress);
	}

	@Override
	public void onScanCancelled()
	{
	}

	@Override
	public void onScanTimeout()
	{
		// A scan timeout reopens the unfiltered device list, whichever scan had been running.
		showScanFragment(getServiceUuid());
	}

	public void showDeviceName(String name)
	{
        TextView textView = (TextView)findViewById(R.id.textDeviceName);
        // A null name shows the not-connected text; otherwise the ready suffix is appended to the
        // name.
        textView.setText( name == null ? getString(R.string.static_device_not_connected) : name + getString(R.string.static_device_ready) );
	}

	// type: 0 = info, 1 = received, 2 = sent
	public void appendLog(String text, int type)
	{
		// Nothing is logged while the log view is hidden, not even the Log.d copy.
		if( logVisible && logList != null && logAdapter != null )
		{
			String pre = "";
			switch( type )
			{
				case 0:	pre = "";	break;
				case 1:	pre = "RX";	break;
				case 2:	pre = "TX";	break;
			}

			Calendar now = Calendar.getInstance();
			SimpleDateFormat sdfNow = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			String time = sdfNow.format(now.getTime());
			
			// Caps the list at 100 entries; adding to a full list first removes the oldest entry.
			while( logAdapter.getCount() >= 100 )
			{
				logAdapter.remove(logAdapter.getItem(0));
			}

			// Gives entries such as "[14:05:09] RX : FE90EF". Type 0 leaves the prefix empty, so
			// info entries read "[14:05:09]  : Connected to: ...".
			String append = "[" + time + "] " + pre + " : " + text;
			logAdapter.add(append);
			logList.smoothScrollToPosition(logAdapter.getCount() - 1);
			Log.d(LOG_TAG, append);
		}
	}

	public void updateControls(boolean bleOn, boolean isConnected)
	{		
		// connectButton is looked up again if unset, but the other views must already have been
		// set by initViews.
		if( connectButton == null )
		{
			connectButton = (Button) findViewById(R.id.btnConnect);
		}
        // Every input and the send button share one condition: Bluetooth is on and the service is
        // connected.
        connectButton.setText( (bleOn && isConnected) ? R.string.disconnect : R.string.connect );
		patternSpinner.setEnabled( bleOn && isConnected );
		messageInput.setEnabled( bleOn && isConnected );
		ownerNameInput.setEnabled( bleOn && isConnected );
		petNameInput.setEnabled( bleOn && isConnected );
		phoneNumberInput.setEnabled( bleOn && isConnected );
		rfidInput.setEnabled( bleOn && isConnected );
		
		sendButton.setEnabled( bleOn && isConnected );
	}

	public void onDataReceived(byte[] data)
	{
		try
		{
			StringBuilder builder = new StringBuilder();
			for( int i = 0; i < data.length; i ++)
			{
				// %02X prints a byte as its unsigned value, so 0xFE becomes "FE" rather than a
				// negative number; the packet FE 90 EF is logged as "FE90EF".
				builder.append(String.format("%02X", data[i]));
			}
			appendLog( builder.toString(), 1 );
			
			// Any exception from parsing, such as an index past the end of a short frame, is
			// caught below and only logged, so one bad packet does not stop the receiver.
			handleIncoming(data, data.length);
		}
		catch( Exception e )
		{
			Log.e(LOG_TAG, e.toString());
		}
	}

	public void updateBatteryLevel(boolean enabled, int percent)
	{
	}

	// While sending, handles the device's acknowledgements and sends the next command;
	// otherwise parses battery info packets.
	public void handleIncoming(byte[] data, int length)
	{
		// The sending flag alone picks the branch, so battery reports are not parsed while a send
		// runs.
		if( sending )
		{
			// Allows up to 16 writes of one step (retryCount 0 to 15); the next packet after that,
			// acknowledgement or not, resets the send instead.
			if( retryCount <= 15 )
			{
				// An acknowledgement is the three bytes FE, code, EF, where the code has bit 7 set
				// and bit 6 clear. For example, FE 90 EF gives 0x90 & 0x3F = 0x10, the START
				// acknowledgement.
				if( length >= 3 && data[0] == (byte)0xFE && data[2] == (byte)0xEF 
						&& (data[1] & 0x80) == 0x80
						&& (data[1] & 0x40) != 0x40 )
				{
					// Each acknowledged command moves sendStep to the next command's step and
					// clears retryCount; codes 0x20 to 0x25 acknowledge the field commands in
					// order.
					switch( data[1] & 0x3F )
					{
						case 0x10:	// start acknowledged
							sendStep = 2;
							retryCount = 0;
							break;
						case 0x20:	// pattern acknowledged
							sendStep = 3;
							retryCount = 0;
							break;
						case 0x21:	// message acknowledged
							sendStep = 4;
							retryCount = 0;
							break;
						case 0x22:	// owner name acknowledged
							sendStep = 5;
							retryCount = 0;
							break;
						case 0x23:	// pet name acknowledged
							sendStep = 6;
							retryCount = 0;
							break;
						case 0x24:	// phone number acknowledged
							sendStep = 7;
							retryCount = 0;
							break;
						case 0x25:	// RFID acknowledged
							sendStep = 8;
							retryCount = 0;
							break;
						case 0x11:	// end acknowledged
							// On the END acknowledgement the state is reset and the device
							// disconnected; sendNextCommand below then finds step 0 and writes
							// nothing.
							resetSendState();
							if( bleService != null ) bleService.disconnect();
							break;
						default:
							break;
					}
				}
				// Every packet that arrives while sending writes the current step again, so a
				// packet that is not an acknowledgement counts as a retry. This is skipped while a
				// chunked write is still in progress.
				if( chunkIndex == 0 )
				{
					sendNextCommand();
					retryCount ++;
				}
			}
			else
			{
				resetSendState();
			}
		}
		else
		{
			if( bleService != null )
			{
				// From version 2 on, the frame carries one more byte before the battery fields
				// than in version 1.
				if( protocolVersion >= 2 )
				{
					if( length >= 7 && data[0] == (byte)0xFE && data[1] == (byte)0x30 )
					{
						byte checksum = 0x00;
						byte dataLength = data[2];
						// Frame layout is FE 30 len ... checksum EF. The checksum is the XOR of
						// data[1] through data[len+3]; with len 3 that covers data[1..6], the
						// checksum sits at data[7] and EF at data[8], nine bytes in all.
						for( byte i = 0x00; i < dataLength + 3; i++ )
						{
							checksum ^= data[1 + i];
						}

						// Only 7 bytes are checked above, so a len that points past the frame
						// throws here, and onDataReceived catches the exception.
						if( data[dataLength + 4] == checksum
								&& data[dataLength + 5] == (byte)0xEF )
						{
							// Percent is read as one signed byte; millivolts are little-endian,
							// low byte in data[5] and high byte in data[6].
							batteryPercent = data[4];
							batteryMillivolts = ((data[6] & 0xFF) << 8) | (data[5] & 0xFF);
							Log.d(LOG_TAG, "Get Battery Info : " + batteryPercent + " %%, " + batteryMillivolts + " mV");
						}
					}
				}
				else
				{
					if( length >= 6 && data[0] == (byte)0xFE && data[1] == (byte)0x30 )
					{
						byte checksum = 0x00;
						byte dataLength = data[2];
						// Version 1 frame: XOR of data[1] through data[len+2], checksum at
						// data[len+3] and EF at data[len+4]; with len 3 the frame is eight bytes.
						for( byte i = 0x00; i < dataLength + 2; i++ )
						{
							checksum ^= data[1 + i];
						}

						if( data[dataLength + 3] == checksum
								&& data[dataLength + 4] == (byte)0xEF )
						{
							batteryPercent = data[3];
							// Example: data[4] = 0x10 and data[5] = 0x0E give 0x0E10 = 3600 mV.
							// The & 0xFF masks keep bytes above 0x7F from going negative.
							batteryMillivolts = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
							Log.d(LOG_TAG, "Get Battery Info : " + batteryPercent + " %%, " + batteryMillivolts + " mV");
						}
					}
				}
			}
		}
	}

	public void showError(String errorMessage, int errorCode)
	{
		Log.e(LOG_TAG, getString(R.string.error_message) + errorMessage + " (" + errorCode + ")");
	}

	public void showMissingServiceError()
	{
		Log.e(LOG_TAG, getString(R.string.error_not_have_required_service));
	}
	

	public void setBackButtonVisible(boolean visible)
    {
		final ImageView backButton = (ImageView)findViewById(R.id.header_back_btn);
		if (backButton != null) {
			// INVISIBLE rather than GONE keeps the button's space in the header. The click
			// listener is attached only when the button is shown, and it finishes the activity.
			backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			if (visible) {
				backButton.setOnClickListener(new View.OnClickListener() {
	            
	            	@Override
	            	public void onClick(View v) {
	            		finish();
	            	}
	            });
			}
		}
      
    }

	@Override
	public void onBackPressed() {
		// The helper gets the binder, which is null while no service is bound.
		if( backHandler != null ) backHandler.handleBackPress(bleService);
		else super.onBackPressed();
	}

	/*===============================================*
	 * Activity Methods
	 *===============================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupTitle();
		setBackButtonVisible(false);
		
		backHandler = new BackPressExitHelper(this);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes before binding or view setup, so no receiver is
		// registered and the view fields stay null.
		if (bluetoothAdapter == null)
		{
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		} else
		{
			bluetoothOn = ThemeUtils.isBluetoothEnabled();

			packetBuilder = new PatternEncoder(this);

			startAndBindService();
			initViews();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Runs before super.onDestroy, while isFinishing can still be reported to the service.
		unbindBleService();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate.
		refreshView();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// UI callbacks
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onDeviceDisconnected()
	{
		Log.d(LOG_TAG, "MainActivity : onDeviceDisconnected() =======================");
		
		appendLog( "Disconnected to: " + deviceName, 0 );
        connectButton.setText(R.string.connect);
        deviceName = null;

        updateControls(bluetoothOn, false);
        showDeviceName(deviceName);
        // Send state and battery values are cleared, so a later connection starts from step 0 and
        // openSettings adds no old battery values.
        resetSendState();
        //Reset Battery Info
        batteryPercent = -1;
        batteryMillivolts = 0;
	}

	public void onPrimaryServiceFound()
	{
	}

	public void onDeviceReady()
	{
		// Only here are the inputs enabled after a new connection, so no send can start between
		// the connection broadcast and the ready broadcast.
		updateControls(bluetoothOn, true);
		showDeviceName(deviceName);
		appendLog( "Connected to: " + deviceName, 0 );

		// The version is read again on each ready event because it decides the battery layout
		// parsed in handleIncoming. Without a bound service the version is kept.
		if (bleService != null) protocolVersion = bleService.getDeviceType();
		Log.d(LOG_TAG, "onDeviceReady : Protocol version = " + protocolVersion);
	}

	public void sendNextCommand()
	{
		byte[] data = null;
		PatternEncoder builder = PatternEncoder.getInstance(this);

		String log = null;

		switch( sendStep )
		{
			case 0:		// Initialize
				break;
			case 1:		// Start
				{
					// Steps map to command codes: 1 is START 0x10, 2 to 7 are the fields 0x20 to
					// 0x25, and 8 is END 0x11. START and END carry no text.
					data = builder.encodePacket((byte) 0x10, null, protocolVersion);
					log = "START"; 
				}
				break;
			case 2:		// Pattern
				{
					// The pattern is sent as the selected item's display text.
					String pattern = patternSpinner.getSelectedItem().toString();
					data = builder.encodePacket((byte) 0x20, pattern, protocolVersion);
					log = "PATTERN SEND";
					Log.d(LOG_TAG, "Selected Pattern : " + pattern);
				}
				break;
			case 3:		// Message
				data = builder.encodePacket((byte) 0x21, messageInput.getText().toString(), protocolVersion);
				log = "MESSAGE SEND";
				break;
			case 4:		// Owner Name
				data = builder.encodePacket((byte) 0x22, ownerNameInput.getText().toString(), protocolVersion);
				log = "OWNER NAME SEND";
				break;
			case 5:		// Pet Name
				data = builder.encodePacket((byte) 0x23, petNameInput.getText().toString(), protocolVersion);
				log = "PET NAME SEND";
				break;
			case 6:		// Phone No
				data = builder.encodePacket((byte) 0x24, phoneNumberInput.getText().toString(), protocolVersion);
				log = "PHONE NO SEND";
				break;
			case 7:		// RFID
				data = builder.encodePacket((byte) 0x25, rfidInput.getText().toString(), protocolVersion);
				log = "RFID SEND";
				break;
			case 8:		// END
				data = builder.encodePacket((byte) 0x11, null, protocolVersion);
				log = "END";
				break;
		}

		if( data != null )
		{
			// A packet over 20 bytes goes through sendChunks starting at chunk 0; shorter packets
			// are written whole.
			if( data.length > PK_DATA_SIZE )
			{
				chunkIndex = 0;
				sendChunks(data);
			}
			else if( bleService != null )
			{
				// Without a service a short packet is dropped, but handleIncoming still increments
				// retryCount for it.
				bleService.write(data);
			}
		}
		
		// The TX log entry shows the step name, not the packet bytes.
		if( log != null ) appendLog(log, 2);
	}
	
	public void sendChunks(final byte[] data)
	{
		// The chunk count is the ceiling of length / 20: a 45-byte packet gives (45 + 19) / 20 = 3
		// chunks of 20, 20 and 5 bytes.
		if( chunkIndex < ( data.length + PK_DATA_SIZE - 1 ) / PK_DATA_SIZE )
		{
			byte[] sub = new byte[Math.min(PK_DATA_SIZE, data.length - chunkIndex * PK_DATA_SIZE)];
			System.arraycopy(data, chunkIndex * PK_DATA_SIZE, sub, 0, sub.length);
			
			// chunkIndex advances only after a write, so without a service the same chunk is tried
			// again every 100 ms.
			if( bleService != null )
			{
				bleService.write(sub);
				chunkIndex ++;
			}
			
			// The remaining chunks are written 100 ms apart through the main handler. The same
			// array is captured by each runnable, so it must not change meanwhile.
			if( chunkIndex < ( data.length + PK_DATA_SIZE - 1 ) / PK_DATA_SIZE )
			{
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						sendChunks(data);
					}
				}, 100);
			}
			else
			{
				// Back to 0 after the last chunk, which lets handleIncoming write again when the
				// next packet arrives.
				chunkIndex = 0;
			}
		}
	}
	
	public void setupTitle() {

		ThemeUtils.applyTitleBarColor(this, R.color.color_title_background);

		((TextView) findViewById(R.id.textTitle)).setText(R.string.app_name);

	}
	
	/**
	 * UUID that both scan dialogs filter on; it is protected, so a subclass can return another
	 * service.
	 */
	protected UUID getServiceUuid()
	{
		return BleConstants.SERVICE_UUID;
	}

	public void showDisconnectButton() {
		connectButton.setText(R.string.disconnect);
	}
}
