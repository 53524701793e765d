/*
 * Reacts to setup-wizard broadcasts: the started action is only logged, while the completed action
 * posts up to two persistent prompts and marks setup as done. One prompt asks about promotional
 * messages and the other about personal-data consent. Each is shown only if the user was neither
 * asked before nor has already agreed, as read from the shared preferences that GdprValuesReceiver
 * also writes. Tapping a prompt opens its dialog activity with an action extra naming which
 * consent it handles.
 */
package com.obvotix.updater.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvotix.updater.App;
import com.obvotix.updater.MyAlertDialogAds;
import com.obvotix.updater.MyAlertDialogGdpr;
import com.obvotix.updater.R;

public class SetupWizardReceiver extends BroadcastReceiver {

    private static final String TAG = "SetupWizardReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equalsIgnoreCase("com.obvotix.setupwizard.SETUP_STARTED")) {
            Log.d(TAG, "SetupWizard started");

        }
        else if (intent.getAction().equalsIgnoreCase("com.obvotix.setupwizard.SETUP_COMPLETED")) {
            Log.d(TAG, "SetupWizard completed");
            //Setup default app preferences (ads, gdpr)
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
            boolean askPermissionOnce = sharedPreferences.getBoolean("showAdsPreference_ask_once", false);
            boolean showAdsPreference = sharedPreferences.getBoolean("showAdsPreference", false);
            // Both flags default to false, so on a fresh install with no stored values the ads
            // prompt is shown.
            if (!askPermissionOnce && !showAdsPreference) {
                Intent dialogIntent = new Intent(context.getApplicationContext(), MyAlertDialogAds.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("action", "ADS");

                Notification.Builder pushNotification = App.instance().createNotification(context.getString(R.string.app_name), context.getString(R.string.ask_show_promo_messages), 1);
                // The notification stays until it is removed in code, because it is ongoing and a
                // tap does not dismiss it.
                pushNotification.setAutoCancel(false);
                pushNotification.setOngoing(true);

                // Both prompts use request code 0 and flags 0, but their intents name different
                // activities, so each gets its own pending intent.
                pushNotification.setContentIntent(PendingIntent.getActivity(context, 0, dialogIntent, 0));

                // Fixed ids 11111 and 11112 keep the two prompts apart, and a repeated completion
                // broadcast replaces them rather than adding copies.
                App.instance().showNotification(11111, pushNotification);
            }
            boolean askGdpr = sharedPreferences.getBoolean("sensitiveData_ask_once", false);
            boolean sensitiveData = sharedPreferences.getBoolean("sensitiveData", false);
            if (!askGdpr && !sensitiveData) {
                Intent dialogGdprIntent = new Intent(context.getApplicationContext(), MyAlertDialogGdpr.class);
                dialogGdprIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogGdprIntent.putExtra("action", "GDPR");

                Notification.Builder pushNotification = App.instance().createNotification(context.getString(R.string.personal_data), context.getString(R.string.personal_data_consent), 1);
                pushNotification.setAutoCancel(false);
                pushNotification.setOngoing(true);

                pushNotification.setContentIntent(PendingIntent.getActivity(context, 0, dialogGdprIntent, 0));

                App.instance().showNotification(11112, pushNotification);
            }

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // Set whether or not any prompt was shown; commit writes it synchronously before
            // onReceive returns.
            sharedPreferencesEditor.putBoolean("onSetupWizardComplete", true);
            sharedPreferencesEditor.commit();
         }
        else {
            Log.e(TAG, "SetupWizard unknown action");
        }
    }
}
