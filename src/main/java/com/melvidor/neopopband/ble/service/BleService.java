/*
 * Runs the band's BLE work in a service that is both started and bound. It has two parts: a
 * BleClient connection whose events become local broadcasts, and a BleScanThread beacon monitor
 * whose RSSI readings become estimated distances. Each reading is averaged and compared with
 * alarmRange. Out of range, it launches AlarmPopupActivity; in range, it arms the next alarm and
 * closes any open popup. A one-second handler tick counts the ticks that pass with no reading.
 * alarmEnabled, alarmPending, beaconDetected and missedBeacons are shared by the listener, the
 * tick and setMonitoring. ForegroundNotification mirrors the connected, monitoring and alerting
 * states.
 */
package com.melvidor.neopopband.ble.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvidor.neopopband.ble.client.BleClient;
import com.melvidor.neopopband.ble.client.GattEventListener;
import com.melvidor.neopopband.ble.scan.BleScanThread;
import com.melvidor.neopopband.prefs.AppSettings;

/**
 * <pre>
 * NEOPOP과 {@link BleScanThread} 을 통하여 BLE 통신을 수행하고, 수신한 데이터를 Broadcast 하는 서비스
 * </pre>
 */
public class BleService extends Service implements GattEventListener {
	
	private static final String TAG                 = BleService.class.getSimpleName();
	private BleClient bleClient 			        = null;
	private boolean rebinding;
	private boolean connected;
	private boolean disconnecting = false;
	private boolean activityFinishing = false;
	
	private String deviceName;
	private String deviceAddress;
	private int signalLevel 					    = 0;
	private boolean beaconDetected = false;
	private boolean alarmEnabled 				    = false;
	/**
	 * Armed by an in-range reading while alarms are on, and cleared by every showAlarm call, so an
	 * in-range reading must come between two popups.
	 */
	private boolean alarmPending                    = false;
	/**
	 * A default only. onCreate replaces it with the stored distance, and the binder can change it
	 * without saving it.
	 */
	private double alarmRange 					    = 20.0f;
	/**
	 * Ticks since the last beacon reading. It is reset by each reading and by setMonitoring.
	 */
	private int missedBeacons               		= 0;
	private final IBinder binder 					= new BleBinder();
	private BleScanThread beaconScanner 			= null;
	/**
	 * Kept so that cancelAlarmCheck can cancel the same pending intent that scheduleAlarmCheck
	 * registered.
	 */
	PendingIntent alarmIntent                       = null;

    private BleScanThread.BeaconListener beaconListener = new BleScanThread.BeaconListener() {
		@Override
		public void onBeaconDetected(int nBeaconRSSI, int nBeaconBPT, boolean bIsAlarmed) {
			// A beacon that reports its alarmed flag ends monitoring, both live and in settings,
			// and its reading is not turned into a distance.
			if(bIsAlarmed) {
				stopMonitoring();
			} else {
				double dDistance = estimateDistance(nBeaconRSSI);

				Log.d(TAG, "onBeaconDetected() : ddDistance = " + dDistance + ", m_ddBeaconAlarmRange = " + alarmRange);

				// Example: with alarmRange 3.0, an estimate of 3.5 launches an out-of-range popup
				// if one is armed and switches the notification to alerting, while 3.0 still
				// counts as in range.
				if (dDistance > alarmRange) {
					showAlarm(2);
					if(alarmEnabled){
						ForegroundNotification handler = ForegroundNotification.getInstance(BleService.this);
						if (handler != null) {
							handler.onAlerting();
						}
					}
					Log.d(TAG, "LeoPop Beacon : Alarm ======================> Out of Alarm Range!!!!!");

				} else {
					// An in-range reading re-arms the alarm only if alarms are on, and it tells
					// any open popup to close.
					alarmPending = alarmEnabled;
					broadcastPopupClose();
					if(alarmEnabled) {
						// Alarm Monitoring
						ForegroundNotification handler = ForegroundNotification.getInstance(BleService.this);
						if(handler != null) {
							handler.onMonitoring();
						}
					}
				}

				// Every reading, in or out of range, marks the beacon as heard and restarts the
				// missed count. The broadcast's last flag is true here even when out of range.
				beaconDetected = true;
				missedBeacons = 0;
				broadcastBeacon(nBeaconRSSI, dDistance, nBeaconBPT, true);
			}
		}
	};

