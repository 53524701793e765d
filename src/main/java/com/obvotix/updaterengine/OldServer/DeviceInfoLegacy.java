/*
 * Collects build, telephony and memory-card identifiers into a DeviceInfoModel and turns it into
 * JSON with Gson. getDeviceInfo is the entry point: it stores the context, fills build fields,
 * calls fillSensitiveData and getOperator, and, only when App allows sensitive data, reads serial,
 * IMEI and card identifiers. The IMEI comes from a SharedPreferences cache or TelephonyManager,
 * and falls back to an id built from the memory card's cid file under /sys. getOperator also
 * writes the operator it finds into the same preferences file.
 */
package com.obvotix.updaterengine.OldServer;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.App;
import com.obvotix.updaterengine.R;
import com.obvotix.updaterengine.Utils.MD5;
import com.obvotix.updaterengine.Utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * context and deviceInfoModel are instance state set by getDeviceInfo and read by the private
 * helpers, so getOperator and fillSensitiveData work only after getDeviceInfo has assigned both.
 */
public class DeviceInfoLegacy {
    private static String TAG = "Device Info";
    Context context;

    public class CPULoad {
        long User;
        long Nice;
        long System;
        long Idle;
        long IOWait;
        long IRQ;
        long SoftIRQ;
        long Steal;
        long Guest;
        long GuestNice;
    }

    public class MemInfo {
        public class RAM {
            public long Free;
            public long Total;
            public long Cached;
            public long Buffers;
            public long Used;
            public long Available;
        }

        public class Swap {
            public long Free;
            public long Total;
            public long Cached;
            public long Waiting;
        }
    }

    public class DiskInfo {
        public class DiskSpace {
            long TotalBytes;
            long AvailableBytes;
            long BlockSize;
            long TotalBlocks;
            long AvailableBlocks;
        }
    }

    /**
     * Gson writes these package-private fields by reflection, so each field name becomes a JSON
     * key; renaming a field changes the output.
     */
    public class DeviceInfoModel {
        String version;
        String gms_version;
        String sdid;
        String sduid;
        String uid;
        String firebaseID;
        String operator;
        Point screenSize;
        String WiFiMac;
        NetworkTypeEnum connectionType;
        String device;
        String display;
        String hardware;
        String id;
        String lang;
        String manufacturer;
        String model;
        String product;
        String serial;
        String imei;
        String number;
        int cpuCount;
        MemInfo.RAM RAM;
        MemInfo.Swap Swap;
        CPULoad cpuLoad;
        DiskInfo.DiskSpace diskInternal;
        DiskInfo.DiskSpace diskExternal;
        HashMap<String, Boolean> permissions;
    }

    DeviceInfoModel deviceInfoModel;

