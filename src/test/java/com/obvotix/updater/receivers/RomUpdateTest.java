/*
 * Follows a downloaded ROM through the app. downloadRom saves a ROM record whose MD5 matches its
 * content, completes the download and runs the download and action jobs; together these announce
 * the ROM with an alarm about a day ahead, notification 10000 and the ready dialog. Each test then
 * installs the ROM another way: from the dialog, from the alarm, from the ROM tab or after a boot.
 * ShadowRecoverySystem.installed records the file handed to the installer. The battery level comes
 * from a sticky broadcast, and installs are expected to be refused below 20 %. Jobs.run's result,
 * 0 or 1, shows whether an action job was waiting.
 */
package com.obvotix.updater.receivers;

import static com.obvotix.updaterengine.Services.DownloadJobsTest.rom;
import static com.obvotix.updaterengine.Services.DownloadJobsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.updater.App;
import com.obvotix.updater.MenuActivity;
import com.obvotix.updater.MyAlertDialogRomReady;
import com.obvotix.updater.R;
import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_rom;
import com.obvotix.updaterengine.Services.ActionManagerService;
import com.obvotix.updaterengine.Services.DownloadManagerService;
import com.obvotix.updaterengine.Services.Jobs;
import com.obvotix.updaterengine.Services.ShadowRecoverySystem;
import com.obvotix.updaterengine.Utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.MessageDigest;