	public class BleBinder extends Binder {
		public void disconnect() {
			BleService.this.disconnect();
		}

		public void setAlarmRange(float range) {
			// Applies to later readings only and is not written to settings.
			BleService.this.alarmRange = range;
		}

		public void setRebinding(boolean bRebinding) {
			BleService.this.rebinding = bRebinding;
		}

		public boolean connect(String deviceAddress) {
			return BleService.this.connect(deviceAddress);
		}

		public boolean write(byte[] data) {
			return BleService.this.writeData(data);
		}

        public void setAlarmEnabled(boolean enable) {
            BleService.this.alarmEnabled = enable;

			// The notification changes only when no device is connected. With a scanner and alarms
			// on it shows monitoring; otherwise it is removed.
			if(!isConnected()) {
				if (beaconScanner != null && BleService.this.alarmEnabled) {
					ForegroundNotification handler = ForegroundNotification.getInstance(BleService.this);
					if(handler != null) {
						handler.onMonitoring();
					}
				}
				else {
					ForegroundNotification.release();
				}
			}
        }
		
		public boolean isConnected() {
			return BleService.this.connected;
		}

        public void setMonitoring(boolean enable) {
            BleService.this.setMonitoring(enable);
        }

		public boolean isActive(){
			// Also true while a disconnect is in progress, so the signal level stays readable
			// until the disconnect finishes.
			return (BleService.this.connected || BleService.this.disconnecting);
		}

		public String getDeviceName() {
			return BleService.this.deviceName;
		}

		public int getDeviceType() {
			// Returns 2 for that exact name, ignoring case. Any other name, null included, gives
			// 1.
			return "MELVIDOR-BLE-M".equalsIgnoreCase(BleService.this.deviceName) ? 2 : 1;
		}

		public void notifyDeviceState() {
			final Intent intent = new Intent("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
			intent.putExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", connected ? 1 : 0);
			intent.putExtra("com.melvidor.noepopband.EXTRA_DEVICE_ADDRESS", deviceAddress);
			intent.putExtra("com.melvidor.noepopband.EXTRA_DEVICE_NAME", deviceName);
			LocalBroadcastManager.getInstance(BleService.this).sendBroadcast(intent);
		}

		// A finishing main screen with no beacon monitoring leaves the service nothing to do once
		// unbound, so it stops itself then.
		public void setActivityFinishing(boolean finishing) {
			BleService.this.activityFinishing = finishing;
		}

		public int getSignalLevel() {
			if(isActive()){
				return BleService.this.signalLevel;
			}else{
				return 0;
			}
		}
	}

    private void broadcastBeacon(int nRSSI, double dDistance, int nBattery, boolean bAlarmed){
        // Sent with real values on each reading, and with -1 for RSSI, distance and battery when
        // the beacon is lost or monitoring stops.
        final Intent intent = new Intent("com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT");
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_RSSI", nRSSI);
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_DISTANCE", dDistance);
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_BATTERY", nBattery);
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_IN_RANGE", bAlarmed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	private void showAlarm(int nAlarmMode){		
		// Launches only when alarms are on, an alarm is armed and no popup is visible. NEW_TASK is
		// required to start an activity from a service, and the other flags reuse an instance
		// already on top.
		if (alarmEnabled && alarmPending && !AlarmPopupActivity.isVisible()) {
			Intent intent = new Intent(BleService.this, AlarmPopupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.melvidor.noepopband.EXTRA_ALARM_MODE", nAlarmMode);
			startActivity(intent);
		}
		// Disarms even when nothing was launched, so a suppressed alarm is not retried until an
		// in-range reading re-arms it.
		alarmPending = false;	
	}

	final Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The tick reschedules itself each second while a scanner exists. Once the scanner is
			// null, this tick still counts but no further tick is queued.
			if (beaconScanner != null) {
				timeoutHandler.sendEmptyMessageDelayed(0, 1000);
			}

			missedBeacons++;
			// More than 6 ticks means about 7 s with no beacon. The lost broadcast repeats on
			// every tick, but the not-detected popup fires once, since beaconDetected is reset and
			// only a new detection sets it again.
			if (missedBeacons > 6) {
                broadcastBeacon(-1, -1, -1, false);
				if (beaconDetected && alarmPending) {
					beaconDetected = false;
					showAlarm(1);
					Log.d(TAG, "LeoPop Beacon : Alarm ======================> Out of Range! Not Detected!!!!");
				}
			}
		}		
	};

