/*
 * Runs Bluetooth LE scanning on its own thread in repeated ten-second windows. Each scan result
 * becomes a Beacon and goes either to a registered BeaconListener or, when none is set, to an
 * in-app local broadcast. The constructor looks up the adapter and calls configure, which takes
 * the shared BleScanner instance, builds low-latency settings with a one-second report delay, and
 * sets the UUID and major filters on Beacon. startScan starts the thread. stopScan clears the
 * running and scanning flags and interrupts the thread, so a pending sleep or queue wait returns
 * and the loop exits.
 */
package com.melvidor.neopopband.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvidor.neopopband.ble.beacon.Beacon;
import com.melvidor.neopopband.ble.scan.api.ScanCallback;
import com.melvidor.neopopband.ble.scan.api.ScanFilter;
import com.melvidor.neopopband.ble.scan.api.ScanResult;
import com.melvidor.neopopband.ble.scan.api.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class BleScanThread extends Thread {
    private String logTag = "ThreadBleScan";
    private BluetoothAdapter adapter = null;
    private Context context = null;
    private BleScanner scanner = null;
    private ScanSettings settings = null;
    private List<ScanFilter> filters = null;

    // 이 스레드를 실행하는 플레그
    public boolean running = true;
    // 이 스레드 스캔상태
    public boolean scanning = true;
    // 이 스레드의 휴지상테
    public boolean waiting = false;
    private int beaconMajor = 0;
    /**
     * Length of each scan window in milliseconds. run() resets it to 10,000 at the start of every
     * window, so a value set from outside lasts only until the next window begins.
     */
    public long scanDurationMs = 10 * 1000;
    /**
     * run() blocks on take() here when it is not scanning. stopScan clears the queue and
     * interrupts the thread, which is what ends such a wait.
     */
    private LinkedBlockingQueue<String> queue = null;
    private ParcelUuid serviceUuid = null;
    private final ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();

    /**
     * Routes single and batched results into the same per-result handler; scan failures do
     * nothing.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // BleScanThread.this is needed because the callback's own onScanResult hides the outer
            // method of the same name, so an unqualified call would not resolve to it.
            BleScanThread.this.onScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            onScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * The interface Beacon listener.
     */
    public interface BeaconListener{
        /**
         * Called when a beacon is detected.
         *
         * @param rssi the Signal strength
         */
        void onBeaconDetected(int rssi, int flags, boolean isGatewayMode);
    }


    private BeaconListener listener = null;

    /**
     * Sends a local broadcast, delivered only within this app, carrying the reading in four
     * extras. Receivers must register for this exact action string and read these exact keys.
     */
    private void broadcastBeacon(int rssi, double distance, int batteryLevel, boolean inRange){
        Intent intent = new Intent("com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT");
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_RSSI", rssi);
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_DISTANCE", distance);
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_BATTERY", batteryLevel);
        intent.putExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_IN_RANGE", inRange);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Beacon.parse gets the raw advertisement bytes, the RSSI and the device address; a null
     * result is dropped. When a listener is set it takes precedence and no broadcast is sent.
     * Otherwise the broadcast carries a distance of 0 and an in-range value of true.
     */
    private void onScanResult(ScanResult result) {
        // 스켄 결과를 비케온오브젝트로 업데이트
        Beacon beacon = Beacon.parse(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice().getAddress());
        if(beacon != null) {
            if(listener != null) {
                listener.onBeaconDetected(beacon.getRssi(), beacon.getFlags(), beacon.isSpecial());
            } else {
            broadcastBeacon(beacon.getRssi(), 0, beacon.getFlags(), true);
            }
        }
    }

    /**
     * Results are handled in list order; an empty batch does nothing.
     */
    private void onScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(result);
        }
    }

    /**
     * The context must supply the Bluetooth system service. The adapter is null on devices without
     * Bluetooth, and run() checks for that before scanning.
     */
    public BleScanThread(Context ctx, final UUID uuid, int major) {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
        this.context = ctx;

        queue = new LinkedBlockingQueue<String>();
        configure(uuid,major);
    }

    /**
     * Starts the thread. As with Thread.start, a second call on the same instance throws, so
     * scanning again after a stop needs a new BleScanThread.
     */
    public void startScan() {
        start();
    }

    public void setListener(BeaconListener listener) {
        this.listener = listener;
    }

    /**
     * Can be called again to replace the UUID, major, settings and filter list. The Beacon filters
     * are set through static methods, so they are not tied to this instance.
     */
    public void configure(final UUID uuid, int major) {
        serviceUuid = new ParcelUuid(uuid);
        beaconMajor = major;
        scanner = BleScanner.getInstance();
        settings = new ScanSettings.ScanSettingsBuilder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000L).setUseHardwareBatching(false).build();
        filters = new ArrayList<ScanFilter>();
        filters.add(new ScanFilter.ScanFilterBuilder().setServiceUuid(serviceUuid).build());

        // UUID, MAJOR FILTER
        Log.d(logTag, "Beacon Filter UUID : " + uuid.toString());
        Beacon.setUuidFilter(uuid.toString());
        // A negative major is clamped to 0.
        Beacon.setMajorFilter((beaconMajor >= 0)?beaconMajor:0);
    }

    /**
     * True only while the thread is alive and at least one flag is set. Right after stopScan it
     * can stay true briefly, until run() reacts to the interrupt and the thread ends.
     */
    public boolean isScanning() {
        return (isAlive() && (running || scanning));
    }

    /**
     * The flags are cleared before the interrupt, so when the sleep or take() returns the loop
     * condition is already false and the thread ends.
     */
    public void stopScan() {
        running = false;
        scanning = false;
        queue.clear();
        interrupt();
    }

    @Override
    public void run() {
        super.run();
        if (adapter == null) {
            Log.e(logTag, "no bluetooth adapter.  It cannot scan.");
        } else {
            // With scanning set, each pass starts a scan, sleeps one window, stops the scan and
            // loops again, so windows run back to back until stopScan. Example: a scan started at
            // t=0 is stopped near t=10 s and restarted straight away.
            running = true;
            scanning = true;
            while (running) {
                if (scanning) {
                    scanDurationMs = 10 * 1000;
                    try {   // Scan start
                        scanner.startScan(null, settings, scanCallback);
                        try {
                            // An interrupt from stopScan ends the sleep early. It is caught here
                            // so the scanner is still stopped before the loop re-checks running.
                            Thread.sleep(scanDurationMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        scanner.stopScan(scanCallback);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopScan();
                        continue;
                    }
                }   // Scan stop

                // Reached only when scanning is false while running is true. The thread then waits
                // until the queue yields an element or the thread is interrupted.
                try { // Scan finished
                    waiting = true;
                    if(queue != null){
                        queue.take();
                    }
                    waiting = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Both flags are left cleared, so isScanning reads false once the thread has ended.
            running = false;
            scanning = false;
        }
    }
}
