/*
 * Static getters and setters over Prefs, each bound to one fixed key, with a default returned
 * while nothing is stored. Nothing is cached here, so every read goes to Prefs and sees the latest
 * write.
 */
package com.melvidor.neopopband.prefs;

import android.content.Context;

/**
 * The app's settings, one key each, stored through {@link Prefs}.
 */
public class AppSettings {
    /**
     * These strings are the stored keys; renaming one makes stored values unreachable, and reads
     * fall back to the default.
     */
    private static final String KEY_AUTO_CONNECTION = "auto_connection";
    private static final String KEY_LOG_VIEW = "log_view";
    private static final String KEY_ALARM_ENABLED = "alarm_enabled";
    private static final String KEY_ALARM_DISTANCE = "alarm_distance";
    private static final String KEY_MONITORING_ENABLED = "monitoring_enabled";
    private static final String KEY_DEVICE_ADDRESS = "device_address";
    /**
     * Shared by getBeaconMajor and setBeaconCode under different names, so the stored code and the
     * advertised major are one value.
     */
    private static final String KEY_BEACON_CODE = "beacon_code";

    public static boolean isAutoConnection(Context context) {
        return Prefs.getBoolean(context, KEY_AUTO_CONNECTION, false);
    }

    public static void setAutoConnection(Context context, boolean enabled) {
        Prefs.putBoolean(context, KEY_AUTO_CONNECTION, enabled);
    }

    public static boolean isLogView(Context context) {
        // Log view is the only flag here that defaults to on.
        return Prefs.getBoolean(context, KEY_LOG_VIEW, true);
    }

    public static void setLogView(Context context, boolean enabled) {
        Prefs.putBoolean(context, KEY_LOG_VIEW, enabled);
    }

    public static boolean isAlarmEnabled(Context context) {
        return Prefs.getBoolean(context, KEY_ALARM_ENABLED, false);
    }

    public static void setAlarmEnabled(Context context, boolean enabled) {
        Prefs.putBoolean(context, KEY_ALARM_ENABLED, enabled);
    }

    public static float getAlarmDistance(Context context) {
        // The alarm distance is 5 until a value is stored.
        return Prefs.getFloat(context, KEY_ALARM_DISTANCE, 5f);
    }

    public static void setAlarmDistance(Context context, float distance) {
        Prefs.putFloat(context, KEY_ALARM_DISTANCE, distance);
    }

    /**
     * True while the band is in beacon mode, so the service monitors it, also after a restart.
     */
    public static boolean isMonitoringEnabled(Context context) {
        return Prefs.getBoolean(context, KEY_MONITORING_ENABLED, false);
    }

    public static void setMonitoringEnabled(Context context, boolean enabled) {
        Prefs.putBoolean(context, KEY_MONITORING_ENABLED, enabled);
    }

    /**
     * The address of the last band that became ready, for auto-connection.
     */
    public static String getSavedDeviceAddress(Context context) {
        // Null until a band's address has been saved.
        return Prefs.getString(context, KEY_DEVICE_ADDRESS, null);
    }

    public static void setDeviceAddress(Context context, String address) {
        Prefs.putString(context, KEY_DEVICE_ADDRESS, address);
    }

    /**
     * The code sent to the band in beacon mode is the iBeacon major it then advertises; -1 means
     * none.
     */
    public static int getBeaconMajor(Context context) {
        // Returns -1 until a code is stored.
        return Prefs.getInt(context, KEY_BEACON_CODE, -1);
    }

    public static void setBeaconCode(Context context, int code) {
        Prefs.putInt(context, KEY_BEACON_CODE, code);
    }
}
