/*
 * Creates three notification channels of high, default and low importance when built on Android O
 * or later. It then makes notification builders for one of them, with title, text, icon and
 * matching priority, and posts or cancels notifications by id through the system
 * NotificationManager.
 */
package com.obvotix.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Builds the app's notifications at three priorities (one channel each from Android O on) and
 * posts or removes them.
 */
public class NotificationHelper extends ContextWrapper {
    /**
     * Channel ids; all three channels show the app name as their name.
     */
    private static final String CHANNEL_HIGH = "updater_high";
    private static final String CHANNEL_DEFAULT = "updater_default";
    private static final String CHANNEL_LOW = "updater_low";

    /**
     * Fetched once in the constructor and used for the channels, for posting and for cancelling.
     */
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        super(context);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every construction; creating a channel that already exists does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_HIGH, name, NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_DEFAULT, name, NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_LOW, name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public Notification.Builder getNotificationHigh(String title, String message) {
        return getNotification(CHANNEL_HIGH, Notification.PRIORITY_HIGH, title, message);
    }

    public Notification.Builder getNotificationDefault(String title, String message) {
        return getNotification(CHANNEL_DEFAULT, Notification.PRIORITY_DEFAULT, title, message);
    }

    public Notification.Builder getNotificationLow(String title, String message) {
        return getNotification(CHANNEL_LOW, Notification.PRIORITY_LOW, title, message);
    }

    private Notification.Builder getNotification(String channel, int priority, String title, String message) {
        // Before O there are no channels, and the builder's priority decides how the notification
        // is shown; from O on, the channel's importance does.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, channel) : new Notification.Builder(this);
        return builder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(priority);
    }

    public void notify(int id, Notification.Builder builder) {
        // Posting with an id already in use replaces that notification.
        manager.notify(id, builder.build());
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
