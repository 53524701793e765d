/*
 * Private SharedPreferences store named after this class's canonical name. The static getters read
 * stored data only after getInstance has run, otherwise returning fallback values; setters need
 * the instance it returns.
 */
package me.caldetor.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public class LibrarySettings {

    // Init start
    private static LibrarySettings Instance;
    private static SharedPreferences sharedPreferencesInstance;

    private LibrarySettings(Context context) {
        sharedPreferencesInstance = context.getSharedPreferences(getClass().getCanonicalName(), Context.MODE_PRIVATE);
    }

    /**
     * Only the first context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static LibrarySettings getInstance(Context context) {
        if (Instance == null)
            Instance = new LibrarySettings(context);
        return Instance;
    }
    // Init end

    // Getters start
    public static int getInt(String queryKey) {
        // Integer.MIN_VALUE is returned for a missing key and before getInstance alike, so the two
        // cases cannot be told apart.
        if (Instance != null)
            return sharedPreferencesInstance.getInt(queryKey, Integer.MIN_VALUE);
        return Integer.MIN_VALUE;
    }

    public static float getFloat(String queryKey) {
        if (Instance != null)
            return sharedPreferencesInstance.getFloat(queryKey, Integer.MIN_VALUE);
        return Float.MIN_VALUE;
    }

    @Nullable
    public static String getString(String queryKey) {
        if (Instance != null)
            return sharedPreferencesInstance.getString(queryKey, null);
        return null;
    }
    // Getters end

    // Setters start
    public void setInt(String writeKey, int writeValue) {
        // apply() updates memory at once and writes to disk in the background, so a getter called
        // next already sees the new value.
        sharedPreferencesInstance.edit().putInt(writeKey, writeValue).apply();
    }

    public void setFloat(String writeKey, float writeValue) {
        sharedPreferencesInstance.edit().putFloat(writeKey, writeValue).apply();
    }

    public void setString(String writeKey, String writeValue) {
        sharedPreferencesInstance.edit().putString(writeKey, writeValue).apply();
    }
    // Setters end
}
