/*
 * parseFromBytes walks the advertisement's length-prefixed structures once, collecting service
 * UUIDs of all three sizes and the last local name, and keeps the raw bytes alongside. addUuids
 * expands each UUID into a full java.util.UUID.
 */
package com.melvidor.neopopband.ble.scan.api;

import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The raw advertisement of a scan result, with the device name and the service UUIDs parsed
 * from its data structures (length, type, data).
 */
public class ScanRecord {
    /**
     * Tail of the Bluetooth base UUID; a 16 or 32-bit UUID fills its leading eight hex digits.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private final byte[] bytes;
    private final String deviceName;
    private final List<ParcelUuid> serviceUuids;

    private ScanRecord(byte[] bytes, String deviceName, List<ParcelUuid> serviceUuids) {
        this.bytes = bytes;
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
    }

    /**
     * Returns null for null bytes. Parsing stops at a zero length or a structure that runs past
     * the end.
     */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null)
            return null;

        String name = null;
        List<ParcelUuid> uuids = new ArrayList<>();
        int pos = 0;
        while (pos < bytes.length) {
            // Masking reads the length byte as 0 to 255 rather than as a negative number.
            int length = bytes[pos] & 0xFF;
            // length counts the type byte plus the data, so the structure needs 1 + length bytes
            // from pos; a zero length also marks the zero padding at the end of a record.
            if (length == 0 || pos + 1 + length > bytes.length)
                break;
            int type = bytes[pos + 1] & 0xFF;
            int start = pos + 2;
            // The type byte is counted in length, so the data is one byte shorter.
            int dataLength = length - 1;
            switch (type) {
                // Example: bytes 03 03 F0 FF give length 3, type 0x03 and two data bytes starting
                // at index 2, which addUuids reads as fff0.
                case 0x02: case 0x03:   // 16-bit service UUIDs
                    addUuids(uuids, bytes, start, dataLength, 2);
                    break;
                case 0x04: case 0x05:   // 32-bit service UUIDs
                    addUuids(uuids, bytes, start, dataLength, 4);
                    break;
                case 0x06: case 0x07:   // 128-bit service UUIDs
                    addUuids(uuids, bytes, start, dataLength, 16);
                    break;
                case 0x08: case 0x09:   // shortened or complete local name
                    // A later name structure overwrites an earlier one; the name is decoded as
                    // UTF-8.
                    name = new String(bytes, start, dataLength, StandardCharsets.UTF_8);
                    break;
                default:
                    break;
            }
            // Skips the length byte and the bytes it counts; in the example above, pos goes from 0
            // to 4, the end of the array, and the loop stops.
            pos += length + 1;
        }
        return new ScanRecord(bytes, name, uuids);
    }

    // UUIDs are little endian; 16 and 32-bit ones sit in the Bluetooth base UUID.
    private static void addUuids(List<ParcelUuid> uuids, byte[] bytes, int start, int length, int size) {
        // Reads whole UUIDs only: leftover bytes shorter than size are skipped, and empty data
        // adds none.
        for (int offset = start; offset + size <= start + length; offset += size) {
            StringBuilder hex = new StringBuilder();
            // Bytes are read from last to first to undo little-endian order, so F0 FF becomes the
            // text fff0.
            for (int i = size - 1; i >= 0; i--)
                hex.append(String.format("%02x", bytes[offset + i]));
            String text = hex.toString();
            // A 128-bit UUID's 32 hex digits split into its high and low halves, and
            // parseUnsignedLong accepts halves with the top bit set. Shorter text is zero-padded
            // to eight digits and joined to the base suffix, so fff0 becomes
            // 0000fff0-0000-1000-8000-00805f9b34fb, which equals BleConstants.SERVICE_UUID.
            UUID uuid = size == 16
                    ? new UUID(Long.parseUnsignedLong(text.substring(0, 16), 16), Long.parseUnsignedLong(text.substring(16), 16))
                    : UUID.fromString(String.format("%8s", text).replace(' ', '0') + BASE_UUID_SUFFIX);
            uuids.add(new ParcelUuid(uuid));
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
