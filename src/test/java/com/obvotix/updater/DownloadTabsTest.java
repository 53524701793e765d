/*
 * Robolectric tests of the download rows on MenuActivity's first three tabs, against one saved
 * ROM, one update and one available file. Taps must start and abort DownloadManager requests
 * recorded in the engine's actions. File events from the activity's DownloadObserver must bring
 * progress, and removal from DownloadManager, to the ROM row.
 */
package com.obvotix.updater;

import static com.obvotix.updaterengine.Services.DownloadJobsTest.file;
import static com.obvotix.updaterengine.Services.DownloadJobsTest.rom;
import static com.obvotix.updaterengine.Services.DownloadJobsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvotix.updaterengine.Engine;
import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Models.local_rom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Downloads started, aborted and followed from the rows of MenuActivity's ROM, updates and available tabs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EngineInterface engine = new EngineInterface();
    private final DownloadManager dm = context.getSystemService(DownloadManager.class);
    private final local_rom rom = rom("rom.zip", "");
    private final local_file update = file(0, "update.apk", ""), available = file(0, "new.apk", "");

    @Before
    public void savedCheck() {
        context.getSharedPreferences("mls_updater", 0).edit().putInt(App.PREF_LAST_RESULT, 3).commit();
        // An installed version of 1 makes this file an update and -1 makes the other one
        // available, as the tab indexes in startAndAbortFromEachTab expect.
        update.installedApkVersion = 1;
        available.installedApkVersion = -1;
        save(context, new local_rom[]{rom}, update, available);
    }

    private ListView open(int tab) {
        // dont_check keeps the activity from running an update check, so only the saved data is
        // listed.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("dont_check", true)).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
        // finds the fragment for the tab.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)
                .getView().findViewById(R.id.listViewApplications);
    }

    private static TextView row(ListView list, int id) {
        // Always row 0, because each tab lists one entry here.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    /** Taps the row's button and confirms every dialog it opens. */
    private static void tap(ListView list) {
        row(list, R.id.updateSingleItem).performClick();
        AlertDialog dialog;
        // Dialogs may open one after another; each is confirmed and the looper idled until the
        // latest one is closed.
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startAndAbortFromEachTab() {
        String[] urls = {rom.url, update.url, available.url};
        for (int tab = 0; tab < 3; tab++) {
            ListView list = open(tab);
            tap(list);
            ActionsToDo atd = engine.getActions(context);
            // Tab 0 holds the ROM; tabs 1 and 2 map to file_info entries 0 and 1.
            long id = tab == 0 ? atd.rom_info.get(0).downloadId : atd.file_info.get(tab - 1).downloadId;
            assertEquals(urls[tab], shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
            // While the download runs, the row's button offers to abort it.
            assertEquals("Abort", row(list, R.id.updateSingleItem).getText().toString());

            tap(list);
            atd = engine.getActions(context);
            // After the abort, the engine stores status -1 and DownloadManager no longer has the
            // request.
            assertEquals(-1, tab == 0 ? atd.rom_info.get(0).status : atd.file_info.get(tab - 1).status);
            assertNull(shadowOf(dm).getRequest(id));
        }
    }

    @Test
    public void progressReachesTheRow() {
        // The size is above the int range, so the values below test progress on long numbers:
        // 3,000,000,000 of 4,000,000,000 bytes gives 75 %.
        rom.size = 4_000_000_000L; // past 2 GB, as a ROM may be
        save(context, new local_rom[]{rom});
        long id = engine.startDownload(context, rom).downloadId;
        shadowOf(shadowOf(dm).getRequest(id)).setTotalSize(4_000_000_000L);
        shadowOf(shadowOf(dm).getRequest(id)).setBytesSoFar(3_000_000_000L);
        ListView list = open(0);

        // The ListView's context is MenuActivity, whose private observer is read by reflection and
        // fed events directly instead of real file changes.
        DownloadObserver observer = ReflectionHelpers.getField(list.getContext(), "downloadObserver");
        // Writing to rom.zip has finished, so the ROM row reloads its progress.
        observer.onEvent(FileObserver.CLOSE_WRITE, "rom.zip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading 75.0%", row(list, R.id.textViewSize).getText().toString());
        assertEquals(75, engine.getDownloadProgress(context, id));
        assertEquals(75, Engine.getTotalProgress(context));

        // Removing the request from DownloadManager and then sending a DELETE event for the file
        // bring the row back to Download.
        dm.remove(id); // removed from the notification bar: the row is offered for download again
        observer.onEvent(FileObserver.DELETE, "rom.zip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", row(list, R.id.updateSingleItem).getText().toString());
    }
}
