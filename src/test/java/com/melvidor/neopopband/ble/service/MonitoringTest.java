/*
 * Runs BleService's beacon monitoring with a BandStandIn sending iBeacon frames. Readings move
 * SettingsActivity's distance marker, far or missing readings open AlarmPopupActivity and post a
 * notification, and a special beacon turns monitoring off. Other tests call the service's private
 * beaconListener and estimateDistance through ReflectionHelpers, so those names must follow
 * BleService. Each test sets host itself, and stopService destroys that service after the test.
 */
package com.melvidor.neopopband.ble.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.melvidor.neopopband.MainActivity;
import com.melvidor.neopopband.SettingsActivity;
import com.melvidor.neopopband.SettingsTest;
import com.melvidor.neopopband.ble.scan.BleScanThread;
import com.melvidor.neopopband.prefs.AppSettings;
import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.neopopband.stubs.BandStandIn;
import com.melvidor.noepopband.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Beacon monitoring, its alarm and the alarm popup. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private AppHost host;

    @After
    public void stopService() {
        host.service.onDestroy();
    }

    /** The state beacon mode leaves: the band advertises code 0x1234 and the service monitors it. */
    private BandStandIn monitoredBand() {
        // The settings are written first and the service is then recreated, so it is created with
        // them in place; the band starts only once scanning runs, because BandStandIn gives frames
        // only to active scans.
        host = new AppHost(true, true);
        AppSettings.setAlarmEnabled(host.app, true);
        AppSettings.setBeaconCode(host.app, 0x1234);
        AppSettings.setMonitoringEnabled(host.app, true);
        BandStandIn band = new BandStandIn("C4:7F:51:00:00:01", "MELVIDOR-BLE");
        // With a code already set, the band sends beacon frames from its first tick, carrying
        // battery 64.
        band.beaconCode = 0x1234;
        band.battery = 64;
        host.restartService();
        AppHost.await(SettingsTest::scanning);
        return band.start();
    }

    private BleService.BleBinder binder() {
        return (BleService.BleBinder) host.service.onBind(null);
    }

    private String notificationText() {
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        return shadowOf(notification).getContentText().toString();
    }

    private AlarmPopupActivity popup() {
        // With null, this creates the next activity started from the app context, where the
        // service's starts land; an activity of another type also gives null.
        Activity started = host.started(null);
        return started instanceof AlarmPopupActivity ? (AlarmPopupActivity) started : null;
    }

    private static String message(Activity popup) {
        return ((TextView) popup.findViewById(R.id.textMessage)).getText().toString();
    }

    @Test
    public void readingsMoveTheMarkerFarRaisesTheAlarmLostSaysNotDetectedAndSpecialStops() {
        BandStandIn band = monitoredBand();
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = host.started(main);
        // Three seconds at -55 put the marker at distance 1 and the frame's battery in the text
        // view.
        AppHost.idle(3000);
        assertEquals(1, (int) ReflectionHelpers.getField(settings.findViewById(R.id.viewLocation), "distance"));
        assertEquals("64 %", ((TextView) settings.findViewById(R.id.textBattery)).getText().toString());
        assertEquals("Monitoring the band.", notificationText());
        assertNull(popup());

        // At -95 for 4 s, the service opens the popup and posts notification 425.
        band.beaconRssi = -95;
        AppHost.idle(4000);
        AlarmPopupActivity popup = popup();
        assertEquals("The band is out of range!", message(popup));
        assertEquals("Alert: the band is away!", shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(425).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Back at -55, the popup finishes itself; destroying it clears its visible flag.
        band.beaconRssi = -55;
        AppHost.idle(4000);
        assertTrue(popup.isFinishing());
        host.destroyFinished(popup);

        // With no frames, no popup appears by 6 s, but the not-detected one does by 8 s, which
        // fits the seven-second limit in sevenSecondsWithoutABeaconReportItLost; the marker then
        // shows 100.
        band.beaconRssi = null;
        AppHost.idle(6000);
        assertNull(popup());
        AppHost.idle(2000);
        assertEquals("The band is not detected!", message(popup()));
        assertEquals(100, (int) ReflectionHelpers.getField(settings.findViewById(R.id.viewLocation), "distance"));

        band.beaconRssi = -55;
        // A special band sends 65534 in the battery's place, which turns monitoring off and drops
        // the service's beaconScanner.
        band.special = true;
        AppHost.idle(2000);
        assertFalse(AppSettings.isMonitoringEnabled(host.app));
        assertNull(ReflectionHelpers.getField(host.service, "beaconScanner"));
    }

    @Test
    public void popupPlaysLoopingSoundVibratesAndOkClosesIt() {
        host = new AppHost(true, true);
        binder().setAlarmEnabled(true);
        // Readings go straight into the service's listener, with no scan; one near reading and
        // three at -110 raise the popup.
        BleScanThread.BeaconListener listener = ReflectionHelpers.getField(host.service, "beaconListener");
        for (int rssi : new int[]{-40, -110, -110, -110})
            listener.onBeaconDetected(rssi, 50, false);
        AlarmPopupActivity popup = popup();
        assertEquals("The band is out of range!", message(popup));
        MediaPlayer player = ReflectionHelpers.getField(popup, "mediaPlayer");
        assertTrue(player.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Vibrator vibrator = (Vibrator) popup.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        popup.findViewById(R.id.btnOk).performClick();
        assertTrue(popup.isFinishing());
        host.destroyFinished(popup);
        // Destroying the popup releases its player, which the shadow reports as END, and clears
        // the visible flag.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(AlarmPopupActivity.isVisible());
    }

    @Test
    public void eachArmingOpensAtMostOnePopupAndOnlyWithTheAlarmOn() {
        host = new AppHost(true, true);
        BleScanThread.BeaconListener listener = ReflectionHelpers.getField(host.service, "beaconListener");
        // With the alarm off, far readings open nothing.
        listener.onBeaconDetected(-40, 50, false);
        listener.onBeaconDetected(-110, 50, false);
        listener.onBeaconDetected(-110, 50, false);
        assertNull(popup());

        binder().setAlarmEnabled(true);
        // Near readings arm the alarm and far ones fire it once; after that popup is gone, a
        // further far reading opens nothing.
        listener.onBeaconDetected(-40, 50, false);
        listener.onBeaconDetected(-40, 50, false);
        listener.onBeaconDetected(-110, 50, false);
        listener.onBeaconDetected(-110, 50, false);
        listener.onBeaconDetected(-110, 50, false);
        AlarmPopupActivity popup = popup();
        assertTrue(popup != null);
        popup.finish();
        host.destroyFinished(popup);
        listener.onBeaconDetected(-110, 50, false);
        assertNull(popup());
    }

    @Test
    public void distanceAveragesTheLastThreeReadings() {
        host = new AppHost(true, true);
        // Each call adds a reading, so each expected value depends on the readings up to it; from
        // the fourth call on, the earliest readings no longer count.
        double[] expected = {3.0, 3.5, 3.5, 5.0, 8.0};
        int[] readings = {-70, -74, -78, -95, -100};
        for (int i = 0; i < readings.length; i++)
            assertEquals(expected[i], (double) ReflectionHelpers.callInstanceMethod(host.service, "estimateDistance",
                    ReflectionHelpers.ClassParameter.from(int.class, readings[i])), 0);
        // A reading of 0 gives 0.0 whatever came before.
        assertEquals(0.0, (double) ReflectionHelpers.callInstanceMethod(host.service, "estimateDistance",
                ReflectionHelpers.ClassParameter.from(int.class, 0)), 0);
    }

    @Test
    public void sevenSecondsWithoutABeaconReportItLost() {
        host = new AppHost(true, true);
        AppSettings.setBeaconCode(host.app, 0x1234);
        final List<Boolean> inRange = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With a default of true, only an extra sent as false can add false to the list.
                inRange.add(intent.getBooleanExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_IN_RANGE", true));
            }
        }, new IntentFilter("com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT"));
        // The first scanner is stopped and its thread awaited before monitoring is set again, so
        // the second call finds no earlier thread alive.
        binder().setMonitoring(true);
        BleScanThread ended = ReflectionHelpers.getField(host.service, "beaconScanner");
        ended.stopScan();
        AppHost.await(() -> !ended.isAlive());
        binder().setMonitoring(true);
        // No band advertises, so nothing is broadcast within 6.5 s, and one out-of-range broadcast
        // comes by 7.5 s.
        AppHost.idle(6500);
        assertTrue(inRange.isEmpty());
        AppHost.idle(1000);
        assertEquals(List.of(false), inRange);
    }
}