/** A downloaded ROM: announced, then installed now, by the alarm or after a reboot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecoverySystem.class)
public class RomUpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final SharedPreferences prefs = context.getSharedPreferences("mls_updater", 0);
    /**
     * Set by downloadRom to the file the completed download produced; tests compare it with the
     * file the installer got.
     */
    private File romFile;

    private void battery(int level) {
        // A sticky broadcast, so later readers get the latest level. With a scale of 100 the level
        // is a percent directly: 19 of 100 is 19 %.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** A ROM with a good MD5 downloads and the engine's jobs run: it is announced. */
    private long downloadRom() throws Exception {
        battery(50);
        // The field is static, so it is reset here so that no file is carried over from an earlier
        // test.
        ShadowRecoverySystem.installed = null;
        byte[] content = "rom".getBytes();
        // The expected hash is computed from the same bytes the download delivers, so the check
        // passes.
        local_rom rom = rom("rom.zip", Utilities.convertHashToString(MessageDigest.getInstance("MD5").digest(content)));
        save(context, new local_rom[]{rom});
        // The download id links the saved record, the completed file and the auto_update_id
        // preference. The download job runs before the action job that announces the ROM.
        long id = new EngineInterface().startDownload(context, rom).downloadId;
        romFile = Jobs.complete(id, content);
        Jobs.run(DownloadManagerService.class);
        Jobs.run(ActionManagerService.class);
        return id;
    }

    @Test
    public void announcedRomSetsAlarmNotificationAndDialogThenInstallsNow() throws Exception {
        long id = downloadRom();
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Only a lower bound is checked: the alarm must be more than 23 hours after now.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
        assertEquals(id, prefs.getLong("auto_update_id", -1));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(10000));
        // The announcement starts MyAlertDialogRomReady; the intent is kept so the dialog can be
        // built again later.
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyAlertDialogRomReady.class.getName(), dialogIntent.getComponent().getClassName());

        Robolectric.buildActivity(MyAlertDialogRomReady.class, dialogIntent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message ends with the time stored in auto_update_at, the same time the ROM tab
        // shows.
        assertTrue(shadowOf(dialog).getMessage().toString()
                .endsWith("install by itself at " + prefs.getString("auto_update_at", "?")));
        // At 12 % the install button shows the low battery message, leaves the alarm and the
        // notification in place, and queues nothing.
        battery(12); // told, and the alarm and notification stay
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.lowBattery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNotNull(shadowOf(notifications).getNotification(10000));
        assertEquals(0, Jobs.run(ActionManagerService.class));

        // At 80 % a newly built dialog's install button removes the alarm and the notification and
        // queues one action job, which hands romFile to the installer.
        battery(80);
        Robolectric.buildActivity(MyAlertDialogRomReady.class, dialogIntent).setup();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(10000));
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertEquals(romFile, ShadowRecoverySystem.installed);
    }

    @Test
    public void alarmAppliesRomButNotBelow20Percent() throws Exception {
        long id = downloadRom();
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 19 % is just under the limit: the alarm fires but queues nothing. The explicit request
        // below does queue a job, yet nothing is installed and auto_update_id is kept for the next
        // attempt.
        battery(19);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Jobs.run(ActionManagerService.class));
        new EngineInterface().applyRomUpdate(context, id); // asked below 20 %: left at status 64
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertNull(ShadowRecoverySystem.installed);
        assertEquals(id, prefs.getLong("auto_update_id", -1));

        // At exactly 20 % the alarm installs, so the limit includes 20. auto_update_value is then
        // reset to 0.
        battery(20);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertEquals(romFile, ShadowRecoverySystem.installed);
        assertEquals(0, prefs.getLong("auto_update_value", -1));
    }

    /** The ROM tab's row, once the check found the ROM. */
    private View romRow() {
        // Committed before the activity starts; with dont_check the tab shows the saved result
        // instead of checking again.
        prefs.edit().putInt(App.PREF_LAST_RESULT, 1).commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("dont_check", true)).setup().get();
        ListView list = menu.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
                .getView().findViewById(R.id.listViewApplications);
        // getView(0, null, list) builds the first row straight from the adapter, without waiting
        // for the list's layout.
        return list.getAdapter().getView(0, null, list);
    }

    /** An install asked below 20 % leaves the ROM at status 64: the ROM tab installs it once the battery allows. */
    @Test
    public void romTabShowsTheInstallTimeAndInstallsARomLeftByALowBattery() throws Exception {
        long id = downloadRom();
        // The install request at 12 % leaves the ROM waiting, and the row still shows the
        // automatic install time.
        battery(12);
        new EngineInterface().applyRomUpdate(context, id);
        Jobs.run(ActionManagerService.class);
        View row = romRow();
        assertEquals("The update will install by itself at " + prefs.getString("auto_update_at", "?"),
                ((TextView) row.findViewById(R.id.textViewWarning)).getText().toString());

        // Taps the row's button, then confirms in the dialog it opens; this runs once at low
        // battery and once after charging.
        Runnable install = () -> {
            row.findViewById(R.id.updateSingleItem).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        };
        install.run();
        assertEquals(context.getString(R.string.lowBattery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, Jobs.run(ActionManagerService.class));
        battery(80);
        install.run();
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertEquals(romFile, ShadowRecoverySystem.installed);
    }

    /** A ROM at status 32 (to install now) shows "Install now"; its dialog installs it. */
    @Test
    public void romTabInstallsARomReadyToInstall() throws Exception {
        downloadRom();
        ActionsToDo atd = new EngineInterface().getActions(context);
        // The status is changed in the saved actions and written back, so the row reads it when it
        // is built.
        atd.rom_info.get(0).status = 32;
        Utilities.SaveResults(context, atd);
        View row = romRow();
        assertEquals("Install now", ((TextView) row.findViewById(R.id.updateSingleItem)).getText().toString());
        row.findViewById(R.id.updateSingleItem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm button carries the install text.
        assertEquals(context.getString(R.string.install), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertEquals(romFile, ShadowRecoverySystem.installed);
    }

    @Test
    public void bootRearmsAlarmBeforeItsTimeAndAppliesAfter() throws Exception {
        downloadRom();
        // auto_update_value is the alarm time in milliseconds. The alarm is cancelled so that only
        // the boot can set it again.
        long at = prefs.getLong("auto_update_value", 0);
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Before that time, a boot sets the alarm again for the same time and schedules job 9999,
        // but queues no install.
        assertEquals(at, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertNotNull(context.getSystemService(android.app.job.JobScheduler.class).getPendingJob(9999));
        assertEquals(0, Jobs.run(ActionManagerService.class));

        // A time one second in the past makes the boot install the ROM at once.
        prefs.edit().putLong("auto_update_value", System.currentTimeMillis() - 1000).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertEquals(romFile, ShadowRecoverySystem.installed);
    }
}
