package com.melmetra.sdd.Local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small key-value text cache on the device, kept in SharedPreferences.
 */
public class ACache {
    private final SharedPreferences prefs;

    private ACache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ACache", Context.MODE_PRIVATE);
    }

    public static ACache get(Context context) {
        return new ACache(context);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getAsString(String key) {
        return prefs.getString(key, null);
    }
}