    /**
     * Reads this app's own versionName; on NameNotFoundException it logs and returns an empty
     * string instead of throwing.
     */
    private static String getVersionName(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find package name.", e);
            return "";
        }
    }

    /**
     * An uninstalled package and a null PackageInfo both give an empty string.
     */
    private static String getPackageVersion(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find package name.", e);
        }
        return "";
    }

    /**
     * Used by getDeviceInfo to decide whether Networking is asked for a connection type at all.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh model on each call, so nothing carries over between calls.
     */
    public String getDeviceInfo(Context context) {
        this.context = context;
        deviceInfoModel = new DeviceInfoModel();
        deviceInfoModel.version = getVersionName(this.context);
        deviceInfoModel.gms_version = getPackageVersion(this.context, "com.google.android.gms");
        deviceInfoModel.device = Build.DEVICE;
        deviceInfoModel.display = Utilities.getRomVersion();
        deviceInfoModel.hardware = Build.HARDWARE;
        deviceInfoModel.id = Build.ID;
        deviceInfoModel.manufacturer = Build.MANUFACTURER;
        deviceInfoModel.model = Build.MODEL;
        deviceInfoModel.product = Build.PRODUCT;
        deviceInfoModel.imei = "000000000000000";
        // Must run after this.context is set above; it fills uid and the default imei and serial,
        // then, when allowed, sdid, sduid, serial and imei.
        fillSensitiveData();
        deviceInfoModel.operator = getOperator();
        // When allowed, serial, IMEI, sdid and sduid are read a second time here, replacing what
        // fillSensitiveData stored.
        if(App.instance().canUseSensitiveData(context)) {
            if(Build.VERSION.SDK_INT < 26)
                deviceInfoModel.serial = Build.SERIAL;
            else {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceInfoModel.serial = Build.getSerial();
                } else {
                    Log.w(TAG, "We couldn't read the IMEI due to permission issues.");
                }
            }
            deviceInfoModel.imei = getDeviceIMEI(context);


            deviceInfoModel.sdid = GetSdcardSerialNumber_clean(context);
            String sdid = GetSdcardSerialNumber_clean(context);
            // sduid is the last 7 characters of the string MD5.getHashString returns for the CID;
            // a null or empty CID leaves it unset.
            if(sdid != null && !sdid.isEmpty()) {
                String sduid = MD5.getHashString(sdid);
                deviceInfoModel.sduid = sduid.substring(sduid.length() - 7);
            }
        }
        deviceInfoModel.firebaseID = "";

        // These fields are not measured; Gson leaves null fields out of its output by default,
        // while cpuCount 0 and the empty WiFiMac are written.
        deviceInfoModel.RAM = null;
        deviceInfoModel.Swap = null;
        deviceInfoModel.cpuLoad = null;
        // Unknown stays unless a connected network exists; then Networking picks WiFi or a mobile
        // subtype.
        deviceInfoModel.connectionType = NetworkTypeEnum.Unknown;
        if (isNetworkAvailable(this.context))
            deviceInfoModel.connectionType = Networking.getNetworkType(this.context);
        deviceInfoModel.cpuCount = 0;
        deviceInfoModel.screenSize = null;
        deviceInfoModel.WiFiMac = "";
        deviceInfoModel.diskInternal = null;
        deviceInfoModel.diskExternal = null;
        //Workaround for crash of Lang
        String lang;
        // getISO3Language throws MissingResourceException when the locale has no three-letter
        // code; the two-letter language code is used instead, so lang is always assigned.
        try {
            lang = Locale.getDefault().getISO3Language();
        } catch (MissingResourceException e) {
            Log.w(TAG, "No 3 Letter Country code: " + e.getMessage(), e);
            lang = Locale.getDefault().getLanguage();
        }

        deviceInfoModel.lang = lang;

        return new Gson().toJson(deviceInfoModel);
    }

    /**
     * Tries the network operator, then the SIM operator only if the first is null or empty and the
     * SIM is ready; returns empty, never null, when unknown.
     */
    private String getOperator(){
        String operator = null;
        Log.i(TAG, "Checking Network Operator");
        TelephonyManager telemanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telemanager != null) {
            operator = telemanager.getNetworkOperator();
            Log.i(TAG, "Found: " + operator);
            if (operator == null || operator.isEmpty()) {
                if (telemanager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    operator = telemanager.getSimOperator();
                    Log.i(TAG, "Sim Operator: " + operator);
                } else {
                    Log.e(TAG, "Sim Operator: " + "unknown");
                }
            }
        }else{
            Log.i(TAG, "Unknown (TelephonyService error)");
        }
        if (operator == null) {
            operator = "";
        }

        // The operator, empty included, is stored under PhoneOperator in the engine preferences
        // file; apply() updates memory at once and writes to disk in the background.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PhoneOperator", operator);
                editor.apply();
            }
        }
        return operator;
    }

    /**
     * ANDROID_ID is read before the canUseSensitiveData gate; the card identifiers, serial and
     * IMEI wait for it.
     */
    private void fillSensitiveData() {
        deviceInfoModel.uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Set first so that, when sensitive data is not allowed, imei and serial hold this fixed
        // value rather than null.
        deviceInfoModel.imei = "000000000000000";
        deviceInfoModel.serial = "000000000000000";
        if(App.instance().canUseSensitiveData(context)) {
            deviceInfoModel.sdid = GetSdcardSerialNumber_clean(context);
            if(deviceInfoModel.sdid!= null && !deviceInfoModel.sdid.isEmpty()) {
                String sduid = MD5.getHashString(deviceInfoModel.sdid);
                deviceInfoModel.sduid = sduid.substring(sduid.length() - 7);
            }
            // Below API 26 the static Build.SERIAL field is read; from 26 on Build.getSerial() is
            // used, and only with READ_PHONE_STATE granted, otherwise serial keeps the value set
            // above.
            if(Build.VERSION.SDK_INT < 26)
                deviceInfoModel.serial = Build.SERIAL;
            else {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceInfoModel.serial = Build.getSerial();
                } else {
                    Log.w(TAG, "We couldn't read the IMEI due to permission issues.");
                }
            }

            deviceInfoModel.imei = getDeviceIMEI(context);
        }
    }

    /**
     * A non-empty phone IMEI, cached or fresh, always wins; only an empty one switches to the
     * card-derived id.
     */
    public static String getDeviceIMEI(Context context) {
        String IMEI = getIMEI(context);
        if (IMEI.isEmpty()){
            IMEI = getFormattedSdID(context);
        }
        return IMEI;
    }

    /**
     * Prefixes "s" to the last 14 characters of the CID, giving 15 characters; for a 32-character
     * CID that keeps characters 18 to 31. With no CID found the fixed default is returned.
     */
    public static String getFormattedSdID(Context context) {
        String sdcardSerial = GetSdcardSerialNumber_clean(context);
        if(sdcardSerial == null)
            return "000000000000000";
        return "s"+sdcardSerial.substring(sdcardSerial.length()-14);
    }

    /**
     * Returns the fixed default when sensitive data is not allowed; otherwise it reads the
     * PhoneIMEI cache and, only if that is empty and READ_PHONE_STATE is granted, asks
     * TelephonyManager (getImei from API 26, getDeviceId below) and caches the answer. Without
     * permission or service it returns empty.
     */
    private static String getIMEI(Context context) {
        String imei = "";
        if(!App.instance().canUseSensitiveData(context))
            return "000000000000000";

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
        if (preferences != null) {
            imei = preferences.getString("PhoneIMEI", "");
        } else {
            imei = "";
        }
        if (imei.contentEquals("")) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==  PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                   if (Build.VERSION.SDK_INT >= 26) {
                       imei =  telephonyManager.getImei();
                   } else {
                       imei =  telephonyManager.getDeviceId();
                   }
                    // A null answer is cached as an empty string, so later calls find an empty
                    // cache and query the telephony service again.
                    if (imei == null) {
                        imei = "";
                    }
                    preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Scans hosts mmc0 to mmc8 under /sys/class/mmc_host and returns the cid of the first child
     * whose name is the host name, a colon and four lowercase hex digits, such as mmc1:aaaa. A
     * failed read moves on to the next entry; null means no readable cid.
     */
    public static String GetSdcardSerialNumber_clean(final Context context)
    {
        for(int i=0;i<9;i++)
        {
            String hostPath = "/sys/class/mmc_host/" + String.format( Locale.US,"mmc%d",i) + File.separator;
            File hostDir = new File(hostPath);
            if (hostDir.exists())
            {
                File[] entries = hostDir.listFiles();
                if (entries != null)
                {
                    for(File f:entries)
                    {
                        // The host number is inserted into the pattern, so only cards of the
                        // current host match, and $ anchors the four hex digits at the end of the
                        // name.
                        if (f.getName().matches(String.format( Locale.US,"mmc%d:",i) + "([0-9]|[a-f]){4}$"))
                        {
                            File cid_file = new File(hostPath + f.getName() + File.separator + "cid");
                            try
                            {
                                if (cid_file.exists())
                                {
                                    try (FileInputStream inputStream = new FileInputStream(cid_file))
                                    {
                                        // One read into a 32-byte buffer; bytes it leaves unfilled
                                        // stay zero and still go into the returned String.
                                        int count = 32;
                                        byte[] byteRead = new byte[count];
                                        inputStream.read(byteRead);
                                        return new String(byteRead);
                                    }
                                }
                            }
                            catch(IOException e) {}
                        }
                    }
                }
            }
        }

        return null;
    }

}
