/*
 * Encodes a command byte and a text into one framed byte packet for protocol version 1 or 2+. Most
 * packets share one layout: 0xFE, the command, a length (one byte, plus a high byte from version
 * 2), the payload, an XOR checksum over every preceding byte, and 0xEF. encodePacket replaces
 * empty text and then dispatches on the command. Commands 0x10, 0x11, 0x20 and 0x31 have fixed
 * builders. Any other command becomes CharTable single-byte codes below version 2, or 32-byte
 * glyphs from the raw font resources otherwise. packetLength sizes the arrays for every builder.
 * The font arrays and the static pattern labels are filled once, by the constructor.
 */
package com.melvidor.neopopband.encoder;

import android.content.Context;

import com.melvidor.noepopband.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * 根據不同的 (protocol_version, pattern_type, text) 產生各種 Bluetooth packets
 */
public class PatternEncoder {
    /**
     * These defaults are static, and the constructor replaces them with localized resource
     * strings.
     */
    public static String soundWaveType = "SOUND WAVE";
    public static String heart1Type = "HEART1";
    public static String heart2Type = "HEART2";
    public static String heart3Type = "HEART3";

    public static PatternEncoder instance = null;

    /**
     * Only the first call's context is used. Later calls return the same instance and ignore their
     * argument.
     */
    public static PatternEncoder getInstance(Context context) {
        if (PatternEncoder.instance == null)
            PatternEncoder.instance = new PatternEncoder(context);
        return PatternEncoder.instance;
    }

    /**
     * Each glyph takes 32 consecutive bytes, found by multiplying the char's offset from its block
     * start by 32.
     */
    public byte[] asciiFont = null;
    public byte[] koreanFont = null;
    public byte[] japaneseFont = null;
    public byte[] chineseFont = null;

    /**
     * Writing the static labels here means that constructing any PatternEncoder changes the labels
     * that every instance compares against in buildPatternTypePacket.
     */
    public PatternEncoder(Context context) {
        PatternEncoder.soundWaveType = context.getString(R.string.pattern_type_sound_wave);
        PatternEncoder.heart1Type = context.getString(R.string.pattern_type_heart_1);
        PatternEncoder.heart2Type = context.getString(R.string.pattern_type_heart_2);
        PatternEncoder.heart3Type = context.getString(R.string.pattern_type_heart_3);

        // read raw resources for ascii and multi-byte fonts
        this.asciiFont = this.readRawResource(context, R.raw.font_ascii_code);
        this.koreanFont = this.readRawResource(context, R.raw.font_korean_code);
        this.japaneseFont = this.readRawResource(context, R.raw.font_japanese_code);
        this.chineseFont = this.readRawResource(context, R.raw.font_chinese_code);
    }

