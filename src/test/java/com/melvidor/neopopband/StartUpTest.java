/*
 * Launches SplashActivity through AppHost, whose two flags set whether Bluetooth is on and whether
 * location permission is granted. With Bluetooth off, the splash asks first, and either answer
 * goes on. Main then opens after a delay, or the location permission is requested with code 99. A
 * refusal leads to a dialog that either closes the app or opens the app's system settings.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.melvidor.neopopband.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash's Bluetooth dialog, animation, delay and location permission check. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Runs whatever the click queued, such as starting main or finishing the splash.
        AppHost.idle(0);
    }

    @Test
    public void bluetoothOffAsksThenSplashOpensMainWhenLocationIsGranted() {
        AppHost host = new AppHost(false, true);
        SplashActivity splash = host.launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        AppHost.idle(300);
        // 300 ms in, main has not started yet.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        AppHost.idle(1500);
        // By 1800 ms main has started and the splash is finishing.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bluetoothOffAnsweredNoGoesOnWithBluetoothOff() {
        AppHost host = new AppHost(false, true);
        SplashActivity splash = host.launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        AppHost.idle(2000);
        // Declining Bluetooth still leads to main after the delay.
        assertTrue(host.started(splash) instanceof MainActivity);
    }

    @Test
    public void deniedLocationShowsPermissionDialogWhoseNoClosesTheApp() {
        AppHost host = new AppHost(true, false);
        SplashActivity splash = host.launch();
        AppHost.idle(2000);
        // The location request comes after the delay, with request code 99.
        assertEquals(99, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(99, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A refusal keeps the splash open behind the dialog until the dialog is answered.
        assertFalse(splash.isFinishing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionDialogYesOpensTheAppSettings() {
        AppHost host = new AppHost(true, false);
        SplashActivity splash = host.launch();
        AppHost.idle(2000);
        // Empty results, as from a cancelled request, also bring up the dialog.
        splash.onRequestPermissionsResult(99, new String[0], new int[0]);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }
}
