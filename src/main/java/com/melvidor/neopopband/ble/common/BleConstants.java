package com.melvidor.neopopband.ble.common;

import java.util.UUID;

/**
 * Identifiers of the band.
 */
public class BleConstants {
    /**
     * The band's GATT service: the scans filter on it and BleClient talks through it.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
}
