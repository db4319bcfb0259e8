/*
 * Immutable bundle of one advertisement, built by both scanners: the device, its parsed record,
 * signal strength and timestamp.
 */
package com.melvidor.neopopband.ble.scan.api;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen from a device.
 */
public class ScanResult {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    private final long timestampNanos;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Null when the advertisement carried no data.
     */
    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * LegacyScanner fills this from SystemClock.elapsedRealtimeNanos at arrival, and
     * LollipopScanner from the platform result's own timestamp.
     */
    public long getTimestampNanos() {
        return timestampNanos;
    }
}
