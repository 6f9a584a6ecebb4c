/*
 * Static wrapper around one app-private SharedPreferences file, which holds the preferences and a
 * single shared editor after initialize. Writes go through that editor and are committed at once,
 * and reads go straight to the preferences.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import kr.pelvara.common.common.App;

public class PrefStore {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    /**
     * Must run before any other method, because both fields start null. The preferences file is
     * private to the app.
     */
    public static void initialize() {
        prefs = App.getContext().getSharedPreferences("kr.pelvara.strangerchat", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so the value is on disk before the
        // method returns.
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
