/*
 * After the device boots, restores any pending ROM install and starts periodic checking. If an
 * install time is stored and has already passed, it applies the update at once when the battery is
 * at least 20. If the time is still ahead, it re-arms the exact alarm that hands the stored
 * download id to AlarmReceiver, because alarms do not survive a reboot. In every boot case it then
 * schedules the hourly StartUpServiceJob.
 */
package com.obvotix.updater.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvotix.updater.App;
import com.obvotix.updater.R;
import com.obvotix.updater.Utilities;
import com.obvotix.updater.services.StartUpServiceJob;
import com.obvotix.updaterengine.EngineInterface;

import java.util.Calendar;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompleteReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "BOOT_COMPLETED");
            App.instance().clearTimestamp();

            long downloadId = -1;

            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
            long autoUpdateTime = sharedPreferences.getLong("auto_update_value", 0);
            // 0 means no install is scheduled; AlarmReceiver and the immediate path below reset
            // the value to 0 once an update is applied.
            if (autoUpdateTime != 0){
                long now = System.currentTimeMillis();
                downloadId = sharedPreferences.getLong("auto_update_id",-1);
                String autoUpdateAt = sharedPreferences.getString("auto_update_at","");
                if (now > autoUpdateTime) {
                    int batteryCapacity = (int) Utilities.getBatteryCapacity(context);
                    if (batteryCapacity >= 20) {
                        Log.i(TAG, "Cleaning up alarm...");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("auto_update_at", "");
                        editor.putLong("auto_update_value", 0);
                        // Only the time value and its display string are cleared here;
                        // auto_update_id keeps its old value.
                        editor.commit();


                        Log.i(TAG,"Applying rom update now...");
                        //Apply rom script
                        new EngineInterface().applyRomUpdate(context,downloadId);
                    } else {
                        // With low battery the stored time is left as it was, so the next boot
                        // tries the install again.
                        Log.e(TAG, "Cannot apply update. Battery low");
                    }
                }
                else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(autoUpdateTime);

                    Intent installIntent = new Intent(context, AlarmReceiver.class);
                    installIntent.putExtra("downloadId", downloadId);

                    // The request code is hour*100+minute of the stored time, so 23:45 gives 2345.
                    // RomDownloadComplete uses the same code, so cancel removes that alarm before
                    // it is set again.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        alarmManager.cancel(alarmIntent);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, autoUpdateTime, alarmIntent);
                        Log.i(TAG, "Setting alarm at: " + autoUpdateAt);
                    }
                }
            }

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler == null)
                return;
            // Job id 9999 is fixed, so scheduling on every boot replaces the job rather than
            // adding another; it needs any network and repeats hourly.
            jobScheduler.schedule(new JobInfo.Builder(9999, new ComponentName(context, StartUpServiceJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    //launch every hour
                    .setPeriodic(AlarmManager.INTERVAL_HOUR)
                    .build());

        }
    }

}
