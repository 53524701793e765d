/*
 * Checks that the engine reports fifteen zeros as the IMEI until a GDPR_VALUES broadcast with
 * personal_data_imei true arrives. After that, both EngineInterface.getDeviceIMEI and DeviceInfo
 * return the real IMEI, and the secure Android ID is reported as the uid.
 */
package com.obvotix.updaterengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theImeiIsCollectedOnlyWithConsent() {
        // Permission and IMEI are in place from the start, so the zeros come from missing consent
        // alone.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        EngineInterface engine = new EngineInterface();

        assertEquals("000000000000000", engine.getDeviceIMEI(app));
        assertEquals("000000000000000", new DeviceInfo(app).getDeviceInfo(null).hardwareInfo.imei);

        // The consent arrives from the setup wizard's GDPR values
        app.sendBroadcast(new Intent("GDPR_VALUES").putExtra("personal_data_imei", true));
        // Delivers the broadcast so its receiver records the consent before the reads that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("356938035643809", engine.getDeviceIMEI(app));
        DeviceInfo.HardwareInfo hardware = new DeviceInfo(app).getDeviceInfo(null).hardwareInfo;
        assertEquals("356938035643809", hardware.imei);
        assertEquals("a1b2c3", hardware.uid);
        assertEquals("a1b2c3", engine.getDeviceUID(app));
    }
}
