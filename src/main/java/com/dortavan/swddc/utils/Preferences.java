/*
 * Wraps the private "drivermate" SharedPreferences file with typed getters and setters. A missing
 * string reads as null and a missing boolean as false unless a default is passed. Writes use
 * apply, so they show in memory at once and reach disk later.
 */
package com.dortavan.swddc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept across launches in one SharedPreferences file.
 */
public class Preferences {
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences("drivermate", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
