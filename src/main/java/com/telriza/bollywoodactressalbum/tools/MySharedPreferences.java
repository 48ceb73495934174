/*
 * Lazily created singleton over the application's default SharedPreferences. Its typed reads
 * report a missing key, and its single write method picks the setter from a type name. The
 * instance and the preferences object are static, so every caller shares one store, and each write
 * commits synchronously.
 */
package com.telriza.bollywoodactressalbum.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreferences {

    public static MySharedPreferences ourInstance;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor prefsEditor;

    public static MySharedPreferences getInstance(Context context) {


        // The first call needs a non-null Context. With a null context nothing is created and null
        // is returned, and later calls try again.
        if (ourInstance == null) {

            if (context != null && context.getApplicationContext() != null) {
                ourInstance = new MySharedPreferences();
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            }

        }

        return ourInstance;
    }

    public String getString(String key) {

        // Returns null for an absent key, so a stored empty string and a missing key can be told
        // apart.
        if (ourInstance != null && sharedPreferences != null && sharedPreferences.contains(key))

            return sharedPreferences.getString(key, "");

        return null;
    }

    public int getInt(String key) {

        // Returns -1 for an absent key, which cannot be told apart from a stored -1.
        if (ourInstance != null && sharedPreferences != null && sharedPreferences.contains(key))

            return sharedPreferences.getInt(key, 0);


        return -1;
    }

    public boolean getBoolean(String key, Boolean defaultValue) {

        if (ourInstance != null && sharedPreferences != null && sharedPreferences.contains(key))

            return sharedPreferences.getBoolean(key, defaultValue);


        return defaultValue;
    }

    /**
     * type must be string, int, long or boolean; any other value writes nothing. Non-numeric text
     * for int or long throws NumberFormatException. For boolean, only "true" in any letter case
     * stores true, and everything else stores false.
     */
    public void add(String key, String value, String type) {

        if (ourInstance != null && sharedPreferences != null) {

            if ("string".equals(type)) {
                prefsEditor = sharedPreferences.edit();
                prefsEditor.putString(key, value);
                prefsEditor.commit();

            } else if ("int".equals(type)) {
                prefsEditor = sharedPreferences.edit();
                prefsEditor.putInt(key, Integer.parseInt(value));
                prefsEditor.commit();
            } else if ("long".equals(type)) {
                prefsEditor = sharedPreferences.edit();
                prefsEditor.putLong(key, Long.valueOf(value));
                prefsEditor.commit();
            } else if ("boolean".equals(type)) {
                prefsEditor = sharedPreferences.edit();
                prefsEditor.putBoolean(key, Boolean.valueOf(value));
                prefsEditor.commit();
            }


        }
    }


}
