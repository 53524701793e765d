/*
 * Stores two consent flags carried by a GDPR_VALUES broadcast, matching the action without regard
 * to case. The boolean extras personal_data_imei and personal_data_promo are copied into the app's
 * shared preferences as sensitiveData and showAdsPreference. SetupWizardReceiver reads those keys
 * to decide whether to prompt the user.
 */
package com.obvotix.updater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.obvotix.updater.AppContextProvider;
import com.obvotix.updater.R;

public class GdprValuesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equalsIgnoreCase("GDPR_VALUES")) {
            Log.d(this.getClass().getSimpleName(), "GDPR values receiver");
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            // A missing extra reads as false, which leaves the matching consent prompt eligible to
            // be shown after setup.
            boolean sensitiveData = extras.getBoolean("personal_data_imei", false);
            boolean showAdsPreference = extras.getBoolean("personal_data_promo", false);

            Context appContext = AppContextProvider.getInstance();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(appContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("sensitiveData", sensitiveData);

            sharedPreferencesEditor.putBoolean("showAdsPreference", showAdsPreference);

            sharedPreferencesEditor.commit();

        }
    }
}
