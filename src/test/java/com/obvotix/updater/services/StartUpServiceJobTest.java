/*
 * Drives the boot path end to end under Robolectric. A BOOT_COMPLETED broadcast leaves a pending
 * job with id 9999, and bootAndRunJob builds that job's service and runs it on the calling thread.
 * The tests then read the posted notifications, the enabled state of an installed package and the
 * "mls_updater" preferences. Preferences, notifications and packages all belong to the shared test
 * application, so each test seeds its own answers, permissions and installs before booting. The
 * last test boots several times and cancels notifications between runs, so each assertion sees
 * only what the latest run posted.
 */
package com.obvotix.updater.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obvotix.updater.MyAlertDialogAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartUpServiceJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The same preference file the job writes: tests seed consent answers here and read lastResult
     * back from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mls_updater", 0);

    /** Boots the device (BootCompleteReceiver schedules the job), then runs what JobScheduler recorded. */
    public static void bootAndRunJob(Application app) throws Exception {
        // sendBroadcast only queues delivery, and idling the main looper delivers it, so the job
        // exists before it is looked up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // If boot scheduled nothing under this id, job is null and the next line throws.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(9999);
        // The service class comes from the JobInfo rather than being named here, so the test runs
        // whatever component was actually scheduled.
        JobService service = (JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // A false return from onStartJob means the work finished inside the call, so the
        // assertions that follow see all of its results.
        assertFalse(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null,
                null, 0, false, false, false, null, null, null)));
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Makes the package and its versionCode visible to the job through the package manager.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private int enabledState(String packageName) {
        return app.getPackageManager().getApplicationEnabledSetting(packageName);
    }

    @Test
    public void bootRunsTheJobWhichAsksForConsentsAndPermissionsAndChecks() throws Exception {
        install("com.obvotix.sparrowgui", 1);
        bootAndRunJob(app);

        Notification ads = shadowOf(nm).getNotification(11111);
        Intent adsIntent = shadowOf(ads.contentIntent).getSavedIntent();
        assertEquals(MyAlertDialogAds.class.getName(), adsIntent.getComponent().getClassName());
        assertEquals("ADS", adsIntent.getStringExtra("action"));
        assertNotNull(shadowOf(nm).getNotification(11112));
        assertNotNull(shadowOf(nm).getNotification(101));
        // The run left this package disabled; in the next test, with prefEnabled saved as false,
        // it stays enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState("com.obvotix.sparrowgui"));
        // The update check ran: storage permissions are denied, so the engine answered -99
        assertEquals(-99, prefs.getInt("lastResult", 0));
    }

    @Test
    public void answeredConsentsAndGrantedPermissionsAreNotAskedAgain() throws Exception {
        // Seeds both consents as already answered, with prefEnabled set to false.
        prefs.edit().putBoolean("showAdsPreference_ask_once", true).putBoolean("sensitiveData", true)
                .putBoolean("prefEnabled", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install("com.obvotix.sparrowgui", 1);
        Locale before = Locale.getDefault();
        // The Greek locale is set only around the run, and the finally block restores the previous
        // default so later tests are unaffected.
        Locale.setDefault(new Locale("el", "GR"));
        try {
            bootAndRunJob(app);
        } finally {
            Locale.setDefault(before);
        }
        // Nothing is posted and no lastResult is stored when every consent is answered and every
        // permission is granted.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState("com.obvotix.sparrowgui"));
        assertFalse(prefs.contains("lastResult"));
    }

    @Test
    public void consentsWaitForARecentSetupWizardToComplete() throws Exception {
        // With setupwizard at 10699 the ads notification is still posted, and at 10700 it is held
        // back, so the boundary lies between these two versions.
        install("com.obvotix.setupwizard", 10699);
        bootAndRunJob(app);
        assertNotNull(shadowOf(nm).getNotification(11111));

        // Cleared so the next run's assertions see only what that run posts.
        nm.cancelAll();
        install("com.obvotix.setupwizard", 10700);
        bootAndRunJob(app);
        assertNull(shadowOf(nm).getNotification(11111));
        assertNull(shadowOf(nm).getNotification(11112));
        assertNotNull(shadowOf(nm).getNotification(101));

        // Once SETUP_COMPLETED is delivered, the next boot posts both consent notifications again
        // despite setupwizard being at 10700.
        app.sendBroadcast(new Intent("com.obvotix.setupwizard.SETUP_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        nm.cancelAll();
        bootAndRunJob(app);
        assertNotNull(shadowOf(nm).getNotification(11111));
        assertNotNull(shadowOf(nm).getNotification(11112));
    }
}
