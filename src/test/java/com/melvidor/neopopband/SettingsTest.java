/*
 * Runs SettingsActivity against the service through AppHost. The toggles flip their drawables,
 * persist through AppSettings and set fields on BleService, which are read here by reflection; the
 * alarm distance spinner does the same for the alarm range. Another test cuts both screens'
 * service connections before a connect. The last follows beacon mode from the button through the
 * service's scanner thread, a service restart and the next band connection. Each test must assign
 * host, because the @After step destroys its service.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ServiceConnection;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melvidor.neopopband.ble.scan.BleScanThread;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.prefs.AppSettings;
import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.neopopband.stubs.BandStandIn;
import com.melvidor.noepopband.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, and switching the band to beacon mode from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;

    @After
    public void stopService() {
        host.service.onDestroy();
    }

    private static int icon(SettingsActivity settings, int id) {
        // Returns the resource id the toggle's drawable was created from, which tells on from off.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static boolean scanning() {
        // True while the default adapter's LE scanner has an active scan; it is public and static
        // so tests can pass it to AppHost.await.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void togglesFlipTheirIconsAreKeptAndReachTheService() {
        host = new AppHost(true, true);
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = host.started(main);
        // Defaults: auto connection off, log view on, alarm off, and "-" for battery with no band
        // linked.
        assertEquals(R.drawable.btn_setting_toggle_off, icon(settings, R.id.imageAutoConnection));
        assertEquals(R.drawable.btn_setting_toggle_on, icon(settings, R.id.imageLogView));
        assertEquals(R.drawable.btn_setting_toggle_off, icon(settings, R.id.imageAlarm));
        assertEquals("-", ((android.widget.TextView) settings.findViewById(R.id.textBattery)).getText().toString());

        settings.findViewById(R.id.imageAutoConnection).performClick();
        settings.findViewById(R.id.imageLogView).performClick();
        settings.findViewById(R.id.imageAlarm).performClick();
        assertEquals(R.drawable.btn_setting_toggle_on, icon(settings, R.id.imageAutoConnection));
        assertEquals(R.drawable.btn_setting_toggle_off, icon(settings, R.id.imageLogView));
        assertEquals(R.drawable.btn_setting_toggle_on, icon(settings, R.id.imageAlarm));
        // The alarm toggle reaches the service at once.
        assertEquals(true, ReflectionHelpers.getField(host.service, "alarmEnabled"));
        ((Spinner) settings.findViewById(R.id.spinnerAlarmDistance)).setSelection(1);
        // Lets the spinner's selection callback run before the field is read.
        AppHost.idle(100);
        // Position 1 stands for a range of 10, which both the service and AppSettings hold.
        assertEquals(10.0, (double) ReflectionHelpers.getField(host.service, "alarmRange"), 0);
        settings.findViewById(R.id.header_back_btn).performClick();
        assertTrue(settings.isFinishing());
        // The finished screen is destroyed, so the reopened one below rebuilds its state from
        // storage.
        host.destroyFinished(settings);

        main.findViewById(R.id.btnSettings).performClick();
        settings = host.started(main);
        assertEquals(R.drawable.btn_setting_toggle_on, icon(settings, R.id.imageAutoConnection));
        assertEquals(R.drawable.btn_setting_toggle_off, icon(settings, R.id.imageLogView));
        assertEquals(R.drawable.btn_setting_toggle_on, icon(settings, R.id.imageAlarm));
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinnerAlarmDistance)).getSelectedItemPosition());
        assertEquals(10f, AppSettings.getAlarmDistance(settings), 0);
    }

    @Test
    public void deviceReadyAfterTheServiceConnectionWasLostKeepsBothScreensRunning() {
        host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = host.started(main);
        for (Activity screen : new Activity[]{main, settings})
            ((ServiceConnection) ReflectionHelpers.getField(screen, "serviceConnection")).onServiceDisconnected(null);
        ((BleService.BleBinder) host.service.onBind(null)).connect(ConnectTest.ADDRESS);
        AppHost.idle(500);
        assertTrue(band.isLinked());
        assertTrue(ConnectTest.log(main).contains("]  : Connected to: MELVIDOR-BLE\n"));
    }

    @Test
    public void beaconModeSendsTheCodeDropsTheLinkAndMonitorsAlsoAfterARestartUntilABandConnects() {
        host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ConnectTest.ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = ConnectTest.connect(host, band);
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = host.started(main);
        // The beacon mode button is enabled while a band is connected.
        assertTrue(settings.findViewById(R.id.btnChangeBeaconMode).isEnabled());

        settings.findViewById(R.id.btnChangeBeaconMode).performClick();
        AppHost.idle(500);
        // The band receives the stored beacon major, and monitoring is switched on.
        assertEquals(AppSettings.getBeaconMajor(settings), (int) band.beaconCode);
        assertTrue(AppSettings.isMonitoringEnabled(settings));
        assertTrue(band.isLinked());
        // The link lasts a little after sending, and the button stays disabled meanwhile.
        assertFalse(settings.findViewById(R.id.btnChangeBeaconMode).isEnabled());
        AppHost.idle(600);
        assertFalse(band.isLinked());
        // After the link drops, the service starts scanning for the band's beacon.
        AppHost.await(SettingsTest::scanning);

        BleScanThread before = ReflectionHelpers.getField(host.service, "beaconScanner");
        host.restartService();
        // A restarted service ends the old scanner thread, and with monitoring still on it starts
        // a new one that scans again.
        AppHost.await(() -> !before.isAlive());
        BleScanThread after = ReflectionHelpers.getField(host.service, "beaconScanner");
        AppHost.await(SettingsTest::scanning);

        // The band's beacon code is cleared and both screens are torn down; a fresh connection
        // then turns monitoring off and ends the scanner thread.
        band.beaconCode = null;
        host.controllers.get(settings).pause().stop().destroy();
        host.controllers.get(main).pause().stop().destroy();
        main = ConnectTest.connect(host, band);
        assertTrue(band.isLinked());
        assertFalse(AppSettings.isMonitoringEnabled(main));
        AppHost.await(() -> !after.isAlive());
    }
}
