package com.alnoto.nemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences (its default SharedPreferences). Setters chain and take effect at once;
 * commit() writes them to disk synchronously.
 */
public class PrefStore {

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
        editor = prefs.edit();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public PrefStore putString(String key, String value) {
        editor.putString(key, value).apply();
        return this;
    }

    public PrefStore putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
        return this;
    }

    public PrefStore putInt(String key, int value) {
        editor.putInt(key, value).apply();
        return this;
    }

    public PrefStore putLong(String key, long value) {
        editor.putLong(key, value).apply();
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
