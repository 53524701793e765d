/*
 * Drives CheckStatus against Robolectric's shadowed package manager, activity manager, audio
 * manager, global settings and connectivity manager. Each one is put into a known state before the
 * check that reads it. The TCP check instead uses a real loopback socket, so it makes actual
 * connection attempts.
 */
package me.caldetor.android.utilities.generalUtilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.*;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CheckStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checksPackagesAndServices() throws Exception {
        assertTrue(CheckStatus.isPackageInstalled(app, app.getPackageName()));
        assertFalse(CheckStatus.isPackageInstalled(app, "org.example.missing"));
        // Expects the version name declared by the test application's own package.
        assertEquals("5.01", CheckStatus.getPackageVersionName(app, app.getPackageName()));
        // Unlike isPackageInstalled, which answers false, the version lookup lets
        // NameNotFoundException through for an unknown package.
        assertThrows(PackageManager.NameNotFoundException.class, () -> CheckStatus.getPackageVersionName(app, "org.example.missing"));
        assertTrue(CheckStatus.isApplicationEnabled(app, app.getPackageName()));

        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // The running service is given this test class's name. That registered class must match,
        // while any other class, here CheckStatus, must not.
        service.service = new ComponentName(app, CheckStatusTest.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(service));
        assertTrue(CheckStatus.isMyServiceRunning(app, CheckStatusTest.class));
        assertFalse(CheckStatus.isMyServiceRunning(app, CheckStatus.class));
    }

    @Test
    public void checksRingerDoNotDisturbNetworkAndTcp() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(CheckStatus.isPhoneInSilentMode(app));
        // Vibrate already counts as silent; only the normal ringer mode gives false.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(CheckStatus.isPhoneInSilentMode(app));

        // zen_mode 0 must read as outside Do Not Disturb, and 1 as inside it.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        assertFalse(CheckStatus.isPhoneInDnDMode(app));
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        assertTrue(CheckStatus.isPhoneInDnDMode(app));

        // Robolectric's connectivity shadow reports an active network by default; clearing it must
        // turn the check false.
        assertTrue(CheckStatus.isNetworkAvailable(app));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(CheckStatus.isNetworkAvailable(app));

        // Port 0 lets the system pick a free port; the server has a backlog of 1 and is bound to
        // loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        assertTrue(CheckStatus.isReachableByTcp("127.0.0.1", server.getLocalPort(), 1000));
        // After close, nothing listens on that port, so the connection is refused and the check
        // must return false.
        server.close();
        assertFalse(CheckStatus.isReachableByTcp("127.0.0.1", server.getLocalPort(), 1000));
    }
}
