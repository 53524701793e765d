/*
 * Sends setup wizard and GDPR broadcasts to the app's receivers, then checks the notifications
 * posted and the values stored in the mls_updater preferences. The start broadcast posts and
 * stores nothing. Completion posts notification 11111 and, unless consent is already stored,
 * 11112.
 */
package com.obvotix.updater.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Mode 0 is MODE_PRIVATE; this is the preference file whose keys the tests read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mls_updater", 0);

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // The receivers run only when the main looper is idled, so every assert comes after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupWizardCompletionAsksForTheConsents() {
        send(new Intent("com.obvotix.setupwizard.SETUP_STARTED"));
        assertNull(shadowOf(nm).getNotification(11111));
        assertFalse(prefs.contains("onSetupWizardComplete"));

        send(new Intent("com.obvotix.setupwizard.SETUP_COMPLETED"));
        assertNotNull(shadowOf(nm).getNotification(11111));
        assertNotNull(shadowOf(nm).getNotification(11112));
        assertTrue(prefs.getBoolean("onSetupWizardComplete", false));
    }

    @Test
    public void gdprValuesAreStoredAndAGivenConsentIsNotAskedAgain() {
        // personal_data_imei true is stored as sensitiveData true and personal_data_promo false as
        // showAdsPreference false. The getBoolean defaults are the opposite values, so a missing
        // key fails the test.
        send(new Intent("GDPR_VALUES").putExtra("personal_data_imei", true).putExtra("personal_data_promo", false));
        assertTrue(prefs.getBoolean("sensitiveData", false));
        assertFalse(prefs.getBoolean("showAdsPreference", true));

        send(new Intent("com.obvotix.setupwizard.SETUP_COMPLETED"));
        assertNotNull(shadowOf(nm).getNotification(11111));
        // With consent already given, only 11111 is posted.
        assertNull(shadowOf(nm).getNotification(11112));
    }
}
