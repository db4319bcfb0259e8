package com.melvidor.neopopband.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melvidor.neopopband.ble.client.BleClient;
import com.melvidor.neopopband.ble.common.BleConstants;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the LED band, a device: it plays the band over Robolectric's Bluetooth shadows.
 * While unlinked it advertises its name and service UUID; it takes the GATT connection with the
 * service, a write and a notify characteristic; it reassembles each written packet (FE, command,
 * length, payload, XOR checksum, EF) by the protocol its name implies ("MELVIDOR-BLE-M" speaks 2,
 * any other name 1), keeps each good one and answers it with FE, 0x80|command, EF; it sends its
 * battery packet once notifications are on and every 3 s; after command 0x31 and a dropped link it
 * advertises iBeacon frames (BleClient.NEBULA_UUID, major = the code, minor = battery, or 65534 when
 * special) at beaconRssi, none while that is null.
 */
public class BandStandIn {
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int TICK_MS = 500;
    private static final int BATTERY_MS = 3000;

    public final String name;
    public final int protocol;
    public final BluetoothDevice device;
    /** Service UUID in the advertisement, and whether the GATT server has the band's service. */
    public UUID advertisedService = BleConstants.SERVICE_UUID;
    public boolean gattService = true;
    public boolean advertising = true;
    public boolean answering = true;
    public int battery = 80;
    public int millivolts = 3700;
    /** Good packets, by command, payload only; the last one of each command is kept. */
    public final Map<Integer, byte[]> received = new LinkedHashMap<>();
    public final List<byte[]> writes = new ArrayList<>();
    public Integer beaconCode = null;
    public Integer beaconRssi = -55;
    public boolean special = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean linked = false;
    private boolean notifying = false;
    private long lastBattery = 0;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            if (linked && notifying && SystemClock.uptimeMillis() - lastBattery >= BATTERY_MS)
                sendBattery();
            else if (!linked && beaconCode != null && beaconRssi != null)
                advertise(beaconFrame(), beaconRssi);
            else if (!linked && beaconCode == null && advertising)
                advertise(advertisement(), -60);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public BandStandIn(String address, String name) {
        this.name = name;
        this.protocol = "MELVIDOR-BLE-M".equalsIgnoreCase(name) ? 2 : 1;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BandStandIn start() {
        running = true;
        handler.post(tick);
        return this;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isLinked() {
        return linked;
    }

    /** Sends a notification to the app, as the band's firmware does. */
    public void notifyApp(byte[] value) {
        if (!linked || !notifying)
            return;
        notifyCharacteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    public void sendBattery() {
        lastBattery = SystemClock.uptimeMillis();
        byte[] payload = {(byte) battery, (byte) millivolts, (byte) (millivolts >> 8)};
        notifyApp(frame(0x30, payload));
    }

    /** FE, command, length (one byte, or two low first in protocol 2), payload, XOR, EF. */
    public byte[] frame(int command, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 6);
        buffer.put((byte) 0xFE).put((byte) command).put((byte) payload.length);
        if (protocol >= 2)
            buffer.put((byte) (payload.length >> 8));
        buffer.put(payload);
        byte checksum = 0;
        for (int i = 1; i < buffer.position(); i++)
            checksum ^= buffer.get(i);
        buffer.put(checksum).put((byte) 0xEF);
        byte[] packet = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(packet);
        return packet;
    }

    private byte[] advertisement() {
        // A 16-bit service UUID (bits 32 to 47 of the base form), low byte first.
        long shortUuid = advertisedService.getMostSignificantBits() >> 32;
        byte[] nameBytes = name.getBytes();
        ByteBuffer adv = ByteBuffer.allocate(9 + nameBytes.length);
        adv.put(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) shortUuid, (byte) (shortUuid >> 8)});
        adv.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return adv.array();
    }

    private byte[] beaconFrame() {
        ByteBuffer adv = ByteBuffer.allocate(30);
        adv.put(new byte[]{2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        adv.putLong(BleClient.NEBULA_UUID.getMostSignificantBits()).putLong(BleClient.NEBULA_UUID.getLeastSignificantBits());
        adv.putShort((short) (int) beaconCode).putShort((short) (special ? 65534 : battery)).put((byte) -59);
        return adv.array();
    }

    private void advertise(byte[] adv, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv));
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        // Each result goes straight to every active scan, whatever its filters or report delay,
        // and to every legacy LE callback. Android, by contrast, delivers only results that pass a
        // scan's filters and, with a report delay, batches them for onBatchScanResults.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()))
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, rssi, adv);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (gattService) {
            BluetoothGattService service = new BluetoothGattService(BleConstants.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        } else {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString(
                    "0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        handler.post(() -> {
            shadowOf(gatt).setGattCallback(new Forwarding(shadowOf(gatt).getGattCallback()));
            linked = true;
            pending.reset();
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
    }

    private void onWritten(byte[] value) {
        writes.add(value);
        pending.write(value, 0, value.length);
        byte[] data = pending.toByteArray();
        if (data[0] != (byte) 0xFE) {
            pending.reset();
            return;
        }
        int header = protocol >= 2 ? 4 : 3;
        if (data.length < header)
            return;
        int length = protocol >= 2 ? (data[2] & 0xFF) | (data[3] & 0xFF) << 8 : data[2] & 0xFF;
        int total = header + length + 2;
        if (data.length < total)
            return;
        pending.reset();
        byte checksum = 0;
        for (int i = 1; i < total - 2; i++)
            checksum ^= data[i];
        if (checksum != data[total - 2] || data[total - 1] != (byte) 0xEF)
            return;
        int command = data[1] & 0xFF;
        byte[] payload = new byte[length];
        System.arraycopy(data, header, payload, 0, length);
        received.put(command, payload);
        if (command == 0x31)
            beaconCode = Integer.parseInt(new String(payload), 16);
        if (answering)
            handler.postDelayed(() -> notifyApp(new byte[]{(byte) 0xFE, (byte) (0x80 | command), (byte) 0xEF}), 50);
    }

    /** Passes every GATT event on to the app and listens to what it writes and drops. */
    private class Forwarding extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Forwarding(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            // Any descriptor write turns notifications on, whatever value was written and whatever
            // the status, unlike a GATT server, where the value written to the client
            // characteristic configuration descriptor decides.
            notifying = true;
            handler.postDelayed(BandStandIn.this::sendBattery, 200);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onWritten(characteristic.getValue().clone());
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(g, characteristic);
        }
    }
}
