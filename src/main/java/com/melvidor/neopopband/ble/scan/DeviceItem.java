/*
 * Snapshot of one scan result held as a row of the device list: the device, its advertised name,
 * its signal strength and whether it is bonded.
 */
package com.melvidor.neopopband.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.melvidor.neopopband.ble.scan.api.ScanResult;

/**
 * A device row of the scan list.
 */
public class DeviceItem {
    public BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean bonded;

    public DeviceItem(ScanResult result) {
        this.device = result.getDevice();
        // The name comes from the advertisement, not the device, and is null when the result has
        // no record or the record has no name field.
        this.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        this.rssi = result.getRssi();
        this.bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean matches(ScanResult result) {
        // Compares only addresses, so repeated results from one band match whatever their RSSI or
        // name.
        return device.getAddress().equals(result.getDevice().getAddress());
    }
}
