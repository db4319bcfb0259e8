/*
 * Each startScanImpl wraps the caller's ScanCallback in a ScanSession and registers a LeCallback
 * with the adapter, and LeCallback turns every raw result into a ScanResult for that session. The
 * map ties each caller's callback to its LeCallback, so stopScan can cancel the session and
 * unregister the same object. Both methods synchronize on the scanner, keeping the map consistent
 * across threads.
 */
package com.melvidor.neopopband.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.melvidor.neopopband.ble.scan.api.ScanCallback;
import com.melvidor.neopopband.ble.scan.api.ScanFilter;
import com.melvidor.neopopband.ble.scan.api.ScanRecord;
import com.melvidor.neopopband.ble.scan.api.ScanResult;
import com.melvidor.neopopband.ble.scan.api.ScanSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans through BluetoothAdapter.startLeScan, for API levels below 21.
 */
@SuppressWarnings("deprecation")
class LegacyScanner extends BleScanner {
    private final Map<ScanCallback, LeCallback> callbacks = new HashMap<>();

    @Override
    synchronized void startScanImpl(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        LeCallback leCallback = new LeCallback(new ScanSession(filters, settings, callback));
        // When the adapter refuses the scan, the callback is never stored, so a later stopScan for
        // it does nothing.
        if (!BluetoothAdapter.getDefaultAdapter().startLeScan(leCallback))
            throw new IllegalStateException("startLeScan failed");
        callbacks.put(callback, leCallback);
    }

    @Override
    public synchronized void stopScan(ScanCallback callback) {
        LeCallback leCallback = callbacks.remove(callback);
        if (leCallback != null) {
            leCallback.session.cancel();
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leCallback);
        }
    }

    private class LeCallback implements BluetoothAdapter.LeScanCallback {
        private final ScanSession session;

        LeCallback(ScanSession session) {
            this.session = session;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The legacy callback carries no timestamp, so the arrival time from
            // elapsedRealtimeNanos is used; the raw bytes are parsed the same way LollipopScanner
            // parses them.
            session.onResult(new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                    SystemClock.elapsedRealtimeNanos()));
        }
    }
}
