/*
 * Wraps one BluetoothGatt link at a time and turns its binder-thread callbacks into
 * GattEventListener calls. Each callback is reposted to a main-looper Handler, so listener calls
 * and the shared fields they touch run in one order on one thread. A connect call closes any
 * earlier link, and the connected event then posts service discovery. onServices picks the write
 * and notify characteristics, and a write of the notify characteristic's configuration descriptor
 * leads to onDeviceReady. writeData works only once both characteristics are set, and close clears
 * them along with the link, the connected flag and any discovery still queued.
 */
package com.melvidor.neopopband.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvidor.neopopband.ble.common.BleConstants;

import java.util.UUID;

/**
 * GATT link to the band: connect, discover the band's service with its write and notify
 * characteristics, enable notifications, then report the device ready. Every GATT event is
 * handled on the main thread.
 */
public class BleClient {
    /**
     * The proximity UUID of the iBeacon frames the band sends in beacon mode.
     */
    public static final UUID NEBULA_UUID = UUID.fromString("b5e1098b-f3dd-4fe3-87fc-8e205c11dcc2");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the band send notifications, which
     * setCharacteristicNotification alone only lets the app receive.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    /**
     * Every GATT callback is reposted through this main-looper handler, and cancelOperations
     * removes discoverServices from its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GattEventListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Set only by a successful STATE_CONNECTED event and cleared by close; disconnect checks it to
     * decide whether to announce onDeviceDisconnecting.
     */
    private boolean connected = false;
    /**
     * Copied from the device in connect and not cleared by close, so they keep the last band's
     * values; getName may return null.
     */
    private String deviceName;
    private String deviceAddress;

    // Service discovery waits on the main thread until the connection event has been handled.
    private final Runnable discoverServices = new Runnable() {
        @Override
        public void run() {
            // Checks gatt again because close may have run between posting and running. A false
            // return means the request never started, so no onServicesDiscovered will follow and
            // the error is reported here with GATT_FAILURE.
            if (gatt != null && !gatt.discoverServices())
                listener.onError("Service discovery failed", BluetoothGatt.GATT_FAILURE);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServices(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any successful descriptor write counts as ready; onServices writes only the
                    // configuration descriptor, so this ends the setup.
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        listener.onDeviceReady();
                    else
                        listener.onError("Enabling notifications failed", status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            // Successful writes are not reported at all; only a failure reaches the listener.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("Write failed", status);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The bytes are copied here on the callback thread, so the posted runnable delivers
            // this notification's value even if the characteristic holds a newer one by the time
            // the main thread runs it.
            final byte[] value = characteristic.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataReceived(value);
                }
            });
        }
    };

    public BleClient(Context context) {
        this.context = context;
    }

    public void setListener(GattEventListener listener) {
        this.listener = listener;
    }

    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null)
            return false;

        // Closes any earlier link first, dropping its queued discovery and characteristics, so one
        // BleClient never holds two GATT connections.
        close();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        deviceAddress = device.getAddress();
        deviceName = device.getName();
        // autoConnect is false, so this makes a direct connection attempt; a null result is
        // returned to the caller as false.
        gatt = device.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    /**
     * Reports disconnecting and asks the link to drop; onDeviceDisconnected follows when it has.
     */
    public void disconnect() {
        if (gatt != null) {
            // Listeners hear onDeviceDisconnecting only for a link that reached STATE_CONNECTED;
            // the later STATE_DISCONNECTED event closes the client.
            if (connected)
                listener.onDeviceDisconnecting();
            gatt.disconnect();
        }
    }

    public void close() {
        // Events already posted for the old link may still run after this; onServices then returns
        // early because gatt is null, and writeData fails for the same reason.
        cancelOperations();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connected = false;
        writeCharacteristic = null;
        notifyCharacteristic = null;
    }

    /**
     * Drops the GATT operation still waiting to run.
     */
    public void cancelOperations() {
        handler.removeCallbacks(discoverServices);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean writeData(byte[] data) {
        if (gatt == null || writeCharacteristic == null)
            return false;
        writeCharacteristic.setValue(data);
        // True only means the write was queued; a failed write arrives later as onError from
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    private void onConnectionState(int status, int newState) {
        // A failing status is reported even when it comes with a disconnect. When it comes with
        // STATE_CONNECTED, the link is not marked connected and discovery never starts.
        if (status != BluetoothGatt.GATT_SUCCESS)
            listener.onError("Connection state error", status);

        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            listener.onDeviceConnected();
            // Posted rather than called, so onDeviceConnected finishes before discovery is
            // requested.
            handler.post(discoverServices);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // close runs before the listener hears onDeviceDisconnected, so inside that callback
            // isConnected is already false and writeData already fails.
            close();
            listener.onDeviceDisconnected();
        }
    }

    private void onServices(int status) {
        // A discovery result can arrive after close; with gatt gone it is ignored.
        if (gatt == null)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            listener.onError("Service discovery failed", status);
            return;
        }

        BluetoothGattService service = gatt.getService(BleConstants.SERVICE_UUID);
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // The first characteristic with either write property becomes the write one, and
                // the first with notify becomes the notify one. Both may be the same
                // characteristic: a service whose only characteristic has write and notify sets
                // both fields to it.
                if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                    writeCharacteristic = characteristic;
                if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    notifyCharacteristic = characteristic;
            }
        }
        // A missing service leaves both null, so it is reported as not supported, the same as a
        // service lacking one of the two kinds.
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            listener.onDeviceNotSupported();
            return;
        }

        // Listeners hear onServicesDiscovered before notifications are enabled; writeData already
        // works at this point.
        listener.onServicesDiscovered();
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
        if (cccd == null) {
            // Without the descriptor there is nothing to write, so the device is declared ready at
            // once.
            listener.onDeviceReady();
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A false return means the descriptor write never started, so no onDescriptorWrite will
        // come and the device never becomes ready.
        if (!gatt.writeDescriptor(cccd))
            listener.onError("Enabling notifications failed", BluetoothGatt.GATT_FAILURE);
    }
}
