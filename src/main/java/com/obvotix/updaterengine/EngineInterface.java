/*
 * Acts as the facade through which the app reaches the update engine. It exposes device
 * identifiers from DeviceInfo, reads saved engine results, and forwards download, apply and
 * update-check requests. Each method that needs an Engine builds a new one, and all of them except
 * checkForUpdates use the last engine URL stored by Utilities. checkForUpdates takes its URL from
 * the caller and hands the old-server choice to Utilities before running.
 */
package com.obvotix.updaterengine;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Models.local_notification;
import com.obvotix.updaterengine.Models.local_rom;
import com.obvotix.updaterengine.Utils.Utilities;

import java.util.ArrayList;

public class EngineInterface {

    private static final String TAG = "EngineInterface";

    public String getDeviceSDID(Context context) {
        // Returns the raw SD card id, or null when no card id is found, rather than the s-prefixed
        // form from getFormattedSdID.
        return DeviceInfo.GetSdcardSerialNumber_clean(context);
    }

    public String getDeviceIMEI(Context context) {
        return DeviceInfo.getIMEI(context);
    }

    public String getDeviceUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public int updateNotificationStatus(Context context, int nId, int nStatus) {
        return Engine.updateNotificationStatus(context, nId, nStatus);
    }

    public ArrayList<local_notification> getNotifications(Context context) {
        ActionsToDo mActionsToDo = Engine.getSavedResults(context);
        if (mActionsToDo != null) {
            // Returns null, never an empty list, when there are no saved results or when they hold
            // no notifications.
            if (mActionsToDo.notification_info.size() > 0) {
                return mActionsToDo.notification_info;
            }
        }

        return null;
    }

    public ActionsToDo getActions(Context context) {
        return Engine.getSavedResults(context);
    }

    public void applyUpdate(Context context, long downloadId) {
        String mJsonResultsUrl = Utilities.getLastEngineUrl(context);
        Engine mEngine = new Engine(context, mJsonResultsUrl);
        mEngine.applyUpdates(downloadId);
    }

    public void applyRomUpdate(Context context, long downloadId) {
        applyRomUpdate(context, downloadId, false);
    }

    public void applyRomUpdate(Context context, long downloadId, boolean mobileCommand) {
        String mJsonResultsUrl = Utilities.getLastEngineUrl(context);
        Engine mEngine = new Engine(context, mJsonResultsUrl);

        mEngine.applyRomUpdate(downloadId, mobileCommand);
    }


    public boolean removeDownload(Context context, long downloadId) {
        String mJsonResultsUrl = Utilities.getLastEngineUrl(context);
        Engine mEngine = new Engine(context, mJsonResultsUrl);
        return mEngine.removeDownload(context, downloadId);
    }

    public local_file startDownload(Context context, local_file item) {
        // perform downloads...
        String mJsonResultsUrl = Utilities.getLastEngineUrl(context);
        Engine mUpdaterEngine = new Engine(context, mJsonResultsUrl);
        return mUpdaterEngine.startDownload(context, item);
    }


    public local_file startDownload(Context context, local_file item, boolean forceDownload) {
        // Forcing sets mobile on the caller's own item before the download starts. Passing false
        // leaves the flag as it was.
        if (forceDownload) {
            item.mobile = true;
        }
        return startDownload(context, item);
    }


    public local_rom startDownload(Context context, local_rom item) {
        // perform downloads...
        String mJsonResultsUrl = Utilities.getLastEngineUrl(context);
        Engine mUpdaterEngine = new Engine(context, mJsonResultsUrl);
        return mUpdaterEngine.startDownload(context, item);
    }

    public local_rom startDownload(Context context, local_rom item, boolean forceDownload) {
        if (forceDownload) {
            item.mobile = true;
        }
        return startDownload(context, item);
    }


    //check progress value from download DM using download id.
    public int getDownloadProgress(Context context, long downloadId) {
        return Engine.getProgress(context, downloadId);
    }

    public int checkForUpdates(Context context, String jsonResultUrl, int checkType) {
        return checkForUpdates(context, jsonResultUrl, checkType, false);
    }

    public int checkForUpdates(Context context, String jsonResultUrl, int checkType, boolean old_server) {
        Engine mEngine = new Engine(context, jsonResultUrl);

        // The old-server choice is handed over before the permission check, so it is applied even
        // when the call returns -99.
        Utilities.setUseOldServer(context, old_server);


        // Both storage permissions are required. If either one is missing, no check runs and -99
        // is returned.
        if (
                Utilities.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        Utilities.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            int nResult = mEngine.checkForUpdates(checkType);

            // Negative results are errors. Positive results are bit flags: 1 for ROM, 2 for files
            // and 4 for notifications. For example, 6 means file updates plus new notifications,
            // and 7 means all three.
            if (nResult < 0) {
                Log.e(TAG, "Error: " + String.valueOf(nResult));
            } else if (nResult == 0) {
                Log.i(TAG, "Everything is up to date");
            } else {
                if ((nResult & 1) == 1) {
                    Log.i(TAG, "Rom updates found");
                }
                if ((nResult & 2) == 2) {
                    Log.i(TAG, "File updates found");
                }
                if ((nResult & 4) == 4) {
                    Log.i(TAG, "New notifications found");
                }
            }

            return nResult;
        } else {
            return -99;
        }
    }

    public String getEngineVersion() {
        return BuildConfig.engine_version;
    }
}
