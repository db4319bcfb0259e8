/*
 * Checks how MainActivity sends the selected pattern and five text fields to a BandStandIn. A send
 * is a chain of packets: start (0x10), pattern (0x20), the fields (0x21 to 0x25) and end (0x11).
 * Each is written after the band notifies back, and the app disconnects at the end. Band names
 * ending in "-M" use protocol 2, whose packets carry font bitmaps and go out in writes of at most
 * 20 bytes. Expected payloads are rebuilt with PatternEncoder, so the tests compare against the
 * encoder itself.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvidor.neopopband.encoder.PatternEncoder;
import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.neopopband.stubs.BandStandIn;
import com.melvidor.noepopband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Sending the pattern and texts to the band, and its battery readings. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * The band's answer that lets a send move on from the start packet.
     */
    private static final byte[] ACK_START = {(byte) 0xFE, (byte) 0x90, (byte) 0xEF};

    private static void fill(MainActivity main, String message, String owner, String pet, String phone, String rfid) {
        ((EditText) main.findViewById(R.id.textMessage)).setText(message);
        ((EditText) main.findViewById(R.id.textOwnerName)).setText(owner);
        ((EditText) main.findViewById(R.id.textPetName)).setText(pet);
        ((EditText) main.findViewById(R.id.textPhoneNumber)).setText(phone);
        ((EditText) main.findViewById(R.id.textRFID)).setText(rfid);
    }

    /** The payload of a packet as PatternEncoder builds it. */
    private static byte[] payload(MainActivity main, int command, String text, int protocol) {
        // Strips the header (4 bytes for protocol 2 and up, 3 below) and the last 2 bytes, leaving
        // what band.received records for each command.
        byte[] packet = PatternEncoder.getInstance(main).encodePacket((byte) command, text, protocol);
        int header = protocol >= 2 ? 4 : 3;
        return Arrays.copyOfRange(packet, header, packet.length - 2);
    }

    private static void assertHolds(BandStandIn band, MainActivity main, int protocol, String... fields) {
        // Commands must arrive in exactly this order: start, pattern, the five fields, end.
        // fields[0] is the pattern, and fields[i] goes with command 0x20 + i.
        assertEquals(List.of(0x10, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x11), List.copyOf(band.received.keySet()));
        assertArrayEquals(payload(main, 0x20, fields[0], protocol), band.received.get(0x20));
        for (int i = 1; i < fields.length; i++)
            assertArrayEquals(payload(main, 0x20 + i, fields[i], protocol), band.received.get(0x20 + i));
    }

    @Test
    public void sendGoesFieldByFieldOnTheBandsAnswersThenDisconnects() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = ConnectTest.connect(host, band);
        ((Spinner) main.findViewById(R.id.spinnerPattern)).setSelection(2);
        // The pet name is left empty to check what goes out in its place.
        fill(main, "Hello 1", "ガリ", "", "010-1234", "rf9");
        main.findViewById(R.id.btnSend).performClick();
        AppHost.idle(4000);

        // The plain name uses protocol 1, and the empty pet name is sent as "-".
        assertHolds(band, main, 1, "HEART2", "Hello 1", "ガリ", "-", "010-1234", "rf9");
        // Pattern position 2 encodes to the single byte 6.
        assertArrayEquals(new byte[]{6}, band.received.get(0x20));
        assertArrayEquals(new byte[]{'-'}, band.received.get(0x23));
        assertFalse(band.isLinked());
        String log = ConnectTest.log(main);
        // Each packet is logged as a TX line named for its step.
        for (String step : new String[]{"START", "PATTERN SEND", "MESSAGE SEND", "OWNER NAME SEND", "PET NAME SEND",
                "PHONE NO SEND", "RFID SEND", "END"})
            assertTrue(step, log.contains("] TX : " + step + "\n"));
        assertEquals("not connected", ((TextView) main.findViewById(R.id.textDeviceName)).getText().toString());
    }

    @Test
    public void protocol2SendsFontBitmapsIn20ByteWritesFromTheKeyboardsSendAction() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE-M").start();
        MainActivity main = ConnectTest.connect(host, band);
        fill(main, "AB", "김", "ねこ", "9", "X");
        ((EditText) main.findViewById(R.id.textRFID)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.idle(6000);

        assertHolds(band, main, 2, "SOUND WAVE", "AB", "김", "ねこ", "9", "X");
        // Protocol 2 turns "AB" into a 64-byte payload.
        assertEquals(64, band.received.get(0x21).length);
        for (byte[] write : band.writes)
            assertTrue(write.length <= 20);
        assertFalse(band.isLinked());
    }

    @Test
    public void onlyAProperAcknowledgementAdvancesAndAChunkedWriteIsNotInterrupted() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE-M").start();
        MainActivity main = ConnectTest.connect(host, band);
        band.answering = false;
        fill(main, "AB", "", "", "", "");
        main.findViewById(R.id.btnSend).performClick();
        band.writes.clear();
        band.sendBattery();
        band.notifyApp(new byte[]{(byte) 0xFE, (byte) 0xD0, (byte) 0xEF});
        band.notifyApp(new byte[]{(byte) 0xFE, (byte) 0x90, (byte) 0xEE});
        band.notifyApp(new byte[]{(byte) 0xFE, (byte) 0x95, (byte) 0xEF});
        AppHost.idle(0);
        // Four notifications that are not the start answer each bring back only the start packet,
        // whose write[1] is its command. They are the battery frame, a frame differing from
        // ACK_START in its middle byte, one differing in its last byte, and one with another
        // middle byte.
        assertEquals(4, band.writes.size());
        for (byte[] write : band.writes)
            assertEquals(0x10, write[1]);

        // The proper answer moves the send past the start packet; its writes are then cleared.
        band.notifyApp(ACK_START);
        AppHost.idle(0);
        band.writes.clear();
        band.notifyApp(new byte[]{(byte) 0xFE, (byte) 0xA0, (byte) 0xEF});
        AppHost.idle(150);
        band.sendBattery();
        AppHost.idle(500);
        // The 64-byte message packet is 70 bytes with its 4-byte header and 2-byte tail, split 20
        // + 20 + 20 + 10. The battery notification arriving meanwhile neither adds a write nor
        // breaks the sequence.
        assertEquals(List.of(20, 20, 20, 10), band.writes.stream().map(w -> w.length).toList());
        assertEquals(64, band.received.get(0x21).length);
    }

    @Test
    public void sixteenUnansweredWritesAbandonTheSend() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = ConnectTest.connect(host, band);
        band.answering = false;
        main.findViewById(R.id.btnSend).performClick();
        band.writes.clear();
        // Twenty notifications are sent, but the count below stays at 16.
        for (int i = 0; i < 20; i++)
            band.sendBattery();
        AppHost.idle(0);
        assertEquals(16, band.writes.size());
        band.notifyApp(ACK_START);
        AppHost.idle(0);
        // Once 16 writes go unanswered, the send is abandoned: even the proper answer writes
        // nothing more. The link also stays up, unlike after a finished send.
        assertEquals(16, band.writes.size());
        assertTrue(band.isLinked());
    }

    @Test
    public void aLinkDroppedMidSendEndsTheSendSoTheNextLinkOnlyReadsBattery() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = ConnectTest.connect(host, band);
        band.answering = false;
        main.findViewById(R.id.btnSend).performClick();
        band.sendBattery();
        AppHost.idle(0);
        // Disconnecting mid-send and picking the band again gives a fresh link.
        main.findViewById(R.id.btnConnect).performClick();
        AppHost.idle(100);
        ConnectTest.pickBand(main);
        band.writes.clear();
        band.sendBattery();
        AppHost.idle(0);
        // The old send left no state behind, so a notification on the new link writes nothing.
        assertEquals(0, band.writes.size());
    }

    @Test
    public void batteryPacketsOfBothLayoutsShowOnSettingsAndABadChecksumChangesNothing() {
        for (String name : new String[]{"MELVIDOR-BLE", "MELVIDOR-BLE-M"}) {
            AppHost host = new AppHost(true, true);
            BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, name);
            band.battery = 57;
            MainActivity main = ConnectTest.connect(host, band.start());
            // A battery frame carrying 99, with the lowest bit of its next-to-last byte flipped so
            // its check fails.
            byte[] bad = band.frame(0x30, new byte[]{99, 0, 0});
            bad[bad.length - 2] ^= 1;
            band.notifyApp(bad);
            AppHost.idle(0);
            main.findViewById(R.id.btnSettings).performClick();
            SettingsActivity settings = host.started(main);
            TextView battery = settings.findViewById(R.id.textBattery);
            // The reading of 57 shows; the bad frame sent before it changed nothing.
            assertEquals(name, "57 %", battery.getText().toString());

            band.notifyApp(bad);
            AppHost.idle(0);
            assertEquals(name, "57 %", battery.getText().toString());
            band.battery = 33;
            band.sendBattery();
            AppHost.idle(0);
            // A valid frame updates the open settings screen directly.
            assertEquals(name, "33 %", battery.getText().toString());
            band.stop();
        }
    }
}
