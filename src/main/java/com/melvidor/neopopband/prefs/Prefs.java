/*
 * Static helpers that read and write typed values in the app's default SharedPreferences. The
 * instance is cached in a shared static field on first use. Once any call has passed a non-null
 * Context the cache is set, and the context argument is ignored from then on. Before that, a call
 * with a null context returns the default (getters) or does nothing (putters). Writes use
 * commit(), which writes synchronously on the calling thread.
 */
package com.melvidor.neopopband.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    /**
     * Public, so other code can replace it; setting it to null makes the next call with a non-null
     * context load it again.
     */
    public static SharedPreferences prefs = null;

    /**
     * Example: before the cache is set, getFloat(null, "k", 1.5f) returns 1.5f without touching
     * storage.
     */
    public static float getFloat(Context context, String key, float defaultValue) {
        if (prefs == null) {
            if (context == null) {
                return defaultValue;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs.getFloat(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (prefs == null) {
            if (context == null) {
                return defaultValue;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs.getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (prefs == null) {
            if (context == null) {
                return defaultValue;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (prefs == null) {
            if (context == null) {
                return defaultValue;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs.getBoolean(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        if (prefs == null) {
            if (context == null) {
                return;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Each put opens its own editor and commits a single value at once; the boolean result of
        // commit is discarded.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putInt(Context context, String key, int value) {
        if (prefs == null) {
            if (context == null) {
                return;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        if (prefs == null) {
            if (context == null) {
                return;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (prefs == null) {
            if (context == null) {
                return;
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
