/*
 * Shows a non-cancelable dialog saying the downloaded ROM update is ready and when it installs by
 * itself. Install now, with enough battery, cancels the pending install alarm, clears the
 * auto_update_* preferences, removes the ROM notification and hands the download id to
 * EngineInterface to apply. Later only closes the screen.
 */
package com.obvotix.updater;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.obvotix.updater.receivers.AlarmReceiver;
import com.obvotix.updaterengine.EngineInterface;

import java.util.Calendar;

/**
 * Started by RomDownloadComplete: says that the ROM update is ready and when it installs by
 * itself, and offers to install it now. Later leaves the alarm in place.
 */
public class MyAlertDialogRomReady extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_my_alert_dialog);

        // The preference file that RomDownloadComplete fills with the install time text, the alarm
        // time in milliseconds and the download id.
        final SharedPreferences sharedPref = getSharedPreferences(getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setCancelable(false);
        // When no time is stored, the message ends with an empty time.
        builder.setMessage(getString(R.string.rom_update_ready) + "\n"
                + getString(R.string.auto_install_at, sharedPref.getString("auto_update_at", "")));
        builder.setPositiveButton(R.string.install_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // As on the ROM tab: below 20 % the user is told, and the alarm stays.
                if ((int) Utilities.getBatteryCapacity(MyAlertDialogRomReady.this) < 20) {
                    AlertDialog.Builder lowBattery = new AlertDialog.Builder(MyAlertDialogRomReady.this, R.style.MyAlertDialogStyle);
                    lowBattery.setTitle(getResources().getString(R.string.app_name));
                    lowBattery.setMessage(getResources().getString(R.string.lowBattery));
                    lowBattery.setCancelable(false);
                    lowBattery.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    lowBattery.create().show();
                    // Returning here changes nothing, so the alarm, the preferences and the
                    // notification stay and the automatic install still runs later; OK on the
                    // battery dialog closes the screen.
                    return;
                }
                // Read before the preferences are cleared, because applyRomUpdate below needs this
                // id.
                long downloadId = sharedPref.getLong("auto_update_id", 0);
                cancelAlarm(sharedPref.getLong("auto_update_value", 0), downloadId);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("auto_update_at", "");
                editor.putLong("auto_update_value", 0);
                editor.putLong("auto_update_id", 0);
                // commit writes synchronously, so the cleared values are stored before the update
                // is applied.
                editor.commit();

                // 10000 is the ROM notification that the update check posts.
                App.instance().cancelNotification(10000);
                new EngineInterface().applyRomUpdate(MyAlertDialogRomReady.this, downloadId);
                finish();
            }
        });
        builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Cancels the install alarm that RomDownloadComplete set for that time and download.
     */
    private void cancelAlarm(long time, long downloadId) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Intent installIntent = new Intent(this, AlarmReceiver.class);
        installIntent.putExtra("downloadId", downloadId);
        // The request code must equal the one used when the alarm was set, since PendingIntent
        // matching ignores extras. It is the alarm's local hour times 100 plus its minute, so
        // 21:05 gives 2105; a different time of day would match nothing and leave the alarm set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service, nothing is cancelled.
        if (alarmManager != null)
            alarmManager.cancel(alarmIntent);
    }
}
