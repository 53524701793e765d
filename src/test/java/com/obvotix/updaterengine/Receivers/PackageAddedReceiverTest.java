/*
 * Hands PackageAddedReceiver package-added intents while two file records are saved, and follows
 * what it does with each. A package with no record changes nothing. The autorun record's package
 * is launched through its launcher activity, its download is removed, its record is dropped and
 * one completion notification is posted. The silent record is dropped without another
 * notification. Records are read straight from the saved JSON with Gson, and notification counts
 * accumulate across the steps because the manager is shared.
 */
package com.obvotix.updaterengine.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackageAddedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Only package name, autorun, silent and download id are set; every other field keeps its
     * default.
     */
    private static local_file file(String packageName, boolean autorun, boolean silent, long downloadId) {
        local_file f = new local_file();
        f.package_name = packageName;
        f.autorun = autorun;
        f.silent = silent;
        f.downloadId = downloadId;
        return f;
    }

    /** Robolectric registers manifest receivers without their data scheme, so the intent is handed over directly. */
    private void added(String packageName) {
        new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Runs whatever the receiver queued on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String savedPackages() {
        StringBuilder names = new StringBuilder();
        // Parses the saved JSON directly, so names come out in saved order.
        for (local_file f : new com.google.gson.Gson().fromJson(Utilities.LoadResults(app), ActionsToDo.class).file_info)
            names.append(f.package_name).append(' ');
        return names.toString().trim();
    }

    @Test
    public void anInstalledUpdateIsLaunchedCleanedUpAndAnnounced() {
        // Registers a launcher activity for the game so the receiver has a component to start.
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // A real DownloadManager entry, whose removal is checked after the game is added.
        long downloadId = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/game.apk")));
        ActionsToDo atd = new ActionsToDo();
        atd.file_info = new ArrayList<>(Arrays.asList(file("com.example.game", true, false, downloadId),
                file("com.example.quiet", false, true, -1)));
        Utilities.SaveResults(app, atd);

        // A package with no record leaves the records, notifications and started activities
        // unchanged.
        added("com.example.unknown");
        assertEquals("com.example.game com.example.quiet", savedPackages());
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        added("com.example.game");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue(started.getBooleanExtra("autorun", false));
        // The query finds no row, so the game's download has been removed.
        assertFalse(dm.query(new DownloadManager.Query().setFilterById(downloadId)).moveToFirst());
        assertEquals("com.example.quiet", savedPackages());
        // PackageAddedOrReplaced got PACKAGE_UPDATED and posted "<app> operation completed"
        assertEquals(1, shadowOf(nm).size());
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("com.example.game operation completed", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(main, shadowOf(done.contentIntent).getSavedIntent().getComponent());

        // The quiet record is removed as well, but the notification count stays at one.
        added("com.example.quiet");
        assertEquals("", savedPackages());
        assertEquals(1, shadowOf(nm).size());
    }
}
