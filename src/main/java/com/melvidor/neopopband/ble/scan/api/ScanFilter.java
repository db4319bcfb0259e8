/*
 * Filters scan results on the app side. ScanFilterBuilder sets at most one service UUID, and
 * matches checks it against the UUIDs parsed into the result's ScanRecord.
 */
package com.melvidor.neopopband.ble.scan.api;

import android.os.ParcelUuid;

/**
 * Accepts the results whose advertisement lists the given service UUID; with no UUID set it
 * accepts all.
 */
public class ScanFilter {
    private final ParcelUuid serviceUuid;

    private ScanFilter(ParcelUuid serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public boolean matches(ScanResult result) {
        if (serviceUuid == null)
            return true;
        ScanRecord record = result.getScanRecord();
        // A result with no record never matches a UUID filter. ParcelUuid values are compared, so
        // a 16-bit UUID parsed into the base UUID matches its full 128-bit form.
        return record != null && record.getServiceUuids().contains(serviceUuid);
    }

    public static class ScanFilterBuilder {
        private ParcelUuid serviceUuid;

        public ScanFilterBuilder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(serviceUuid);
        }
    }
}
