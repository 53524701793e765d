/*
 * Handles the broadcast that a ROM download has finished by scheduling its install and telling the
 * user. It requires both the ROM_DOWNLOAD_COMPLETE action extra and a download id. It then picks
 * the install time, arms an exact wakeup alarm aimed at AlarmReceiver that carries the id, and
 * records the time, its display string and the id for BootCompleteReceiver to restore. Finally it
 * posts an ongoing notification that opens MenuActivity and launches MyAlertDialogRomReady
 * directly.
 */
package com.obvotix.updater.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.obvotix.updater.App;
import com.obvotix.updater.MenuActivity;
import com.obvotix.updater.MyAlertDialogRomReady;
import com.obvotix.updater.R;

import java.util.Calendar;
import java.util.Locale;

public class RomDownloadComplete extends BroadcastReceiver {
    private static final String DOWNLOAD_COMPLETE= "com.obvotix.updater.ROM_DOWNLOAD_COMPLETE";
    private static final String TAG = "RomDownloadComplete";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equalsIgnoreCase(DOWNLOAD_COMPLETE)) {
            Log.d(TAG, "Rom download complete");
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.e(TAG, "Receiver does not contains data");
                return;
            }
            // The intent action and the action extra are checked separately, and both must match
            // (ignoring case) before anything is scheduled.
            String action = extras.getString("action", "");

            long downloadID = extras.getLong("downloadID", -1);

            if (action.equalsIgnoreCase("ROM_DOWNLOAD_COMPLETE")) {
                Log.d(TAG, "Action accepted");
                if (downloadID != -1) {
                    Calendar cal = Calendar.getInstance();
                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
                    long previousSaved = sharedPreferences.getLong("auto_update_value", 0);
                    // An install time that is already stored is reused, so a later download keeps
                    // the same slot; otherwise the time is set one day from now.
                    if (previousSaved != 0)
                        cal.setTimeInMillis(previousSaved);
                    else {
                        cal.setTimeInMillis(System.currentTimeMillis());
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    // Calendar months start at 0, hence the +1; a time of 9:07 prints as 09:07
                    // after the day, the month and the four-digit year.
                    String strDate = String.format(Locale.US, "%02d-%02d-%04d %02d:%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

                    Intent installIntent = new Intent(context, AlarmReceiver.class);
                    installIntent.putExtra("downloadId", downloadID);

                    // The request code is hour*100+minute, so 9:07 gives 907; BootCompleteReceiver
                    // derives the same code from the stored time, which lets each cancel find this
                    // alarm.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        alarmManager.cancel(alarmIntent);

                        // Chooses the alarm call by API level: set below Lollipop, setExact on
                        // Lollipop and Lollipop MR1, and setExactAndAllowWhileIdle from
                        // Marshmallow on, which can fire while the device is idle.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
                            else {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
                            }
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
                        }

                        Log.i(TAG, "Setting alarm at: " + strDate);

                        // The schedule is saved only when an alarm was set, so with no
                        // AlarmManager the boot receiver has nothing to restore.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("auto_update_at", strDate);
                        editor.putLong("auto_update_value", cal.getTimeInMillis());
                        editor.putLong("auto_update_id", downloadID);
                        editor.commit();
                    }

                    Intent alarmDialogIntent = new Intent(context.getApplicationContext(), MenuActivity.class);

                    Notification.Builder pushNotification = App.instance().createNotification(context.getString(R.string.app_name), context.getString(R.string.rom_update_ready), 1);
                    pushNotification.setPriority(Notification.PRIORITY_MAX);
                    pushNotification.setOngoing(true);

                    pushNotification.setContentIntent(PendingIntent.getActivity(context,0,alarmDialogIntent,PendingIntent.FLAG_CANCEL_CURRENT));

                    App.instance().showNotification(10000, pushNotification);

                    alarmDialogIntent = new Intent(context, MyAlertDialogRomReady.class);
                    // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK;
                    // CLEAR_TASK also empties the task the dialog starts in.
                    alarmDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(alarmDialogIntent);
                }
                else
                    Log.e(TAG,"Missing Download ID, cannot apply");
            }
            else
                Log.e(TAG,"Missing Action data, cannot apply");
        }
    }
}
