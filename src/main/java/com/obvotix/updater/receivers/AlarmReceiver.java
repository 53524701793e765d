/*
 * Runs when the scheduled install alarm fires and applies the downloaded ROM update. It checks in
 * turn for the system job service, the intent extras, a download id, and a battery level of at
 * least 20, and returns early if any check fails. Only after all checks pass does it clear the
 * stored auto-update schedule. A skipped run therefore leaves the schedule in place, and
 * BootCompleteReceiver finds the past time at the next boot and tries again.
 */
package com.obvotix.updater.receivers;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.obvotix.updater.R;
import com.obvotix.updater.Utilities;
import com.obvotix.updaterengine.EngineInterface;

public class AlarmReceiver extends BroadcastReceiver{
    private static final String TAG = "AlarmReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "AlarmReceiver activated");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Log.e(TAG, "jobScheduler is null");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "extras is null");
            return;
        }

        // -1 is both the default for a missing key and the rejection value, so an id of -1 can
        // never be applied.
        long downloadId = extras.getLong("downloadId", -1);
        if (downloadId == -1) {
            Log.e(TAG, "extras downloadId = -1. Aborting");
            return;
        }

        int batteryCapacity = (int) Utilities.getBatteryCapacity(context);
        // The cast drops any fraction, so a reading of 19 aborts and a reading of 20 proceeds.
        if (batteryCapacity < 20) {
            Log.w(TAG, "Low battery, aborting...");
            return;
        }

        Log.i(TAG, "Cleaning up alarm...");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("auto_update_at", "");
        editor.putLong("auto_update_value", 0);
        editor.putLong("auto_update_id",0);
        editor.commit();

        Log.i(TAG,"Applying rom update now...");
        //Apply rom script
        new EngineInterface().applyRomUpdate(context, downloadId);

    }
}
