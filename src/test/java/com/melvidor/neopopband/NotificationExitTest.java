/*
 * Checks the service's status notification and how the app closes. The notification, read through
 * the Robolectric shadow of NotificationManager under id 425, follows the service state:
 * connected, monitoring and alerting each show their own text, while an idle service shows none
 * and leaves the foreground. Back pressed twice within a short window disconnects and finishes
 * main, after which the unbound service stops itself unless beacon monitoring keeps it running.
 * Each test assigns host, which the @After step needs to reach the service.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melvidor.neopopband.ble.service.AlarmPopupActivity;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.ble.scan.BleScanThread;
import com.melvidor.neopopband.prefs.AppSettings;
import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.neopopband.stubs.BandStandIn;
import com.melvidor.noepopband.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The status notification, and leaving the app with Back twice. */
@RunWith(RobolectricTestRunner.class)
public class NotificationExitTest {
    private AppHost host;

    @After
    public void stopService() {
        // Destroys the service after each test; a test that never assigned host would fail here.
        host.service.onDestroy();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(425);
    }

    private String shown() {
        // Null when no notification with id 425 is posted.
        return notification() == null ? null : shadowOf(notification()).getContentText().toString();
    }

    private String opens() {
        // The class of the last intent saved in the notification's content intent is the screen
        // that a tap opens.
        Intent[] intents = shadowOf(notification().contentIntent).getSavedIntents();
        return intents[intents.length - 1].getComponent().getClassName();
    }

    @Test
    public void notificationFollowsConnectedMonitoringAndAlertingInTheForeground() {
        host = new AppHost(true, true);
        MainActivity main = ConnectTest.connect(host,
                new BandStandIn("C4:7F:51:00:00:01", "MELVIDOR-BLE").start());
        assertEquals("The band is connected.", shown());
        assertEquals(425, shadowOf(host.service).getLastForegroundNotificationId());
        assertEquals(MainActivity.class.getName(), opens());

        main.findViewById(R.id.btnConnect).performClick();
        AppHost.idle(100);
        // Disconnecting removes the notification and ends the foreground state.
        assertNull(shown());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        BleService.BleBinder binder = (BleService.BleBinder) host.service.onBind(null);
        // Monitoring is set up with a beacon code and the alarm on, all through the binder as a
        // screen would do it.
        AppSettings.setBeaconCode(host.app, 0x1234);
        binder.setAlarmEnabled(true);
        binder.setMonitoring(true);
        assertEquals("Monitoring the band.", shown());
        assertFalse(shadowOf(host.service).isForegroundStopped());

        // The beacon listener is read from the service by reflection and fed readings directly,
        // with no scan involved.
        BleScanThread.BeaconListener listener = ReflectionHelpers.getField(host.service, "beaconListener");
        // One strong reading followed by three weak ones marks the band as away, switching the
        // notification to the alert that opens AlarmPopupActivity.
        for (int rssi : new int[]{-40, -110, -110, -110})
            listener.onBeaconDetected(rssi, 50, false);
        assertEquals("Alert: the band is away!", shown());
        assertEquals(AlarmPopupActivity.class.getName(), opens());

        binder.setAlarmEnabled(false);
        // Turning the alarm off drops the notification; turning it back on restores the monitoring
        // text and the foreground state.
        assertNull(shown());
        binder.setAlarmEnabled(true);
        assertEquals("Monitoring the band.", shown());
        assertFalse(shadowOf(host.service).isForegroundStopped());
    }

    /** BackPressExitHelper times the presses by the wall clock. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void backTwiceDisconnectsClosesAndTheIdleServiceStopsItself() {
        host = new AppHost(true, true);
        BandStandIn band = new BandStandIn("C4:7F:51:00:00:01", "MELVIDOR-BLE").start();
        MainActivity main = ConnectTest.connect(host, band);
        main.onBackPressed();
        assertEquals("Press Back again to close the app.", ShadowToast.getTextOfLatestToast());
        // 2100 ms outlasts the window, so the next press only warns again instead of closing.
        sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        sleep(500);
        // 500 ms after the previous press, this one falls inside the window and closes the app,
        // dropping the band's link.
        main.onBackPressed();
        AppHost.idle(100);
        assertTrue(main.isFinishing());
        assertFalse(band.isLinked());

        host.destroyFinished(main);
        host.service.onUnbind(new Intent());
        // With main destroyed and no client bound, the idle service stops itself.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void serviceKeepsRunningForBeaconMonitoringAfterTheAppCloses() {
        host = new AppHost(true, true);
        AppSettings.setBeaconCode(host.app, 0x1234);
        MainActivity main = host.startApp();
        ((BleService.BleBinder) host.service.onBind(null)).setMonitoring(true);
        // Two presses with no pause between them close the app.
        main.onBackPressed();
        main.onBackPressed();
        host.destroyFinished(main);
        host.service.onUnbind(new Intent());
        // Monitoring keeps the service running after the last unbind.
        assertFalse(shadowOf(host.service).isStoppedBySelf());
    }
}
