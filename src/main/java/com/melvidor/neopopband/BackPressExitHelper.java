/*
 * Implements press-back-twice-to-exit: a press more than 2000 ms after the last recorded one
 * stores the time and shows a toast, while a press within that window disconnects a connected BLE
 * binder, finishes the activity and cancels the toast.
 */
package com.melvidor.neopopband;

import android.app.Activity;
import android.widget.Toast;

import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.noepopband.R;

public class BackPressExitHelper {
    private long lastBackPressTime = 0;
    private Activity activity;
    private Toast toast;

    public BackPressExitHelper(Activity activity) {
        this.activity = activity;
    }

    public void showExitToast() {
        toast = Toast.makeText(activity, activity.getString(R.string.app_close_message), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void handleBackPress(BleService.BleBinder bleService) {
        // lastBackPressTime starts at 0, so the first call takes this branch and creates the toast
        // that the second branch cancels.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showExitToast();
        } else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            // disconnect
            if (bleService != null && bleService.isConnected()) {
                bleService.disconnect();
            }
            activity.finish();
            toast.cancel();
        }
    }
}
