/*
 * Handles a custom PACKAGE_UPDATED broadcast by replacing notification 100 with a completion
 * notice for the package named in the extras. It looks up the package's label and falls back to
 * the raw package name when the lookup fails. The notice text is that name followed by a fixed
 * completion string. If the package has a launch intent, tapping the notice opens it.
 */
package com.obvotix.updater.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.obvotix.updater.App;
import com.obvotix.updater.R;
import com.obvotix.updater.Utilities;

public class PackageAddedOrReplaced extends BroadcastReceiver {
    private static final String PACKAGE_UPDATED = "com.obvotix.updater.PACKAGE_UPDATED";
    private static final String TAG = "PackageAddedOrReplaced";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equalsIgnoreCase(PACKAGE_UPDATED)) {
            Log.d(TAG, "PACKAGE_UPDATED");
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.e(TAG, "Receiver does not contains data");
                return;
            }

            App.instance().cancelNotification(100);
            String packageName = extras.getString("packageName", "");
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                Log.d(TAG, "Intent" + applicationInfo);

            } catch (PackageManager.NameNotFoundException e){}
            // A NameNotFoundException leaves applicationInfo null, so the label falls back to
            // packageName; a missing extra yields an empty name.
            final String applicationName = String.valueOf(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : packageName);
            Log.d(TAG, "Intent: " + applicationName);
            String notificationText = applicationName + " " + context.getResources().getString(R.string.operation_completed);

            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

            if (launchIntent != null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
                // The int-cast uptime serves as the notification id, so each notice gets its own
                // id and repeated updates stack instead of replacing one another.
                Utilities.showNotification(notificationText, context, (int) SystemClock.uptimeMillis(), true, pendingIntent);
            }
            else {
                Utilities.showNotification(notificationText, context, (int) SystemClock.uptimeMillis());
            }
        }
    }
}
