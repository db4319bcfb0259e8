/*
 * Checks PatternEncoder.encodePacket, which frames a command, an optional text and a protocol
 * version into a packet. Protocol 2 adds a second length byte, low byte first, and sends text as
 * 32-byte glyphs from asciiFont rather than one byte per character.
 */
package com.melvidor.neopopband.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The band's packets: FE, command, length, payload, XOR checksum, EF, in both protocols. */
@RunWith(RobolectricTestRunner.class)
public class PatternEncoderTest {
    private final PatternEncoder encoder = new PatternEncoder(RuntimeEnvironment.getApplication());

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void symbolAndPatternPackets() {
        // A null text gives an empty payload, so the checksum is the command itself: 0x10 ^ 0x00 =
        // 0x10.
        assertArrayEquals(bytes(0xFE, 0x10, 0x00, 0x10, 0xEF), encoder.encodePacket((byte) 0x10, null, 1));
        assertArrayEquals(bytes(0xFE, 0x11, 0x00, 0x00, 0x11, 0xEF), encoder.encodePacket((byte) 0x11, null, 2));
        // A pattern name becomes one payload byte, and lowercase names are accepted; here 0x20 ^
        // 0x01 ^ 0x05 = 0x24.
        assertArrayEquals(bytes(0xFE, 0x20, 0x01, 0x05, 0x24, 0xEF), encoder.encodePacket((byte) 0x20, "HEART1", 1));
        assertArrayEquals(bytes(0xFE, 0x20, 0x01, 0x00, 0x07, 0x26, 0xEF), encoder.encodePacket((byte) 0x20, "heart3", 2));
        assertArrayEquals(bytes(0xFE, 0x20, 0x01, 0x04, 0x25, 0xEF), encoder.encodePacket((byte) 0x20, "STARS", 1));
    }

    @Test
    public void version1TextUsesSingleBytesAndTheKanaTables() {
        assertArrayEquals(bytes(0xFE, 0x21, 0x03, 0x85, 0xAE, 0x41, 0x48, 0xEF), encoder.encodePacket((byte) 0x21, "ガa", 1));
        // These pairs show that letter case, hiragana and katakana, halfwidth forms and fullwidth
        // punctuation encode alike.
        assertArrayEquals(encoder.encodePacket((byte) 0x22, "ガa", 1), encoder.encodePacket((byte) 0x22, "がA", 1));
        assertArrayEquals(encoder.encodePacket((byte) 0x22, "ガ", 1), encoder.encodePacket((byte) 0x22, "ｶﾞ", 1));
        assertArrayEquals(encoder.encodePacket((byte) 0x22, "ッ", 1), encoder.encodePacket((byte) 0x22, "ｯ", 1));
        assertArrayEquals(encoder.encodePacket((byte) 0x22, "?!-^", 1), encoder.encodePacket((byte) 0x22, "？！‐＾", 1));
        // An empty text still sends one byte: 0x23 ^ 0x01 ^ 0x2D = 0x0F.
        assertArrayEquals(bytes(0xFE, 0x23, 0x01, 0x2D, 0x0F, 0xEF), encoder.encodePacket((byte) 0x23, "", 1));
    }

    @Test
    public void version2TextCarriesA32ByteGlyphPerCharacter() {
        byte[] packet = encoder.encodePacket((byte) 0x21, "AB", 2);
        assertEquals(70, packet.length);
        assertArrayEquals(bytes(0xFE, 0x21, 0x40, 0x00), Arrays.copyOf(packet, 4));
        // 'A' takes glyph 32 of asciiFont and 'B' glyph 33; the length 0x40 0x00 is 64, and 4 + 64
        // + 2 = 70.
        assertArrayEquals(Arrays.copyOfRange(encoder.asciiFont, 32 * 32, 34 * 32), Arrays.copyOfRange(packet, 4, 68));
        byte checksum = 0;
        for (int i = 1; i < 68; i++)
            checksum ^= packet[i];
        assertEquals(checksum, packet[68]);
        assertEquals((byte) 0xEF, packet[69]);
        // A character outside ASCII still takes 32 bytes.
        assertEquals(6 + 2 * 32, encoder.encodePacket((byte) 0x22, "김ね", 2).length);
    }

    @Test
    public void beaconCodePacketSendsUppercaseHexText() {
        // The code is uppercased and sent as text: 0x31 ^ 0x02 ^ 0x41 ^ 0x33 = 0x41; protocol 2's
        // extra 0x00 leaves the checksum unchanged.
        assertArrayEquals(bytes(0xFE, 0x31, 0x02, 0x41, 0x33, 0x41, 0xEF), encoder.encodePacket((byte) 0x31, "a3", 1));
        assertArrayEquals(bytes(0xFE, 0x31, 0x02, 0x00, 0x41, 0x33, 0x41, 0xEF), encoder.encodePacket((byte) 0x31, "a3", 2));
        // A non-ASCII character gives two payload bytes, so the length counts bytes, not
        // characters.
        assertArrayEquals(bytes(0xFE, 0x31, 0x02, 0xC3, 0x89, 0x79, 0xEF), encoder.encodePacket((byte) 0x31, "é", 1));
    }
}