    @Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Service onCreate");
		// The alarm flag, the range and the monitoring choice are reloaded from settings each time
		// the service is created.
		alarmEnabled = AppSettings.isAlarmEnabled(this);
		alarmPending = false;
		alarmRange = AppSettings.getAlarmDistance(this);
		bleClient = new BleClient(this);
		bleClient.setListener(this);
		signalLevel = 0;
		// The false path also cancels any alarm check and resets the miss counter.
		if(AppSettings.isMonitoringEnabled(this)) {
            setMonitoring(true);
        } else {
            setMonitoring(false);
        }
	}

	private void scheduleAlarmCheck(int intervalMillis) {
		Intent intent = new Intent(this, BleService.class);
		// Request code 0 with no extras gives an equal pending intent on every call. When it
		// fires, it starts this service and lands in onStartCommand.
		alarmIntent = PendingIntent.getService(this, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// From API 23, a single exact alarm that may fire while the device is idle is set, once
		// per call. Older versions get an inexact alarm that repeats at the same interval. With
		// 2000, the first firing is about 2 s after the current elapsed-realtime clock.
		if (Build.VERSION.SDK_INT >= 23) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
		} else {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
											SystemClock.elapsedRealtime() + intervalMillis,
						                    intervalMillis, alarmIntent);
		}
	}

	private void cancelAlarmCheck() {
		if (alarmIntent != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(alarmIntent);
			alarmIntent = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service onStartCommand");
		// If the process is killed after a start, the system recreates the service and redelivers
		// the last start intent.
		return START_REDELIVER_INTENT;
	}
				
	@Override
	public final void onRebind(Intent intent) {
		// The rebinding flag is cleared only when a rebind finds a live connection.
		if(rebinding){
			if(connected){
				rebinding = false;
			}
		}
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		if (activityFinishing && beaconScanner == null) {
			stopSelf();
		}
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Order: the notification and alarm check go first, then scanning and the tick, then the
		// BLE client. Fields are cleared so later binder calls find no client.
		ForegroundNotification.release();
		cancelAlarmCheck();
        setMonitoring(false);
		bleClient.close();
		Log.d(TAG, "Service destroyed");
		bleClient = null;
		deviceAddress = null;

		deviceName = null;
		connected = false;			
	}

	private void clearSamples() {
		for(int i=0; i<3; i++){
			// Zeroed slots count as empty in estimateDistance, so the next average uses only new
			// readings.
			distanceSamples[i] = 0;
		}
	}

	public void setMonitoring(boolean enable) {
        int nBeaconMajor = AppSettings.getBeaconMajor(this);

        // A missing beacon major (-1) falls through to the stop branch even when enable is true.
        if (enable && nBeaconMajor != -1) {
            // A scanner that is still scanning is reconfigured in place. An idle one is stopped
            // and replaced with a new thread.
            if (beaconScanner == null)	{
				beaconScanner = new BleScanThread(this, BleClient.NEBULA_UUID, nBeaconMajor);
				beaconScanner.setListener(beaconListener);
			} else if(beaconScanner.isScanning()){
				beaconScanner.configure(BleClient.NEBULA_UUID, nBeaconMajor);
			} else {
                beaconScanner.stopScan();
				beaconScanner = new BleScanThread(this, BleClient.NEBULA_UUID, nBeaconMajor);
				beaconScanner.setListener(beaconListener);
            }
			beaconScanner.startScan();
			// Disarmed so that only an in-range reading after this restart can lead to a popup.
			alarmPending = false;
			// Starts the missed-beacon ticks, replacing a chain already running; removeMessages in
			// the disable branch stops them.
			timeoutHandler.removeMessages(0);
			timeoutHandler.sendEmptyMessageDelayed(0, 1000);
			// Models matched by isLegacyModel do not get the alarm that starts this service every
			// 2 s.
			if(!isLegacyModel()) {
                scheduleAlarmCheck(2000);
            }
			if (alarmEnabled) {
				// Alarm Monitoring
				ForegroundNotification handler = ForegroundNotification.getInstance(BleService.this);
				if(handler != null) {
					handler.onMonitoring();
				}
			}
			clearSamples();
		} else {
            cancelAlarmCheck();
			if (beaconScanner != null) {
				beaconScanner.stopScan();
				beaconScanner = null;
			}
			timeoutHandler.removeMessages(0);
		}

		// Reset on both paths, so the first tick after enabling counts from zero.
		missedBeacons = 0;
	}


	/**
	 * Always returns false, so onDataReceived forwards every packet.
	 */
	public boolean filterData(byte[] data) {
		return false;
	}

	/**
	 * The last three RSSI readings, newest at index 0, with zero marking an empty slot.
	 */
	private int[] distanceSamples = new int[3];

    private double estimateDistance(int nRSSI) {
        double distance = 0.0f;
        int nDistanceTable[] =    {                  -50,  	-60,  	-65,  	-69,  	-72,  	-76,  	-79,  	-88,  	-88,  	-89,  	-89, 	-100, 	-105, 	-110, 	-115, 	-120,    -200};
        double dDistanceTable[] = {                   0.0,  	1.0,    2.0,    2.5,    3.0,    3.5,    4.0,    5.0,    5.5,    6.0,    7.0,    8.0,    9.0,    9.0,    9.0,    9.0,    9.0};

        // A zero RSSI is skipped and returns 0.0 without changing the samples.
        if (nRSSI != 0)	{
            // Shift the stored samples and put the newest one first
            for(int i=2; i>0; i--){
                distanceSamples[i] = distanceSamples[i-1];
            }
            distanceSamples[0] = nRSSI;

            int sum = 0;
            int count = 0;
            // Averages the leading non-zero samples, and integer division truncates toward zero.
            // Example: samples -70, -74 and -78 sum to -222, which averages to -74.
            for(count=0; count<3; count++){
                int rssi = distanceSamples[count];
                // Stop at the first empty sample slot
                if(rssi == 0 || count > 2) {
                    break;
                }
                sum += rssi;
            }
            if(count != 0) sum /= count;
            if (sum != 0){
                // Takes the first threshold that the average is strictly above. -74 is not above
                // -50 through -72 but is above -76, giving index 5 and a distance of 3.5. An
                // average at or below -200 matches nothing and leaves 0.0.
                for(int i=0; i<nDistanceTable.length; i++){
                    if(sum > nDistanceTable[i]){
                        distance = dDistanceTable[i];
                        break;
                    }
                }
            }
        }

        return distance;
    }

	private void stopMonitoring() {
		timeoutHandler.removeMessages(0);
		AppSettings.setMonitoringEnabled(this, false);
		setMonitoring( false );
        // The loss broadcast lets listeners drop the last reading once monitoring is off.
        broadcastBeacon(-1, -1, -1, false);
    }

	public boolean isLegacyModel() {
		String[] legacies = new String[] {"SHW-M440", "SHV-E300", "SHV-E330", "SHV-E370", "SM-G900", "SM-G906", "SM-G920", "SM-G925", "SM-G928", "SHV-E250", "SM-N750", "SM-N900", "SM-N750", "SM-N910", "SM-N916", "SM-N915", "SM-N920", "LG-F320", "LG-F400", "LG-F500" };
		for (String legacy : legacies) {
			// This is a substring match, so any model name that contains a listed fragment counts.
			if (Build.MODEL.contains(legacy)) return true;
		}
		return false;
	}

    public boolean connect(String deviceAddress)    {
		boolean bRet = false;

		// Ignored while connected or after onDestroy has cleared the client. The address is stored
		// before the attempt so it is known during it.
		if(bleClient != null && connected == false) {
			this.deviceAddress = deviceAddress;
			bRet = bleClient.connect(this.deviceAddress);
		}

		return bRet;
    }

    public final void disconnect() {
		// Pending client operations are dropped first. The notification is hidden only when no
		// beacon scan still uses it.
		if(bleClient != null) bleClient.cancelOperations();
		if(beaconScanner == null) {
			ForegroundNotification handler = ForegroundNotification.getInstance(BleService.this);
			if (handler != null) {
				handler.hideNotification();
			}
		}

        if(bleClient != null) {
            // With no live connection, the client is closed and the disconnected state is
            // broadcast at once. Otherwise the client disconnects, and the state updates are left
            // to the listener callbacks.
            if(connected == false) {
				bleClient.close();
				onDeviceDisconnected();
			} else {
				bleClient.disconnect();
			}
        }
    }


	@Override
	public void onDeviceConnected() {
		connected = true;
		deviceName = bleClient.getDeviceName();
		deviceAddress = bleClient.getDeviceAddress();
		signalLevel = 0;
		disconnecting = false;

		final Intent intent = new Intent("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
		// Connection state values in these broadcasts are 1 for connected, 2 for disconnecting and
		// 0 for disconnected.
		intent.putExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", 1);
		intent.putExtra("com.melvidor.noepopband.EXTRA_DEVICE_ADDRESS", deviceAddress);
		intent.putExtra("com.melvidor.noepopband.EXTRA_DEVICE_NAME", deviceName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		Log.d(TAG, "onDeviceConnected : ");
	}

	@Override
	public void onDeviceDisconnecting() {
		disconnecting = true;

		final Intent intent = new Intent("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
		intent.putExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", 2);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		Log.d(TAG, "onDeviceDisconnecting : ");
	}


	@Override
	public void onDeviceDisconnected() {
		connected = false;
		deviceAddress = null;
		deviceName 	= null;
		broadcastDisconnected();
		Log.d(TAG, "onDeviceDisconnected : ");
	}

	public void broadcastDisconnected() {
		signalLevel = 0;
		disconnecting = false;

		// While beacon monitoring runs, its notification outlives the connection.
		if(beaconScanner == null) {
			ForegroundNotification.release();
		}

		Log.d(TAG, "setDisconnected() =======================");

		final Intent intent = new Intent("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
		intent.putExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", 0);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onServicesDiscovered() {
		Log.d(TAG, "onServicesDiscovered : ");
		final Intent intent 	= new Intent("com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED");
		intent.putExtra("com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDeviceReady() {
		Log.d(TAG, "onDeviceReady : ");
		final Intent intent = new Intent("com.melvidor.noepopband.DEVICE_READY");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		ForegroundNotification handler = ForegroundNotification.getInstance(BleService.this);
		if (handler != null) {
			handler.onDeviceConnected();
		}

		// 블루투스 주소만 보관
		AppSettings.setDeviceAddress(this, bleClient.getDeviceAddress());
		// Once the device is ready, its address is kept and beacon monitoring is switched off,
		// both in settings and live.
		AppSettings.setMonitoringEnabled(this, false);
        setMonitoring(false);
	}

	@Override
	public void onDeviceNotSupported() {
		final Intent intent = new Intent("com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED");
		intent.putExtra("com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onError(String message, int errorCode) {
		// Error!! Disconnect from device
		final Intent intent 	= new Intent("com.melvidor.noepopband.BROADCAST_ERROR");
		intent.putExtra("com.melvidor.noepopband.EXTRA_ERROR_MESSAGE", message);
		intent.putExtra("com.melvidor.noepopband.EXTRA_ERROR_CODE", errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// Every error is broadcast first, and then the connection is dropped.
		bleClient.disconnect();
	}

	@Override
	public void onRssiRead(int nRssi, int nBatteryLevel) {
		final Intent intent 	= new Intent("com.melvidor.noepopband.BROADCAST_RSSI_VALUE");
		// Only the RSSI is broadcast. The battery level argument is not passed on.
		intent.putExtra("com.melvidor.noepopband.EXTRA_SERVICE_RSSI_VALUE", nRssi);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}            
	
	@Override
	public void onReadValue( byte[] data ) {
		Log.d(TAG, "onReadValue : " + data);
		// Reads and received data share one action and one extra, so receivers handle both the
		// same way.
		final Intent intent 	= new Intent("com.melvidor.noepopband.BROADCAST_READ_DATA");
		intent.putExtra("com.melvidor.noepopband.EXTRA_READ_DATA", data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}	

	@Override
	public void onDataReceived( byte[] data ) {
		// 일반 데이터 수신
		boolean filtered = filterData(data);

		if(filtered == false) {
			final Intent intent 	= new Intent("com.melvidor.noepopband.BROADCAST_READ_DATA");
			intent.putExtra("com.melvidor.noepopband.EXTRA_READ_DATA", data);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	public boolean writeData(byte[] data) {
		// False when there is no client or no live connection. Otherwise it returns the client's
		// own result.
		if(bleClient != null && bleClient.isConnected()) {
			return bleClient.writeData(data);
		} else {
			return false;
		}
	}

	private void broadcastPopupClose() {
		// Closes an open AlarmPopupActivity through its local receiver.
		final Intent intent = new Intent("com.melvidor.noepopband.BROADCAST_POPUP_CLOSE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


}
