package com.melvofen.luckyapps.general;

import android.content.SharedPreferences;

// Easier access to Preferences
public class Prefs {
    // SharedPreferences instance
    protected static SharedPreferences prefs = null;
    
    // Whether the PRO version is enabled
    public static boolean proEnabled = false;
    
    // Must be called from outside before any other method; only the first instance is kept
    public static void init(SharedPreferences prefs2) {
        if (prefs == null) {
            prefs = prefs2;
        }
    }
    
    /**
     * Every getter and setter uses the stored instance, so calling any of them before init throws
     * a NullPointerException.
     */
    public static int getInt(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }
    
    public static boolean getBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }
    
    /**
     * commit writes synchronously and returns false if the value could not be stored.
     */
    public static boolean putInt2(String name, int value) {
        return prefs.edit().putInt(name, value).commit();
    }
    
    public static boolean putBoolean2(String name, boolean value) {
        return prefs.edit().putBoolean(name, value).commit();
    }
    
}
