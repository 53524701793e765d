/*
 * A lazily created, process-wide singleton whose one working query reports whether personal-data
 * consent is stored.
 */
package com.obvotix.updaterengine;

import android.content.Context;
import android.content.SharedPreferences;

public class App {

    private static App sInstance = null;

    private Context mContext;

    private App() {

    }

    public static App instance() {
        if (sInstance == null) {
            sInstance = new App();
        }
        return sInstance;
    }


    public boolean canUseSensitiveData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("mls_updater", Context.MODE_PRIVATE);
        // Defaults to false, so a flag that was never written means no consent.
        return sharedPreferences.getBoolean("sensitiveData", false);
    }

}
