/*
 * Static helpers for the app: the battery level taken from the engine's utilities, a process-wide
 * map of package icons, enabling or disabling packages, and posting notifications built by App.
 */
package com.obvotix.updater;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;

public class Utilities {
    private static final String TAG = "Utilities";

    // Icons of packages, kept for the life of the process
    private static final HashMap<String, Drawable> iconCache = new HashMap<>();

    public static float getBatteryCapacity(Context context) {
        return com.obvotix.updaterengine.Utils.Utilities.getBatteryCapacity(context);
    }

    public static Drawable getIconFromCache(Context context, String packageName) {
        // Every read and write holds the map's lock, since HashMap has no synchronisation of its
        // own; a package that is not cached yet gives null.
        synchronized (iconCache) {
            return iconCache.get(packageName);
        }
    }

    public static void putIconToCache(Context context, String packageName, Drawable icon) {
        synchronized (iconCache) {
            iconCache.put(packageName, icon);
        }
    }

    public static void setPackageEnabled(Context context, String packageName, boolean enabled) {
        try {
            // Any exception, such as a SecurityException when the permission is missing, is only
            // logged, and the package keeps its state.
            context.getPackageManager().setApplicationEnabledSetting(packageName, enabled ?
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } catch (Exception e) {
            Log.e(TAG, "Cannot change the state of " + packageName + ": " + e.getMessage());
        }
    }

    public static void showNotification(String text, Context context, int id) {
        // Auto-cancel is on and there is no tap action.
        showNotification(text, context, id, true, null);
    }

    public static void showNotification(String text, Context context, int id, boolean autoCancel, PendingIntent intent) {
        Notification.Builder builder = App.instance().createNotification(context.getString(R.string.app_name), text, 0);
        // When App builds no notification, nothing is posted.
        if (builder == null)
            return;
        builder.setAutoCancel(autoCancel);
        if (intent != null)
            builder.setContentIntent(intent);
        App.instance().showNotification(id, builder);
    }
}
