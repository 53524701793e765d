/*
 * Stateless checks for device, package, connectivity and system-mode status, each returning a
 * boolean or string taken from a system service, the package manager, a global setting or a TCP
 * probe. The methods are independent and share no state. Several need a permission or API level
 * marked by their annotations, and some pass PackageManager or Settings exceptions on to the
 * caller instead of returning false.
 */
package me.caldetor.android.utilities.generalUtilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

@SuppressWarnings("unused")
public class CheckStatus {
    public static boolean isMyServiceRunning(Context mContext, Class<?> serviceClass) {
        android.app.ActivityManager manager = (android.app.ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name; Integer.MAX_VALUE asks for every entry. On newer
        // Android versions this list only contains the caller's own services.
        for (android.app.ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context mContext, String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            try {
                // A missing package shows up as NameNotFoundException, which is mapped to false;
                // flag 0 requests no extra package details.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public static String getPackageVersionName(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            // Unlike isPackageInstalled, a missing package throws NameNotFoundException to the
            // caller; null comes back only when there is no package manager or no package info.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        }
        return null;
    }

    public static boolean isApplicationEnabled(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                // Reflects whether the app is enabled in the package manager, which is separate
                // from being installed.
                return packageInfo.applicationInfo.enabled;
            }
        }
        return false;
    }

    public static boolean isVibrationAvailable(Context context) {
        android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    public static boolean isPhoneInSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal counts, so both silent and vibrate return true.
        return audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPowerSaveMode(Context context) {
        android.os.PowerManager powerManager = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    // "zen_mode" is 0 when Do Not Disturb is off
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isPhoneInDnDMode(Context context) throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException when the device has no such global setting.
        return Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0;
    }

    public static boolean isReachableByTcp(String remoteAddr, int port, int timeout) {
        try {
            Socket socket = new Socket();
            // A connection completed within timeout milliseconds means reachable, and a timeout of
            // 0 waits without limit. Unknown hosts, refusals and timeouts all surface as
            // IOException and return false.
            socket.connect(new InetSocketAddress(remoteAddr, port), timeout);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isGPSAvailable(Context mContext) {
        // Reports GPS hardware presence only; isGPSEnabled checks whether the provider is switched
        // on.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.M)
    @RequiresPermission(Manifest.permission.USE_FINGERPRINT)
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManager mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return mFingerprintManager.isHardwareDetected();
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public static boolean isGPSEnabled(Context mContext) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isBluetoothAvailable() {
        // A null default adapter means the device has no Bluetooth hardware.
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter() != null;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public static boolean isBluetoothEnabled() {
        android.bluetooth.BluetoothAdapter bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires an active network in the connected state, not one that is merely connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
