/*
 * Removes a package through the platform PackageInstaller and asks for its result as a broadcast
 * to this app.
 */
package com.zaltetor.apihelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Installs and removes packages through the platform PackageInstaller.
 */
public class ApplicationManager {
    public static final String ACTION_UNINSTALL_RESULT = "com.zaltetor.apihelper.UNINSTALL_RESULT";

    public ApplicationManager(Context context) {
    }

    /**
     * Asks the PackageInstaller to remove the package; the outcome is broadcast to this app as
     * ACTION_UNINSTALL_RESULT.
     */
    public void uninstallPackage(Context context, String packageName) {
        Intent result = new Intent(ACTION_UNINSTALL_RESULT).setPackage(context.getPackageName());
        // Using the package name's hash as the request code keeps one PendingIntent per package,
        // so two uninstalls in flight do not share one; FLAG_UPDATE_CURRENT refreshes an existing
        // one.
        PendingIntent sender = PendingIntent.getBroadcast(context, packageName.hashCode(), result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        context.getPackageManager().getPackageInstaller().uninstall(packageName, sender.getIntentSender());
    }
}