    // read contents of a raw file and return as byte[]
    private byte[] readRawResource(Context context, int resourceId) {
        InputStream is = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            // The resource is copied one byte at a time until read() returns -1. If a read throws,
            // the stack trace is printed and null is returned.
            for (int i = is.read(); i != -1; i = is.read())
                bos.write(i);
            result = bos.toByteArray();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 產生每個 packet 長度
    private int packetLength(byte command, String text, int protocolVersion) {
        // The frame overhead is 5 bytes in version 1 and 6 in version 2+, because of the extra
        // length byte. Commands 0x10 and 0x11 carry no text, 0x20 carries one byte, and version 2
        // font commands need 32 bytes per char. For example, command 0x40 with "AB" in version 2
        // gives 2*32+6 = 70. In version 1 it gives 2+5 = 7.
        int textLength = (text == null) ? 0 : text.length();
        if (command == 0x10 || command == 0x11)
            textLength = 0;
        else if (command == 0x20)
            textLength = 1;
        int packetLength = textLength + 5;
        if (protocolVersion >= 2) {
            switch (command) {
                case 0x10:
                case 0x11:
                case 0x20:
                case 0x31:
                    packetLength = textLength + 6;
                    break;
                default:
                    packetLength = (textLength * 32) + 6;
                    break;
            }
        }
        return packetLength;
    }

    // fallback text packet holding a single '_' when the text cannot be encoded
    private byte[] buildFallbackTextPacket(byte command, int protocolVersion) {
        // The "-" argument only supplies a length of 1, so the size is 6 bytes, or 7 from version
        // 2. The payload is 0x5F.
        int packetLength = this.packetLength(command, "-", protocolVersion);
        byte[] packet = new byte[packetLength];
        byte checksum = (byte)0x00;
        int idx = 0;
        packet[idx++] = (byte)0xfe;
        packet[idx++] = command;
        packet[idx++] = (byte)0x01; // textLength = 1;
        checksum ^= (packet[idx - 2] ^ packet[idx - 1]);
        if (protocolVersion >= 2) {
            packet[idx++] = (byte)0x00;
            checksum ^= packet[idx - 1];
        }
        packet[idx++] = (byte)0x5f;
        checksum ^= packet[idx - 1];
        packet[idx++] = checksum;
        packet[idx++] = (byte)0xef;
        return packet;
    }

    // 指令 0x10 及 0x11 的 packet
    private byte[] buildSymbolPacket(byte command, int protocolVersion) {
        // No checksum is computed here. The command byte is written again in the slot before 0xEF,
        // so version 1 yields fe, cmd, 00, cmd, ef.
        int packetLength = this.packetLength(command, null, protocolVersion);
        byte[] packet = new byte[packetLength];
        int idx = 0;
        packet[idx++] = (byte)0xfe;
        packet[idx++] = command;
        packet[idx++] = (byte)0x00; // textLength = 0;
        if (protocolVersion >= 2)
            packet[idx++] = (byte)0x00;
        packet[idx++] = command;
        packet[idx++] = (byte)0xef;
        return packet;
    }

    // 指令 0x31 文字
    private byte[] buildAsciiTextPacket(String text, int protocolVersion) {
        byte[] textBytes = null;
        try {
            textBytes = text.toUpperCase(Locale.getDefault()).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return this.buildFallbackTextPacket((byte)0x31, protocolVersion);
        }
        // The original text length is subtracted back out, so the size is UTF-8 byte count plus 5
        // (or 6). This holds even when uppercasing changes the char count. For example, "é"
        // becomes "É", which is 2 bytes, so 1+5+2-1 = 7.
        int packetLength = this.packetLength((byte)0x31, text, protocolVersion) + textBytes.length - text.length();
        byte checksum = 0x00;
        int idx = 0;
        int textLength = textBytes.length;
        byte[] packet = new byte[packetLength];
        packet[idx++] = (byte)0xfe;
        packet[idx++] = (byte)0x31;
        // The length counts the UTF-8 bytes of the uppercased text, and all of them are copied. In
        // version 1 only the low 8 bits are sent, so 256 bytes give a length byte of 0.
        packet[idx++] = (byte) (textLength & 0xff);
        checksum ^= (packet[idx - 2] ^ packet[idx - 1]);
        if (protocolVersion >= 2) {
            // From version 2 the length is sent as 16 bits, low byte first.
            packet[idx++] = (byte)((textLength >> 8) & 0xff);
            checksum ^= packet[idx - 1];
        }
        for (int i = 0; i < textLength; i++) {
            packet[idx++] = textBytes[i];
            checksum ^= textBytes[i];
        }
        packet[idx++] = checksum;
        packet[idx++] = (byte)0xef;
        return packet;
    }

    // 指令 0x20 形狀圖案
    private byte[] buildPatternTypePacket(String text, int protocolVersion) {
        // The payload is a single shape code byte, so the text only picks the value and never
        // affects the size.
        int packetLength = this.packetLength((byte)0x20, null, protocolVersion);
        byte[] packet = new byte[packetLength];
        byte checksum = (byte)0x00;
        int idx = 0;
        packet[idx++] = (byte)0xfe;
        packet[idx++] = (byte)0x20;
        packet[idx++] = (byte)0x01; // textLength = 1;
        checksum ^= (packet[idx - 2] ^ packet[idx - 1]);

        if (protocolVersion >= 2) {
            packet[idx++] = (byte)0x00;
            checksum ^= packet[idx - 1];
        }

        // Matching ignores case and uses the localized labels set by the constructor. Unknown text
        // falls back to 0x04, the same code as the sound-wave label.
        if (text.equalsIgnoreCase(PatternEncoder.soundWaveType)) {
            packet[idx++] = 0x04;
        } else if (text.equalsIgnoreCase(PatternEncoder.heart1Type)) {
            packet[idx++] = 0x05;
        } else if (text.equalsIgnoreCase(PatternEncoder.heart2Type)) {
            packet[idx++] = 0x06;
        } else if (text.equalsIgnoreCase(PatternEncoder.heart3Type)) {
            packet[idx++] = 0x07;
        } else
            packet[idx++] = 0x04;

        checksum ^= packet[idx - 1];
        packet[idx++] = checksum;
        packet[idx++] = (byte)0xef;
        return packet;
    }

    // build protocol version < 2 text packets
    private byte[] buildSingleByteTextPacket(byte command, String text, int protocolVersion) {
        int packetLength = this.packetLength(command, text, protocolVersion);
        byte checksum = (byte)0x00;
        // Each char emits at most two bytes, so twice the size of len+5 always fits 2*len+5. The
        // unused tail is cut off at the end.
        byte[] packet = new byte[packetLength * 2];
        int idx = 0;

        packet[idx++] = (byte)0xfe;
        packet[idx++] = command;
        packet[idx++] = (byte)0x00;
        checksum ^= (packet[idx - 2] ^ packet[idx - 1]);

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The first chain covers spaces, digits and letters. Hiragana is only converted here
            // and then emitted by the second chain. Chars that match neither chain and have no
            // table row are dropped, so the count written can be smaller than text.length().
            if (CharTable.isFullWidthSpace(ch)) {
                /* Half Width Space */
                packet[idx] = (byte)0x20;
                checksum ^= packet[idx];
                idx++;
            } else if (CharTable.isDigit(ch)) {
                /* 0-9 */
                packet[idx] = (byte)ch;
                checksum ^= packet[idx];
                idx++;
            } else if (CharTable.isUpperAscii(ch)) {
                /* A-Z */
                packet[idx] = (byte)ch;
                checksum ^= packet[idx];
                idx++;
            } else if (CharTable.isLowerAscii(ch) == true) {
                /* a-z, convert to A-Z */
                ch = CharTable.toUpperAscii(ch);
                packet[idx] = (byte)ch;
                checksum ^= packet[idx];
                idx++;
            } else if (CharTable.isHiragana(ch)) {
                /* Hiragana, convert to Katakana */
                ch = CharTable.hiraganaToKatakana(ch);
            }
            // An ASCII letter or digit never passes either second-chain test, so it is not written
            // twice.
            if (CharTable.isHalfWidthSymbol(ch)) {
                /* Half Width Symbols */
                int[] res = CharTable.findHalfWidthMapping(ch);
                if (res != null) {
                    packet[idx] = (byte)res[1];
                    checksum = (byte)(packet[idx] ^ checksum);
                    idx++;

                    // A third row value, when present and nonzero, adds a second byte to the
                    // payload.
                    if (res.length > 2 && res[2] != 0) {
                        packet[idx] = (byte)res[2];
                        checksum ^= packet[idx];
                        idx++;
                    }
                }
            } else if (CharTable.isFullWidthKatakana(ch)) {
                /* Full Width Katakana Symbols */
                int[] res = CharTable.findKanaMapping(ch);
                if (res != null) {
                    packet[idx] = (byte)res[1];
                    checksum = (byte) (packet[idx] ^ checksum);
                    idx++;

                    if (res.length > 2 && res[2] != 0) {
                        packet[idx] = (byte)res[2];
                        checksum ^= packet[idx];
                        idx++;
                    }
                }
            }
        }
        // The length byte is filled in only now, as the payload byte count. The 0x00 placeholder
        // was already XORed into the checksum, so XORing the real value yields the right sum. For
        // example, "AB" gives a length of 2 and a checksum of fe^cmd^41^42^02.
        packet[2] = (byte)(idx - 3);
        checksum = (byte)(packet[2] ^ checksum);
        packet[idx++] = checksum;
        packet[idx++] = (byte)0xef;

        /* return resized packet instead of oversized */
        byte[] newPacket = new byte[idx];
        System.arraycopy(packet, 0, newPacket, 0, idx);
        return newPacket;
    }

