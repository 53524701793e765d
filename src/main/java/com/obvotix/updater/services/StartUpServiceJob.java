/*
 * Runs once each time this startup job is scheduled. It posts a notification asking for
 * promo-message consent and another asking for personal-data consent, each until it is answered,
 * and it posts a notification when phone-state or storage permission is missing. It then enables
 * or disables a companion package by the device language and starts an update check unless the
 * auto-check preference is off. Both consent prompts wait for the setup wizard when a recent
 * enough wizard is installed. All work runs synchronously inside onStartJob, so the job is over
 * before that method returns.
 */
package com.obvotix.updater.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obvotix.updater.App;
import com.obvotix.updater.AppContextProvider;
import com.obvotix.updater.MyAlertDialogAds;
import com.obvotix.updater.MyAlertDialogGdpr;
import com.obvotix.updater.MyAlertDialogPermissions;
import com.obvotix.updater.R;
import com.obvotix.updater.Utilities;

import java.util.Locale;

public class StartUpServiceJob extends JobService {


    private static final String TAG = "StartUpServiceJob";

    private JobParameters jobParams;

    /**
     * Returns true only when the wizard package is installed with versionCode 10700 or higher. An
     * older wizard counts as absent, so it does not hold back the consent prompts.
     */
    public boolean setupWizardExists(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.obvotix.setupwizard", PackageManager.GET_META_DATA);
            return (info.versionCode >= 10700);
        } catch (PackageManager.NameNotFoundException e) {
            // Wizard not isntalled.
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParams = jobParameters;

        Log.d(TAG, "onStartJob");
        
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

        // Stays true when no qualifying wizard exists. Otherwise the consent prompts wait until
        // the wizard has stored onSetupWizardComplete as true.
        boolean wizardOK = true;

        if (setupWizardExists(StartUpServiceJob.this)) {
            wizardOK = sharedPreferences.getBoolean("onSetupWizardComplete", false);
        }

        // Ask for consent to promo messages until it was answered once.
        if (!sharedPreferences.getBoolean("showAdsPreference_ask_once", false)
                && !sharedPreferences.getBoolean("showAdsPreference", false) && wizardOK) {
            // The prompt is posted only when neither the ask-once flag nor the consent itself is
            // true, so either one being set suppresses it on later runs.
            Intent intent = new Intent(getApplicationContext(), MyAlertDialogAds.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
            // notification, outside any existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", "ADS");

            Notification.Builder b = App.instance().createNotification(getString(R.string.app_name),
                    getString(R.string.ask_show_promo_messages), 1);
            // Kept ongoing and not auto-cancelled, so tapping it does not dismiss it. Each run
            // reposts it under the same id while both flags stay unset.
            b.setAutoCancel(false);
            b.setOngoing(true);
            b.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            App.instance().showNotification(11111, b);
        }

        // Ask for consent to use personal data until it was answered once.
        if (!sharedPreferences.getBoolean("sensitiveData_ask_once", false)
                && !sharedPreferences.getBoolean("sensitiveData", false) && wizardOK) {
            // Same pattern as the promo prompt, with its own notification id so both prompts can
            // be shown at the same time.
            Intent intent = new Intent(getApplicationContext(), MyAlertDialogGdpr.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", "GDPR");

            Notification.Builder b = App.instance().createNotification(getString(R.string.personal_data),
                    getString(R.string.personal_data_consent), 1);
            b.setAutoCancel(false);
            b.setOngoing(true);
            b.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            App.instance().showNotification(11112, b);
        }

        // Report if we don't have the phone state or storage permissions.
        if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Posted when any one of the three permissions is denied. Unlike the consent prompts,
            // it is not marked ongoing or non-auto-cancel here.
            Notification.Builder b = App.instance().createNotification(getString(R.string.UpdaterPermissionIssueTitle),
                    getString(R.string.UpdaterPermissionIssueMain), 1);

            Intent intent = new Intent(this, MyAlertDialogPermissions.class);
            b.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

            App.instance().showNotification(101, b);
        }


        // From Android N on, the package is enabled only when the default locale's language is
        // "el" (case ignored) and disabled for every other language. On older versions it is left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            boolean greek = lang.equalsIgnoreCase("el");
            Utilities.setPackageEnabled(StartUpServiceJob.this, "com.obvotix.sparrowgui", greek);
        }

        // The auto-check flag defaults to enabled when it was never written.
        SharedPreferences sp = AppContextProvider.getContext().getSharedPreferences("mls_updater", MODE_PRIVATE);
        boolean autoCheck = sp.getBoolean(App.PREF_ENABLED, true);

        // Check for updates
        if (autoCheck) {
            App.instance().checkForUpdates(true);
        } else {
            Log.d(TAG, "Auto-Check is disabled, aborting...");
        }


        // All work is already done at this point, so the job is marked finished without
        // rescheduling. Returning false tells the system that nothing is still running.
        jobFinished(jobParams, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule the job if it is stopped early.
        Log.d(TAG, "job stopped");
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
}
