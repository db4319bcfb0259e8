/*
 * For each caller callback, startScanImpl builds a ScanSession and a NativeCallback and starts a
 * platform scan with that callback alone. The map lets stopScan find the same NativeCallback to
 * cancel and unregister. NativeCallback converts each platform result into the app's ScanResult by
 * reparsing the raw advertisement bytes, so both scanners feed their sessions the same kind of
 * record. Batched deliveries are unrolled into single results, and platform failures go to the
 * session's error path.
 */
package com.melvidor.neopopband.ble.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;

import com.melvidor.neopopband.ble.scan.api.ScanCallback;
import com.melvidor.neopopband.ble.scan.api.ScanFilter;
import com.melvidor.neopopband.ble.scan.api.ScanRecord;
import com.melvidor.neopopband.ble.scan.api.ScanResult;
import com.melvidor.neopopband.ble.scan.api.ScanSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans through BluetoothLeScanner with no native filter or report delay; each session filters
 * and batches the results itself.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopScanner extends BleScanner {
    private final Map<ScanCallback, NativeCallback> callbacks = new HashMap<>();

    @Override
    synchronized void startScanImpl(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        NativeCallback nativeCallback = new NativeCallback(new ScanSession(filters, settings, callback));
        // Only the scan mode is carried over. A report delay of 0 makes the platform deliver each
        // result as it comes, leaving batching by the app's report delay to the session.
        android.bluetooth.le.ScanSettings nativeSettings = new android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(settings.getScanMode()).setReportDelay(0).build();
        // Null filters let every advertisement through; the ScanFilter list is applied by the
        // session instead.
        leScanner.startScan(null, nativeSettings, nativeCallback);
        callbacks.put(callback, nativeCallback);
    }

    @Override
    public synchronized void stopScan(ScanCallback callback) {
        NativeCallback nativeCallback = callbacks.remove(callback);
        if (nativeCallback != null) {
            nativeCallback.session.cancel();
            BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // getBluetoothLeScanner gives null while Bluetooth is off; the session has already
            // been cancelled either way.
            if (leScanner != null)
                leScanner.stopScan(nativeCallback);
        }
    }

    private class NativeCallback extends android.bluetooth.le.ScanCallback {
        private final ScanSession session;

        NativeCallback(ScanSession session) {
            this.session = session;
        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // A result without a record gives null bytes, which parseFromBytes turns into a null
            // ScanRecord.
            byte[] bytes = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            session.onResult(new ScanResult(result.getDevice(), ScanRecord.parseFromBytes(bytes),
                    result.getRssi(), result.getTimestampNanos()));
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            // Each batched result is forwarded one at a time with callback type 0.
            for (android.bluetooth.le.ScanResult result : results)
                onScanResult(0, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The platform's error code is passed to the session unchanged.
            session.reportError(errorCode);
        }
    }
}
