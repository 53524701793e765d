/*
 * Robolectric tests of the consent and permission notifications posted by the start-up job. Each
 * is opened as a tap would open it and then answered; it must leave a stored answer and no
 * notification. A second boot shows which notifications come back.
 */
package com.obvotix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obvotix.updater.services.StartUpServiceJobTest;

import me.caldetor.android.utilities.customLayouts.ActivityPermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The app's preference file, where the dialogs store their answers.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mls_updater", 0);

    /** Opens the activity the notification carries, as a tap on it would. */
    private <T extends Activity> T open(int notificationId, Class<T> expected) {
        // The notification's PendingIntent still holds the intent it was made with; its target
        // must be the expected activity before that activity is built from it.
        Intent intent = shadowOf(shadowOf(nm).getNotification(notificationId).contentIntent).getSavedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private void answer(Activity dialogActivity, int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posted, after which the dialog activity must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void consentAnswersAreStoredAndNotAskedAgain() throws Exception {
        StartUpServiceJobTest.bootAndRunJob(app);

        // Yes on the ads dialog stores true and marks the question as asked.
        answer(open(11111, MyAlertDialogAds.class), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("showAdsPreference", false));
        assertTrue(prefs.getBoolean("showAdsPreference_ask_once", false));
        assertNull(shadowOf(nm).getNotification(11111));

        // No on the data dialog stores false, so the default true passed to getBoolean would show
        // if nothing had been written.
        answer(open(11112, MyAlertDialogGdpr.class), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("sensitiveData", true));
        assertTrue(prefs.getBoolean("sensitiveData_ask_once", false));
        assertNull(shadowOf(nm).getNotification(11112));

        // With both questions marked as asked, a second boot posts neither notification again.
        StartUpServiceJobTest.bootAndRunJob(app);
        assertNull(shadowOf(nm).getNotification(11111));
        assertNull(shadowOf(nm).getNotification(11112));
    }

    @Test
    public void deniedPermissionsAreAskedForAndReportedAgain() throws Exception {
        StartUpServiceJobTest.bootAndRunJob(app);
        Activity dialog = open(101, MyAlertDialogPermissions.class);
        // MyAlertDialogPermissions starts the permission request activity, which is built here
        // from the intent it sent.
        Intent request = shadowOf(dialog).getNextStartedActivity();
        ActivityPermissionRequest requester =
                Robolectric.buildActivity(ActivityPermissionRequest.class, request).setup().get();
        String[] asked = shadowOf(requester).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);

        // All three permissions are denied; the dialog's callback still removes notification 101.
        requester.onRequestPermissionsResult(61885, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(nm).getNotification(101));

        StartUpServiceJobTest.bootAndRunJob(app);
        // Since the permissions are still missing, the next boot posts 101 again.
        assertNotNull(shadowOf(nm).getNotification(101));
    }
}
