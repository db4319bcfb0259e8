/*
 * Callbacks a BleClient makes as its link goes through connecting, service discovery, notification
 * setup and disconnecting, plus incoming notification bytes.
 */
package com.melvidor.neopopband.ble.client;

/**
 * Events of a {@link BleClient} connection, delivered on the main thread.
 */
public interface GattEventListener {
    void onDeviceConnected();

    void onDeviceDisconnecting();

    void onDeviceDisconnected();

    void onServicesDiscovered();

    /**
     * Comes last in setup: after the configuration descriptor write succeeds, or straight after
     * discovery when the notify characteristic has no such descriptor.
     */
    void onDeviceReady();

    void onDeviceNotSupported();

    void onError(String message, int errorCode);

    void onRssiRead(int rssi, int batteryLevel);

    void onReadValue(byte[] value);

    void onDataReceived(byte[] data);
}
