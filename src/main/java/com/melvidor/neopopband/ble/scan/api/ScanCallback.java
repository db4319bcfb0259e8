/*
 * A scan's results reach the caller here, either singly, in batches or as a failure code.
 */
package com.melvidor.neopopband.ble.scan.api;

import java.util.List;

/**
 * Receives the results of a {@link com.melvidor.neopopband.ble.scan.BleScanner} scan on the main
 * thread.
 */
public abstract class ScanCallback {
    public abstract void onScanResult(int callbackType, ScanResult result);

    public abstract void onBatchScanResults(List<ScanResult> results);

    public abstract void onScanFailed(int errorCode);
}
