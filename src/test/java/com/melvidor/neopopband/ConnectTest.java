/*
 * Tests that drive MainActivity's connect button through scanning, picking from the list,
 * auto-connection and disconnecting, with BandStandIn objects answering as the band and
 * AppHost.idle advancing time. The static helpers find the scan dialog by its fragment tag and
 * read screen texts and the log list, so each test checks state on screen, in the log, in
 * AppSettings and on the band. The tests depend on timing: the list appears within 1.5 s of
 * pressing connect, and auto-connection falls back to the list after about ten seconds without the
 * saved band.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvidor.neopopband.ble.scan.DeviceItem;
import com.melvidor.neopopband.ble.scan.DeviceListDialogFragment;
import com.melvidor.neopopband.ble.scan.ScannerDialogFragment;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.prefs.AppSettings;
import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.neopopband.stubs.BandStandIn;
import com.melvidor.noepopband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

/** Scan, connect and disconnect from the main screen, against the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Address of the band under test; tests compare it with the picked device and the saved
     * address.
     */
    static final String ADDRESS = "C4:7F:51:00:00:01";

    static DialogFragment scanDialog(MainActivity main) {
        // Both the scanning dialog and the device list are found under this one tag, so tests tell
        // them apart by class.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("scan_fragment");
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String log(MainActivity main) {
        Adapter log = ((ListView) main.findViewById(R.id.listLog)).getAdapter();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < log.getCount(); i++)
            lines.append(log.getItem(i)).append('\n');
        return lines.toString();
    }

    /** Connect with no saved band, pick the band from the list; returns once it is ready. */
    static MainActivity connect(AppHost host, BandStandIn band) {
        return pickBand(host.startApp());
    }

    static MainActivity pickBand(MainActivity main) {
        main.findViewById(R.id.btnConnect).performClick();
        AppHost.idle(1500);
        ListView list = scanDialog(main).getDialog().findViewById(android.R.id.list);
        // Picks the last row, so the band must be the final device listed.
        int row = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppHost.idle(500);
        return main;
    }

    @Test
    public void connectListsTheBandAndPickingItMakesItReady() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ADDRESS, "MELVIDOR-BLE").start();
        BandStandIn other = new BandStandIn("C4:7F:51:00:00:02", "HEADSET");
        // Advertising a different service keeps this device out of the list, while the default
        // band appears.
        other.advertisedService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        other.start();
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnConnect).performClick();
        AppHost.idle(1500);

        assertTrue(scanDialog(main) instanceof DeviceListDialogFragment);
        ListView list = scanDialog(main).getDialog().findViewById(android.R.id.list);
        // Two rows: the header and the one matching band.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Available devices", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        DeviceItem item = (DeviceItem) list.getAdapter().getItem(1);
        assertEquals("MELVIDOR-BLE", item.name);
        assertEquals(ADDRESS, item.device.getAddress());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppHost.idle(500);
        assertEquals("MELVIDOR-BLE ready", text(main, R.id.textDeviceName));
        assertEquals("Disconnect", text(main, R.id.btnConnect));
        assertTrue(main.findViewById(R.id.btnSend).isEnabled());
        assertTrue(main.findViewById(R.id.textMessage).isEnabled());
        assertTrue(log(main).contains("]  : Connected to: MELVIDOR-BLE\n"));
        // Becoming ready saves the band's address for auto-connection.
        assertEquals(ADDRESS, AppSettings.getSavedDeviceAddress(main));
        assertTrue(band.isLinked());
    }

    @Test
    public void bluetoothTurnedOnFromTheMainScreenEnablesTheInputsOnceConnected() {
        // With the first AppHost flag false, Bluetooth is off, so the first connect press asks to
        // enable it.
        AppHost host = new AppHost(false, true);
        new BandStandIn(ADDRESS, "MELVIDOR-BLE").start();
        SplashActivity splash = host.launch();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(2000);
        MainActivity main = host.started(splash);
        main.findViewById(R.id.btnConnect).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        // Both the adapter state and the STATE_ON broadcast are set, so the app sees Bluetooth on
        // before the band is picked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        pickBand(main);
        assertEquals("MELVIDOR-BLE ready", text(main, R.id.textDeviceName));
        assertEquals("Disconnect", text(main, R.id.btnConnect));
        assertTrue(main.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void cancelWhileScanningClosesTheList() {
        AppHost host = new AppHost(true, true);
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnConnect).performClick();
        // Cancel is pressed while the scan is still running, well before the 1.5 s the list takes.
        AppHost.idle(100);
        scanDialog(main).getDialog().findViewById(R.id.action_cancel).performClick();
        AppHost.idle(100);
        assertNull(scanDialog(main));
    }

    @Test
    public void autoConnectionFindsTheSavedBandWithoutAList() {
        AppHost host = new AppHost(true, true);
        AppSettings.setAutoConnection(host.app, true);
        AppSettings.setDeviceAddress(host.app, ADDRESS);
        new BandStandIn(ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnConnect).performClick();
        // idle(0) runs only the pending work, showing that auto-connection starts with the
        // scanning dialog rather than the list.
        AppHost.idle(0);
        assertTrue(scanDialog(main) instanceof ScannerDialogFragment);
        AppHost.idle(1500);
        assertEquals("MELVIDOR-BLE ready", text(main, R.id.textDeviceName));
    }

    @Test
    public void autoConnectionOpensTheListAfterTenSecondsWithoutTheBand() {
        AppHost host = new AppHost(true, true);
        AppSettings.setAutoConnection(host.app, true);
        AppSettings.setDeviceAddress(host.app, ADDRESS);
        MainActivity main = host.startApp();
        main.findViewById(R.id.btnConnect).performClick();
        // At 9.5 s the scanning dialog is still open; by 10.5 s the list has replaced it.
        AppHost.idle(9500);
        assertTrue(scanDialog(main) instanceof ScannerDialogFragment);
        AppHost.idle(1000);
        assertTrue(scanDialog(main) instanceof DeviceListDialogFragment);
    }

    @Test
    public void bandWithoutTheServiceIsReportedAndNeverReady() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ADDRESS, "MELVIDOR-BLE");
        // Without the GATT service the device is reported unsupported, so the main screen stays
        // disconnected and logs the reason.
        band.gattService = false;
        MainActivity main = connect(host, band.start());
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());
        assertEquals("not connected", text(main, R.id.textDeviceName));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("The device does not have the required service.")));
    }

    @Test
    public void disconnectClosesTheLinkAndDisablesTheInputs() {
        AppHost host = new AppHost(true, true);
        BandStandIn band = new BandStandIn(ADDRESS, "MELVIDOR-BLE").start();
        MainActivity main = connect(host, band);
        main.findViewById(R.id.btnConnect).performClick();
        // Disconnecting must unlink the band and reset the screen within 100 ms.
        AppHost.idle(100);
        assertFalse(band.isLinked());
        assertEquals("not connected", text(main, R.id.textDeviceName));
        assertEquals("Connect", text(main, R.id.btnConnect));
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());
        assertFalse(main.findViewById(R.id.textRFID).isEnabled());
        assertTrue(log(main).contains("]  : Disconnected to: MELVIDOR-BLE\n"));

        // The binder is taken before the service restarts; calling disconnect on it afterwards
        // must not throw, since completing is this part's only check.
        BleService.BleBinder binder = (BleService.BleBinder) host.service.onBind(null);
        host.restartService();
        binder.disconnect();
    }
}
