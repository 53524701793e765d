/*
 * Builds a description of the device for the update engine from build constants, the locale, the
 * telephony operator and device identifiers. getDeviceInfo fills the one myDeviceInfo object held
 * by the instance and returns that same object, so repeated calls overwrite it. The IMEI, serial
 * and SD card id are read only when App reports personal-data consent; without it they keep a
 * 15-zero placeholder or stay unset. The Android ID is always read. The operator and the IMEI are
 * also cached in the engine's shared preferences.
 */
package com.obvotix.updaterengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvotix.updaterengine.Utils.MD5;
import com.obvotix.updaterengine.Utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/* Collects hardware, software and usage info of the device */
@SuppressWarnings("ALL")
@SuppressLint({"HardwareIds", "NewApi"})
public class DeviceInfo {

    @SuppressWarnings("CanBeFinal")
    Context context = null;

    private static final String TAG = "DeviceInfo";

    // Collected description of the device and its software.
    myDeviceInfo myDeviceInfo;

    // The three parts are allocated once here and reused by every getDeviceInfo call.
    public DeviceInfo(Context context) {
        this.context = context;
        myDeviceInfo = new myDeviceInfo();
        myDeviceInfo.hardwareInfo = new HardwareInfo();
        myDeviceInfo.softwareInfo = new SoftwareInfo();
        myDeviceInfo.usageInfo = new UsageInfo();
    }

    // Creates and returns a description of the phone.
    public myDeviceInfo getDeviceInfo(String extra) {
        // Each call refills the same object in place: build constants first, then versions and
        // language, then identifiers, and last the operator, whose lookup also saves it to
        // preferences.
        myDeviceInfo.hardwareInfo.device = Build.DEVICE;
        myDeviceInfo.hardwareInfo.hardware = Build.HARDWARE;
        myDeviceInfo.hardwareInfo.manufacturer = Build.MANUFACTURER;
        myDeviceInfo.hardwareInfo.model = Build.MODEL;
        myDeviceInfo.hardwareInfo.product = Build.PRODUCT;
        myDeviceInfo.hardwareInfo.build_id = Build.ID;


        myDeviceInfo.softwareInfo.rom_version = Utilities.getRomVersion();
        myDeviceInfo.softwareInfo.engine_version = Utilities.getMyVersion(context);

        myDeviceInfo.usageInfo.language = Locale.getDefault().getLanguage();

        // collect the device identifiers
        fillSensitiveData();

        Log.i(TAG, "Collected data:");
        Log.i(TAG, "IMEI:" + myDeviceInfo.hardwareInfo.imei);
        Log.i(TAG, "UID:" + myDeviceInfo.hardwareInfo.uid);
        Log.i(TAG, "SDID:" + myDeviceInfo.hardwareInfo.sdid);
        Log.i(TAG, "Serial:" + myDeviceInfo.hardwareInfo.serial);

        myDeviceInfo.hardwareInfo.operator = getOperator();

        myDeviceInfo.usageInfo.personality = "";
        return myDeviceInfo;
    }