    // build protocol version >= 2 font bitmap text packets
    private byte[] buildFontPacket(byte command, String text, int protocolVersion) {
        int packetLength = this.packetLength(command, text, protocolVersion);
        // The length counts glyph bytes, not characters, so 3 chars give 96.
        int preLength = text.length() * 32;
        int idx = 0;
        byte[] packet = new byte[packetLength];

        byte checksum = (byte)0x00;
        packet[idx++] = (byte)0xfe;
        packet[idx++] = command;
        packet[idx++] = (byte)(preLength & 0xff);
        packet[idx++] = (byte)((preLength >> 8) & 0xff);
        checksum ^= (packet[idx - 3] ^ packet[idx - 2] ^ packet[idx - 1]);

        for (int j=0; j < text.length(); j++) {
            char ch = text.charAt(j);
            if (ch >= '\u0021' && ch <= '\u007e') {
                /* Ascii Font */
                for (int k=0; k < 32; k++) {
                    // For example, 'A' (0x41) reads asciiFont from (0x41-0x21)*32 = 1024 to 1055.
                    // The ASCII space 0x20 lies outside this range and becomes a blank glyph.
                    packet[idx++] = this.asciiFont[((ch - 0x0021) * 32) + k];
                    checksum ^= packet[idx - 1];
                }
            } else if (ch >= '\uac00' && ch <= '\ud7af') {
                /* Hangul Font */
                for (int k=0; k < 32; k++) {
                    packet[idx++] = this.koreanFont[((ch - 0xac00) * 32) + k];
                    checksum ^= packet[idx - 1];
                }
            } else if (ch >= '\u3040' && ch <= '\u30ff') {
                /* Japanese Font */
                for (int k=0; k < 32; k++) {
                    packet[idx++] = this.japaneseFont[((ch - 0x3040) * 32) + k];
                    checksum ^= packet[idx - 1];
                }
            } else if (ch >= '\u4e00' && ch <= '\u9faf') {
                /* Chinese Font */
                for (int k=0; k < 32; k++) {
                    packet[idx++] = this.chineseFont[((ch - 0x4e00) * 32) + k];
                    checksum ^= packet[idx - 1];
                }
            } else {
                /* Unsupported Fonts */
                for (int k=0; k < 32; k++)
                    packet[idx++] = 0;
            }
        }
        packet[idx++] = checksum;
        packet[idx++] = (byte)0xef;
        return packet;
    }

    // build message text packets
    private byte[] buildTextPacket(byte command, String text, int protocolVersion) {
        byte[] packet = null;
        // Only commands other than 0x10, 0x11, 0x20 and 0x31 reach here, from encodePacket's
        // default case.
        if (protocolVersion < 2)
            packet = this.buildSingleByteTextPacket(command, text, protocolVersion);
        else
            packet = this.buildFontPacket(command, text, protocolVersion);

        return packet;
    }

    public byte[] encodePacket(byte command, String text, int protocolVersion) {
        byte[] packet;
        // A substituted "-" also sizes 0x20 packets and becomes a single 0x2D byte, or one 32-byte
        // glyph, for the text commands.
        if (text == null || text.isEmpty())
            text = "-";

        // Any command value is accepted. Values outside the four cases are treated as text
        // commands.
        switch (command) {
            case 0x10:
            case 0x11:
                packet = this.buildSymbolPacket(command, protocolVersion);
                break;
            case 0x20:
                packet = this.buildPatternTypePacket(text, protocolVersion);
                break;
            case 0x31:
                packet = this.buildAsciiTextPacket(text, protocolVersion);
                break;
            default:
                packet = this.buildTextPacket(command, text, protocolVersion);
                break;
        }
        return packet;
    }
}
