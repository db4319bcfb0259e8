/*
 * Feeds Beacon.parse hand-built 30-byte advertising frames: a fixed 9-byte prefix, the 16-byte
 * UUID, major, minor and a power byte. Parse returns null when the frame is short, when the ninth
 * byte differs, or when the company id, major or UUID fails a set filter. Each filter is static
 * and is off at 0 or null, and @After turns them all off so one test's filters do not leak into
 * another.
 */
package com.melvidor.neopopband.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvidor.neopopband.ble.client.BleClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** Beacon.parse: the iBeacon layout and its company id, major and UUID filters. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static byte[] frame(UUID uuid, int major, int minor) {
        ByteBuffer adv = ByteBuffer.allocate(30);
        // Bytes 5 and 6 are the company id that getShortId and idFilter read.
        adv.put(new byte[]{2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        adv.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // Major and minor go in big-endian as two-byte shorts, and -59 is the last byte.
        adv.putShort((short) major).putShort((short) minor).put((byte) -59);
        return adv.array();
    }

    @After
    public void clearFilters() {
        Beacon.idFilter = 0;
        Beacon.setMajorFilter(0);
        Beacon.setUuidFilter(null);
    }

    @Test
    public void parsesTheBandsFrameThroughItsFilters() {
        Beacon.setUuidFilter(BleClient.NEBULA_UUID.toString());
        Beacon.setMajorFilter(0x1234);
        Beacon beacon = Beacon.parse(frame(BleClient.NEBULA_UUID, 0x1234, 77), -61, "AA:BB:CC:DD:EE:FF");
        assertEquals(-61, beacon.getRssi());
        // The minor comes back as the flags.
        assertEquals(77, beacon.getFlags());
        assertEquals("4C00", beacon.getShortId());
        assertFalse(beacon.isSpecial());
        // Minor 65534 marks the beacon as special.
        assertTrue(Beacon.parse(frame(BleClient.NEBULA_UUID, 0x1234, 65534), -61, "AA").isSpecial());

        assertNull(Beacon.parse(frame(BleClient.NEBULA_UUID, 0x1235, 77), -61, "AA"));
        assertNull(Beacon.parse(frame(UUID.randomUUID(), 0x1234, 77), -61, "AA"));
        // A frame one byte short is rejected.
        assertNull(Beacon.parse(Arrays.copyOf(frame(BleClient.NEBULA_UUID, 0x1234, 77), 29), -61, "AA"));
        byte[] notIBeacon = frame(BleClient.NEBULA_UUID, 0x1234, 77);
        // Any other value here means the frame no longer matches the layout.
        notIBeacon[8] = 0x16;
        assertNull(Beacon.parse(notIBeacon, -61, "AA"));

        Beacon.idFilter = 0x4C00;
        assertTrue(Beacon.parse(frame(BleClient.NEBULA_UUID, 0x1234, 77), -61, "AA") != null);
        Beacon.idFilter = 0x0059;
        assertNull(Beacon.parse(frame(BleClient.NEBULA_UUID, 0x1234, 77), -61, "AA"));

        Beacon.idFilter = 0;
        Beacon.setMajorFilter(0);
        Beacon.setUuidFilter(null);
        // With all filters off, any UUID and major pass.
        assertTrue(Beacon.parse(frame(UUID.randomUUID(), 7, 77), -61, "AA") != null);
    }
}