    private String getOperator() {
        Log.i(TAG, "Checking Network Operator");

        // If the telephony service is missing, operator stays null, which the check below turns
        // into an empty string.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        if (tm != null) {

            @SuppressLint("MissingPermission")
            String networkOperator = tm.getNetworkOperator();
            Log.i(TAG, "Found: " + networkOperator);
            operator = networkOperator;
            // The SIM operator is used only when the network operator is null or empty and the
            // SIM is ready; a null result becomes "" before being stored as "PhoneOperator".
            if (networkOperator == null || networkOperator.isEmpty()) {
                int simState = tm.getSimState();
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    String simOperator = tm.getSimOperator();
                    Log.i(TAG, "Sim Operator: " + simOperator);
                    operator = simOperator;
                } else {
                    Log.e(TAG, "Sim Operator: unknown");
                }
            }
        } else {
            Log.i(TAG, "Unknown (TelephonyService error)");
        }
        if (operator == null) {
            operator = "";
        }

        // save operator for future use
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString("PhoneOperator", operator);
                editor.apply();

            }
        }
        return operator;
    }

    private void fillSensitiveData() {

        // The Android ID is read whether or not consent is given. The serial and IMEI lookups
        // below check consent themselves.
        myDeviceInfo.hardwareInfo.uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (App.instance().canUseSensitiveData(context)) {
            myDeviceInfo.hardwareInfo.sdid = GetSdcardSerialNumber_clean(context);
            // sduid stays unset when no SD card id is found or the id is empty. For a 32-character
            // hash string, the substring starts at index 25.
            if (myDeviceInfo.hardwareInfo.sdid != null && !myDeviceInfo.hardwareInfo.sdid.isEmpty()) {
                // generate sdid hash
                String tmpMd5 = MD5.getHashString(myDeviceInfo.hardwareInfo.sdid);
                // sdid unique hash is the last 7 characters of tmpMd5
                myDeviceInfo.hardwareInfo.sduid = tmpMd5.substring(tmpMd5.length() - 7);
            }
        }

        myDeviceInfo.hardwareInfo.serial = getSerialNumber(context);

        myDeviceInfo.hardwareInfo.imei = getIMEI(context);

    }

    public static String getSerialNumber(Context context) {
        // Fifteen zeros are returned when consent is missing, and on Android O or later also when
        // READ_PHONE_STATE is denied. Before O, Build.SERIAL is used with no permission check.
        String serialNumber = "000000000000000";

        if (App.instance().canUseSensitiveData(context)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                serialNumber = Build.SERIAL;

            } else {
                if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    serialNumber = Build.getSerial();

                } else {

                    Log.w(TAG, "We couldn't read the SerialNumber due to permission issues.");

                }
            }
        }

        return serialNumber;
    }

    public static String getFormattedSdID(Context context) {

        // SDID format: "s" followed by the last 14 characters of the SD card id

        String mSdcardID = GetSdcardSerialNumber_clean(context);
        // A null id, meaning no card was found, yields the 15-zero placeholder instead of an
        // s-prefixed value.
        if (mSdcardID == null) {
            return "000000000000000";
        }

        // For a 32-character id, substring(18) keeps the last 14 characters, so the result is 15
        // characters long, the same length as the placeholder.
        String mSubString = mSdcardID.substring(mSdcardID.length() - 14);

        return "s" + mSubString;

    }

    public static String getIMEI(Context context) {
        // Without consent, the 15-zero placeholder is returned and preferences are not touched.
        // With consent but without the permission or the telephony service, the empty saved value
        // is returned instead.
        String imei = "000000000000000";

        if (!App.instance().canUseSensitiveData(context)) {
            return imei;
        }

        // check if we have saved value
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
        String savedImei = "";
        if (sharedPreferences != null) {
            savedImei = sharedPreferences.getString("PhoneIMEI", "");
        }
        // we may have read the imei before
        imei = savedImei;
        // A non-empty cached value is returned without asking the telephony service. An empty one
        // means the IMEI is read again.
        if (savedImei.contentEquals("")) {
            // check for read phone state
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {
                    // getImei is used from Android O on; earlier versions fall back to
                    // getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = tm.getImei();
                    } else {
                        imei = tm.getDeviceId();
                    }
                    // Null becomes "" before saving, so a failed read is cached as empty and
                    // retried on the next call.
                    if (imei == null) {
                        imei = "";
                    }

                    SharedPreferences sPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
                    if (sPreferences != null) {
                        SharedPreferences.Editor editor = sPreferences.edit();
                        if (editor != null) {
                            editor.putString("PhoneIMEI", imei);
                            editor.apply();
                        }
                    }
                }
            }
        }


        return imei;
    }

    // Reads the CID of the first matching MMC card found under /sys/class/mmc_host.
    public static String GetSdcardSerialNumber_clean(Context context) {
        // Scans hosts mmc0 through mmc8 in order and returns on the first readable cid, so later
        // cards are never read. A null result means no cid was found.
        String serialNumber = null;

        for (int i = 0; i < 9; i++) {
            String cidLocation = "/sys/class/mmc_host/" + String.format(Locale.US, "mmc%d", i) + File.separator;
            File location = new File(cidLocation);
            if (location.exists()) {
                File[] files = location.listFiles();
                if (files != null) {
                    for (File mFile : files) {
                        // Matches entries like "mmc1:0001": the host name, a colon and exactly
                        // four lowercase hex digits. Uppercase hex digits and other names are
                        // skipped.
                        if (mFile.getName().matches(String.format(Locale.US, "mmc%d:", i) + "([0-9]|[a-f]){4}$")) {
                            String sdCardDirLocation = cidLocation + mFile.getName() + File.separator;
                            File cidFile = new File(sdCardDirLocation + "cid");
                            // An IOException from opening or reading this cid file is ignored, and
                            // the scan moves on to the next entry.
                            try {
                                if (cidFile.exists()) {
                                    try (FileInputStream mFileInputStream = new FileInputStream(cidFile)) {
                                        // Up to 32 bytes are read, and the whole buffer becomes
                                        // the string. Bytes that read() does not fill remain zero
                                        // and appear as zero characters at the end.
                                        byte[] ret = new byte[32];
                                        mFileInputStream.read(ret);
                                        serialNumber = new String(ret);
                                        return serialNumber;
                                    }
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        }

        return serialNumber;
    }


    // A holder for the three parts that getDeviceInfo fills. As a non-static inner class, it needs
    // an enclosing DeviceInfo instance.
    public class myDeviceInfo {
        HardwareInfo hardwareInfo;
        SoftwareInfo softwareInfo;
        UsageInfo usageInfo;
    }

    public class HardwareInfo {
        String device;
        String hardware;
        String manufacturer;
        String model;
        String product;

        String build_id;

        String operator; // network or sim operator
        String sdid; //SDid as extracted from system
        String sduid; //SDuid as created from sdid md5
        String serial; //Device serial if any
        String imei; //Device IMEI
        String uid; //Unique id as defined by Settings.Secure.Android_ID
    }

    public class SoftwareInfo {
        String rom_version; // device rom version
        int engine_version; //Updaterengine library version
    }

    public class UsageInfo {
        String language; //user's language if needed
        String personality;
    }
}
