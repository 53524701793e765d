/*
 * Saves six server notifications with Utilities.SaveResults, asks App to check them, then inspects
 * NotificationManager and the saved list. Type 0 is posted as a plain message, type 2 opens its
 * text as a URL, and type 3 opens either a package$class activity or a package's launcher
 * activity. A type 1 note and a note with status 1 are expected not to be posted. The saved
 * statuses are checked afterwards, and a second check after cancelAll must post nothing.
 */
package com.obvotix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_notification;
import com.obvotix.updaterengine.Utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private static local_notification note(int id, int type, String title, String text, int status) {
        local_notification n = new local_notification();
        n.id = id;
        n.type = type;
        n.title = title;
        n.text = text;
        n.status = status;
        return n;
    }

    private Intent tapIntent(int id) {
        // Unwraps the notification's content PendingIntent to the Intent it was built from, so a
        // test can see where a tap leads.
        return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void eachNewServerNotificationIsShownOnce() {
        ComponentName main = new ComponentName("com.example.shop", "com.example.shop.Main");
        // The activity is registered with a MAIN/LAUNCHER filter so the package can resolve to a
        // launch activity; note 4 names only the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ActionsToDo atd = new ActionsToDo();
        atd.notification_info = new ArrayList<>();
        atd.notification_info.add(note(1, 0, "Hello", "A message", -1));
        atd.notification_info.add(note(2, 2, "Our site", "https://example.org/news", -1));
        // The expected component puts the package in front of the class part that follows $,
        // joined with a dot.
        atd.notification_info.add(note(3, 3, "Open settings", "com.example.tools$Settings", -1));
        atd.notification_info.add(note(4, 3, "Open shop", "com.example.shop", -1));
        atd.notification_info.add(note(5, 1, "Voice", "voice.ogg", -1));
        atd.notification_info.add(note(6, 0, "Old", "Already read", 1));
        Utilities.SaveResults(app, atd);

        App.instance().checkNotifications(app);

        Notification message = shadowOf(nm).getNotification(1);
        assertEquals("Hello", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A message", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://example.org/news", tapIntent(2).getDataString());
        assertEquals(Intent.ACTION_VIEW, tapIntent(2).getAction());
        assertEquals(new ComponentName("com.example.tools", "com.example.tools.Settings"), tapIntent(3).getComponent());
        assertEquals(main, tapIntent(4).getComponent());
        assertNull(shadowOf(nm).getNotification(5));
        assertNull(shadowOf(nm).getNotification(6));
        // Only ids 1 to 4 are posted.
        assertEquals(4, shadowOf(nm).size());
        int[] expected = {1, 0, 0, 0, 0, 1};
        // Read back in the order saved, so index i holds note i+1. Only the plain message and the
        // already-read note end with status 1.
        ArrayList<local_notification> saved = new EngineInterface().getNotifications(app);
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], saved.get(i).status);

        // Clearing what is shown must not lead to a repost, so whether a note was handled does not
        // depend on what NotificationManager still shows.
        nm.cancelAll();
        App.instance().checkNotifications(app);
        assertEquals(0, shadowOf(nm).size());
    }
}
