/*
 * Stateless static helpers: two Bluetooth calls that tolerate a device without an adapter, and
 * window and title styling for the app's screens.
 */
package com.melvidor.neopopband.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.melvidor.noepopband.R;

/**
 * Bluetooth state helpers and the window and title bar styling the screens share.
 */
public class ThemeUtils {
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth reads as disabled.
        return adapter != null && adapter.isEnabled();
    }

    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Turns Bluetooth on directly, without a request to the user; with no adapter nothing
            // happens.
            adapter.enable();
        }
    }

    /**
     * Colours the screen's own title bar, the layout that holds its textTitle.
     */
    public static void applyTitleBarColor(Activity activity, int colorRes) {
        View title = activity.findViewById(R.id.textTitle);
        // Screens whose layout has no textTitle are left unchanged.
        if (title != null) {
            ((View) title.getParent()).setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        }
    }

    public static void applyTheme(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Clearing matters because the window may still hold the flag from an earlier call.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Contexts that are not activities are ignored, and an activity always leaves full screen.
     */
    public static void applyTheme(Context context) {
        if (context instanceof Activity) {
            applyTheme((Activity) context, false);
        }
    }
}
