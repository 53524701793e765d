/*
 * Runs a two-step exchange with an update server and turns the reply into actions. check() first
 * posts the update level, device info and kernel version to a handshake endpoint. The reply names
 * which app packages, files, notifications, ROM and maps it wants reported, and the private
 * getters answer from the PackageManager, the file system, shared preferences and MapService. A
 * second post sends those answers to a fetch endpoint, whose reply lists download, install,
 * notification, ROM and map actions. Silent actions and the first applicable ROM update start at
 * once and notifications are shown; the remaining actions are returned in CheckResult, and a
 * chosen subset is later run through setActionsForUpdate() and update().
 */
package com.obvotix.updater;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alex.utilities.downloader.IDownloadListener;
import com.alex.utilities.general.Files;
import com.alex.utilities.general.JSON;
import com.google.firebase.crash.FirebaseCrash;
import com.obvotix.updater.notifications.NotificationService;
import com.obvotix.updater.rom_update.NormalRomUpdate;
import com.obvotix.updater.rom_update.RomFile;
import com.obvotix.updater.rom_update.RomUpdate;
import com.obvotix.updater.rom_update.RomUtilities;
import com.obvotix.updater.rom_update.SilentRomUpdate;
import com.obvotix.updater.rom_update.TvRomUpdate;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;
import me.caldetor.android.utilities.generalUtilities.FileUtils;
import me.caldetor.android.utilities.loggerUtility.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps state across calls: the server-communication trace and its lap clock, an
 * icon cache, the queue of actions for update(), and a synchronized updating flag that another
 * thread can poll.
 */
public class UpdateManager_v3 extends IUpdateManager implements IDownloadListener {

    private static final String LOGTAG = "UpdateManager";

    /**
     * File names under which Utilities.saveJSONArrayToFile stores the fetch reply's malicious
     * package and folder lists; each file is overwritten whenever a check gets those lists.
     */
    public static final String MALICIOUS_PACKAGES = "malicious_packages.json";
    public static final String MALICIOUS_FOLDERS  = "malicious_folders.json";

    /**
     * Default handshake endpoint; check() swaps it for handshake_server from the debug JSON file
     * when that key is present, while checkRomOnly() always uses the default.
     */
    private static final String HANDSHAKE_SERVER = "https://updates.example/handshake.php";

    /**
     * Default fetch endpoint, overridden in check() by fetch_server from the debug JSON file in
     * the same way as the handshake server.
     */
    private static final String FETCH_SERVER     = "https://updates.example/fetch.php";

    private static final String DEVICE_DISPLAY_SERVER = "https://updates.example/add_device.php";

    /**
     * JSON text from DeviceInfo, captured once in the constructor and parsed into a new JSONObject
     * for every request. It must be a valid JSON object string; otherwise building the request
     * throws and the check returns ERROR.
     */
    private final String mDeviceInfo;
    /**
     * Queue consumed by update(); setActionsForUpdate replaces the list itself rather than copying
     * into it.
     */
    private List<Action> mActionsForUpdate = new ArrayList<>();
    /**
     * Holds at most 10 app icons keyed by package name, filled by getIconForPackageName.
     */
    private LruCache<String, Drawable> mDrawablesCache;

    /**
     * Read and written only through the synchronized isUpdating/setUpdating pair; it is true while
     * update() is starting its queued actions.
     */
    private boolean mUpdating = false;
    /**
     * Accumulated trace of requests, responses and lap times; the whole object is rewritten to
     * server_communication.log on external storage after every entry.
     */
    private JSONObject mLog = new JSONObject();
    /**
     * Turned on only by the debug file's log_server_communication value; while false, every addSC
     * method returns at once.
     */
    private boolean mbLogServerCommunication = false;
    /**
     * Start of the current timing lap in epoch milliseconds, reset by clearSCLog and by each
     * addSCLapTime while logging is on.
     */
    private long mLapTime = 0;

    /**
     * Becomes true on the first getLocation() call that finds a location service and stays true
     * for the life of the instance.
     */
    private boolean mLocationRequested = false;

    /**
     * One file of a map package: the server's path, resolved with Utilities.getRealPath only when
     * the action executes, the download url and the size in bytes. Serializable so that a list of
     * items can travel in an Intent Bundle.
     */
    public static class MapActionItem implements Serializable {
        public String path;
        public String url;
        public long size;
    }

    /**
     * A map update offered to the user. check() builds it from a map_actions entry, and its mapID
     * comes from that entry's package_name. execute() hands all items to MapService as a single
     * job tagged with that ID.
     */
    public static class MapAction implements Action {
        private final String mapID;
        private final String title;
        private final String subtitle;
        private final ArrayList<MapActionItem> items;

        private boolean isExecutable;

        /**
         * Every new action starts as executable; setExecutable can later switch it off.
         */
        public MapAction(String title, String subtitle, ArrayList<MapActionItem> items, String mapID) {
            this.title    = title;
            this.subtitle = subtitle;
            this.items    = items;
            this.isExecutable = true;

            this.mapID = mapID;
        }

        @Override
        public boolean executable() {
            return this.isExecutable;
        }

        @Override
        public boolean execute(IUpdateManager manager, Context context) {
            // The paths are resolved in place on the shared item objects, so executing the same
            // action a second time passes already-resolved paths through getRealPath again.
            for (MapActionItem i : items) {
                i.path  = Utilities.getRealPath(i.path);
            }

            final Bundle bundle = new Bundle();
            bundle.putSerializable("map_items", items);
            // The notification title is the localized updating prefix followed by the action
            // title, and the total size comes from getSize().
            final Intent intent = MapService.createDownloadIntent(context,
                    context.getString(R.string.updating) + " " + this.getTitle(),
                    bundle,
                    context.getString(R.string.update_check_download_in_progress),
                    context.getString(R.string.update_check_download_success),
                    context.getString(R.string.update_check_download_fail),
                    this.getSize(),
                    false,
                    this.mapID);

            context.startService(intent);

            // Always false: startService only queues the service start, so this call never waits
            // for the downloads.
            return false;
        }

        @Override
        public Drawable getIcon(final IUpdateManager manager) {
            // The cast assumes the manager is an UpdateManager_v3; any other IUpdateManager would
            // raise ClassCastException here.
            UpdateManager_v3 mng = (UpdateManager_v3)manager;
            return mng.getIconForType(this.getType());
        }

        @Override
        public String getPackageName() {
            return null;
        }

        public String getMapID() {
            return mapID;
        }

        @Override
        public long getSize() {
            // Sum of the item sizes. For example, items of 1000 and 2500 bytes give 3500, and an
            // empty list gives 0.
            long total = 0;
            for (MapActionItem i : items) {
                total += i.size;
            }
            return total;
        }

        @Override
        public StabilityLevel getStabilityLevel() {
            return StabilityLevel.STABLE;
        }

        @Override
        public String getSubTitle() {
            return this.subtitle;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public ActionTypes getType() {
            return ActionTypes.MAPUPDATE;
        }

        @Override
        public void setExecutable(boolean isExecutable) {
            this.isExecutable = isExecutable;
        }
    }

    /**
     * One file of a download action. check() always sets temp_path to an empty string, and path is
     * resolved only at execute time.
     */
    public static class DownloadActionItem implements Serializable {
        public String path;
        public String temp_path;
        public String url;
        public long size;
    }

    /**
     * A set of files to download. It is either offered to the user, holding all non-silent items
     * of one download_actions entry, or built and executed at once by check() for a single silent
     * item.
     */
    public static class DownloadAction implements Action {

        private final String title;
        private final String subtitle;
        private final ArrayList<DownloadActionItem> items;

        private boolean isExecutable;

        private boolean mIsSilent;


        /**
         * isSilent only decides whether the intent carries the silent extra; the rest of the
         * download job is the same either way.
         */
        public DownloadAction(String title, String subtitle, ArrayList<DownloadActionItem> items, boolean isSilent) {
            this.title    = title;
            this.subtitle = subtitle;
            this.items    = items;
            this.isExecutable = true;

            this.mIsSilent = isSilent;
        }

        @Override
        public boolean executable() {
            return this.isExecutable;
        }

        @Override
        public boolean execute(IUpdateManager manager, Context context) {
            // As in MapAction, the paths are rewritten in place on the items before the list goes
            // into the Bundle.
            for (DownloadActionItem i : items) {
                i.path  = Utilities.getRealPath(i.path);
            }

            final Bundle bundle = new Bundle();
            bundle.putSerializable("download_items", items);
            final Intent intent = DownloadUpdateService.createDownloadIntent(context,
                    context.getString(R.string.updating) + " " + this.getTitle(),
                    bundle,
                    context.getString(R.string.update_check_download_in_progress),
                    context.getString(R.string.update_check_download_success),
                    context.getString(R.string.update_check_download_fail),
                    this.getSize(),
                    false);

            // The silent extra is added after DownloadUpdateService builds the intent and is the
            // only thing that separates a silent job from a visible one.
            if (this.isSilent()) {
                intent.putExtra("silent", true);
            }

            context.startService(intent);

            // Always false, because the download runs in the service after startService returns.
            return false;
        }

        public boolean isSilent() {
            return mIsSilent;
        }

        @Override
        public Drawable getIcon(final IUpdateManager manager) {
            UpdateManager_v3 mng = (UpdateManager_v3)manager;
            return mng.getIconForType(this.getType());
        }

        @Override
        public String getPackageName() {
            return null;
        }

        @Override
        public long getSize() {
            long total = 0;
            for (DownloadActionItem i : items) {
                total += i.size;
            }
            return total;
        }

        @Override
        public StabilityLevel getStabilityLevel() {
            return StabilityLevel.STABLE;
        }

        @Override
        public String getSubTitle() {
            return this.subtitle;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public ActionTypes getType() {
            return ActionTypes.DOWNLOAD;
        }

        @Override
        public void setExecutable(boolean isExecutable) {
            this.isExecutable = isExecutable;
        }

    }

    /**
     * An APK download followed by installation. The silent flag chooses
     * DownloadSilentUpdateService, which also receives the mobile-network flag, over
     * DownloadUpdateService.
     */
    public static class InstallAction implements  Action {

        private final String title;
        private final String subtitle;
        private final long size;
        private final StabilityLevel level;
        private final String packageName;
        private final String url;

        private boolean isExecutable;

        private boolean mIsSilent;
        private boolean mIsAutorun;
        private boolean mbUseMobileNetworks;

        public InstallAction(String title, String subtitle, long size, StabilityLevel level, String packageName, String url, boolean isSilent, boolean isAutorun, boolean useMobileNetworks) {
            this.title       = title;
            this.subtitle    = subtitle;
            this.size        = size;
            this.level       = level;
            this.packageName = packageName;
            this.url         = url;
            this.isExecutable = true;

            this.mIsSilent  = isSilent;
            this.mIsAutorun = isAutorun;
            this.mbUseMobileNetworks = useMobileNetworks;
        }

        /**
         * Builds the action from an install_actions entry. A missing title, subtitle, package_name
         * or url becomes an empty string, a missing size becomes 0, and a missing stability_level
         * becomes STABLE. A size that is present but not numeric makes Long.parseLong throw
         * NumberFormatException, and this constructor does not catch it.
         */
        public InstallAction(JSONObject object, boolean isSilent, boolean isAutorun, boolean useMobileNetworks) {
            this(getJSONString(object, "title"), getJSONString(object, "subtitle"),
                 getJSONLong(object, "size", 0l), getJSONStabilityLevel(object, "stability_level", StabilityLevel.STABLE),
                 getJSONString(object, "package_name"), getJSONString(object, "url"),
                 isSilent, isAutorun, useMobileNetworks);
        }

        @Override
        public boolean executable() {
            return this.isExecutable;
        }

        @Override
        public boolean execute(IUpdateManager manager, Context context) {

            String path;
            // Picks the target folder: a fixed system path on TV devices; otherwise the app's
            // external download directory, or updater/apks under the MLS folder when
            // getExternalFilesDir returns null because external storage is unavailable.
            if (Utilities.getDeviceType() == Utilities.DeviceType.TV) {
                path = "/data/misc/mls";
            } else {
                File tempDownloadFolder = AppContextProvider.getContext().getExternalFilesDir("download");
                if (tempDownloadFolder != null) {
                    path = tempDownloadFolder.getAbsolutePath();
                } else {
                    path = Utilities.getMLSFolderPath(Utilities.getRootFolder(), false, AppContextProvider.getContext()) + "/updater/" + "apks";
                }
            }

            // The file is named after the package. For example, package com.example.app in folder
            // /x gives /x/com.example.app.apk, so two install actions for the same package share
            // one file path.
            String fullPath = path + "/" + packageName + ".apk";

            Intent intent;
            // Both services receive the same path, url, notification texts and autorun flag; only
            // the silent service also gets useMobileNetworks.
            if (this.isSilent()) {
                intent = DownloadSilentUpdateService.createInstallIntent(context,
                        fullPath,
                        url,
                        context.getString(R.string.updating) + " " + this.getTitle(),
                        context.getString(R.string.update_check_download_in_progress),
                        context.getString(R.string.update_check_download_success),
                        context.getString(R.string.update_check_download_fail),
                        true,
                        this.isAutorun(),
                        this.useMobileNetworks());
            } else {
                intent = DownloadUpdateService.createInstallIntent(context,
                        fullPath,
                        url,
                        context.getString(R.string.updating) + " " + this.getTitle(),
                        context.getString(R.string.update_check_download_in_progress),
                        context.getString(R.string.update_check_download_success),
                        context.getString(R.string.update_check_download_fail),
                        true,
                        this.isAutorun());
            }
            context.startService(intent);

            return false;
        }

        public boolean isSilent() {
            return mIsSilent;
        }

        public boolean isAutorun() {
            return mIsAutorun;
        }

        public boolean useMobileNetworks() {
            return this.mbUseMobileNetworks;
        }

        @Override
        public Drawable getIcon(final IUpdateManager manager) {
            UpdateManager_v3 mng = (UpdateManager_v3)manager;
            // Uses the installed app's own icon when the package exists, and the generic install
            // icon otherwise, both through the LRU cache.
            return mng.getIconForPackageName(this.packageName);
        }

        @Override
        public String getPackageName() {
            return null;
        }

        @Override
        public long getSize() {
            return this.size;
        }

        @Override
        public StabilityLevel getStabilityLevel() {
            return this.level;
        }

        @Override
        public String getSubTitle() {
            return this.subtitle;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public ActionTypes getType() {
            return ActionTypes.INSTALL;
        }

        @Override
        public void setExecutable(boolean isExecutable) {
            this.isExecutable = isExecutable;
        }

        private static String getJSONString(JSONObject object, String key) {
            return getJSONString(object, key, "");
        }

        /**
         * Returns the default when the key is missing or its value is JSON null.
         * JSONObject.getString turns numbers into text, so a numeric size of 1024 comes back as
         * the string 1024.
         */
        private static String getJSONString(JSONObject object, String key, String defaultValue) {
            try {
                return object.getString(key);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                return defaultValue;
            }
        }

        private static long getJSONLong(JSONObject object, String key, long defaultValue) {
            // Goes through the string getter, so a size sent as a number or as a quoted number
            // gives the same long. A missing key parses the default's text, for example 0 becomes
            // 0.
            return Long.parseLong(getJSONString(object, key, String.valueOf(defaultValue)));
        }

        private static StabilityLevel getJSONStabilityLevel(JSONObject object, String key, StabilityLevel defaultValue) {
            // Maps the server's integer code: 1 gives BETA, 2 gives EXPERIMENTAL, and 0 or any
            // other value gives STABLE. A missing key returns STABLE before any parsing.
            if (!object.has(key))
                return StabilityLevel.STABLE;

            int v = (int)getJSONLong(object, key, defaultValue.ordinal());
            switch (v) {

                case 1:
                    return StabilityLevel.BETA;
                case 2:
                    return StabilityLevel.EXPERIMENTAL;
                case 0:
                default:
                    return StabilityLevel.STABLE;
            }
        }
    }

    /**
     * A server message that is shown rather than queued: executable() is false and setExecutable
     * does nothing. check() runs every one of them itself before returning.
     */
    public static class NotificationAction implements Action {

        private String id;
        private String title;
        private String subtitle;
        private String link;

        public NotificationAction(String id, String title, String subtitle, String link) {
            this.id       = id;
            this.title    = title;
            this.subtitle = subtitle;
            this.link     = link;
        }

        public NotificationAction(JSONObject object) {
            this(getJSONString(object, "id"), getJSONString(object,"title"),
                 getJSONString(object,"subtitle"), getJSONString(object, "url"));
        }

        @Override
        public boolean executable() {
            return false;
        }

        @Override
        public boolean execute(IUpdateManager manager, Context context) {

            // TV devices pass the id and link to NotificationService; all other devices build a
            // system notification here.
            if (Utilities.getDeviceType() == Utilities.DeviceType.TV) {

                NotificationService.startNotificationService(context, id, link);

            } else {

                // A random request code gives each PendingIntent its own identity, so
                // FLAG_CANCEL_CURRENT on one notification does not replace the click target of
                // another.
                final int uniqueId = new Random(System.currentTimeMillis()).nextInt();

                final Intent notificationClickIntent = new Intent(context, WebActivity.class);
                notificationClickIntent.putExtra("url", link);
                notificationClickIntent.putExtra("id", id);
                PendingIntent pendingNotificationClickIntent = PendingIntent.getActivity(context, uniqueId, notificationClickIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                // Ongoing and not auto-cancelled: tapping opens WebActivity with the url and id,
                // but the notification stays until something cancels it by its id.
                final Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(this.title)
                        .setContentText(this.subtitle)
                        .setTicker("Notification")
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingNotificationClickIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(AppContextProvider.getContext().getResources(), R.drawable.ic_launcher))
                        .build();

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {

                    // The server id is reused as the notification id, so a repeated id replaces
                    // the earlier notification. A non-numeric id is logged and nothing is shown.
                    notificationManager.notify(Integer.parseInt(this.id), notification);

                } catch (NumberFormatException exception) {
                    Log.e("MLSUpdater", "notification id number format exception");
                }
            }

            return false;
        }

        @Override
        public Drawable getIcon(final IUpdateManager manager) {
            return null;
        }

        @Override
        public String getPackageName() {
            return null;
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public StabilityLevel getStabilityLevel() {
            return null;
        }

        @Override
        public String getSubTitle() {
            return this.subtitle;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public ActionTypes getType() {
            return ActionTypes.NOTIFICATION;
        }

        @Override
        public void setExecutable(boolean isExecutable) {
        }

        private static String getJSONString(JSONObject object, String key) {
            return getJSONString(object, key, "");
        }

        private static String getJSONString(JSONObject object, String key, String defaultValue) {
            try {
                return object.getString(key);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                return defaultValue;
            }
        }
    }

    public UpdateManager_v3(final Context context) {
        super(context);

        // Device info is read only here, so a change in device details is picked up only by a new
        // manager instance.
        mDeviceInfo = DeviceInfo.getDeviceInfo(context);
        mDrawablesCache = new LruCache<String, Drawable>(10);
    }

    /**
     * Stores the milliseconds since the previous lap under timeType, then restarts the lap. For
     * example, if the lap started at t=1000 and this runs at t=1350, it stores the string 350.
     * When logging is off, the lap clock is not touched.
     */
    private void addSCLapTime(String timeType) {
        if (!mbLogServerCommunication)
            return;

        try {
            mLog.put(timeType, String.valueOf(System.currentTimeMillis() - mLapTime));
            // The whole cumulative log is rewritten on each entry, so the file always holds the
            // latest complete state rather than appended fragments.
            Files.writeStringToFile(mLog.toString(), new File(Environment.getExternalStorageDirectory(), "server_communication.log"), null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLapTime = System.currentTimeMillis();
    }

    /**
     * JSONObject keys are unique, so a repeated logType overwrites its earlier value in the trace.
     */
    private void addSCLog(String logType, String logText) {
        if (!mbLogServerCommunication)
            return;

        try {
            mLog.put(logType, logText);
            Files.writeStringToFile(mLog.toString(), new File(Environment.getExternalStorageDirectory(), "server_communication.log"), null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the text overload, except that the request or response object is nested as JSON
     * instead of stored as a string.
     */
    private void addSCLog(String logType, JSONObject logJson) {
        if (!mbLogServerCommunication)
            return;

        try {
            mLog.put(logType, logJson);
            Files.writeStringToFile(mLog.toString(), new File(Environment.getExternalStorageDirectory(), "server_communication.log"), null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh trace and lap clock; check() calls it only after the debug file's
     * update_manager object has been read.
     */
    private void clearSCLog() {
        mLog = new JSONObject();
        mLapTime = System.currentTimeMillis();
    }

    /**
     * Answers the handshake's app_info request with a map from package name to version@signature.
     * Installed but disabled packages are left out. A package that is not installed still gets an
     * entry, -1 in practice, because the inner lookup fails as well. A null list gives null.
     */
    private Map<String, String> getAppInfo(List<String> packages) {

        if (packages == null)
            return null;

        Map<String, String> appInfo = new HashMap<>();

        for (String app : packages) {
            // The PackageManager is fetched for each package; when it is null, that package gets
            // no entry at all.
            PackageManager packageManager = AppContextProvider.getContext().getPackageManager();
            if (packageManager == null)
                continue;

            try {
                ApplicationInfo packageInfo = packageManager.getApplicationInfo(app, 0);
                if (app.equalsIgnoreCase("") || app.equalsIgnoreCase(" ") || !packageInfo.enabled)
                    continue;

                // The value is formatted by getAppInfo(String); -1 marks a package whose info
                // could not be read.
                String currentVersion = getAppInfo(app);
                if (currentVersion == null)
                    currentVersion = "-1";
                appInfo.put(app, currentVersion);
            } catch (PackageManager.NameNotFoundException ex) {

				/* the package we are going to install/update is not installed yet */
                String currentVersion = getAppInfo(app);
                if (currentVersion == null)
                    currentVersion = "-1";

                appInfo.put(app, currentVersion);
                Logger.LogInfo("Package Name Not Found. We are going install it.", ex);
            }
        }

        return appInfo;
    }

    /**
     * Formats versionName@hash, using the hashCode of the first signing signature. For example,
     * version 2.1 with a hash of 12345 gives 2.1@12345. With no signatures only the version name
     * is returned, and a package that is not installed gives null.
     */
    private String getAppInfo(String packageName) {
        final PackageManager packageManager = AppContextProvider.getContext().getPackageManager();

        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            final String versionName = packageInfo.versionName;
            final Signature[] signs = packageInfo.signatures;
            if (signs.length > 0)
                return versionName + "@" + signs[0].hashCode();

            return versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }

    }

    /**
     * Maps each requested file to its current byte length, or -1 when the file is missing. Blank
     * entries are skipped, and the keys stay exactly as the server sent them, unresolved. A null
     * list gives null.
     */
    private Map<String, String> getFileInfo(List<String> files) {
        // Holds file path and file size

        if (files == null) {
            return null;
        }

        Map<String, String> fileInfo = new HashMap<>();
        for (String file : files) {
            if (file.equalsIgnoreCase("") || file.equalsIgnoreCase(" ")) {
                continue;
            }
            String fileChecksum = getFileInfo(file);
            if (fileChecksum == null)
                fileChecksum = "-1";
            fileInfo.put(file, fileChecksum);
        }
        return fileInfo;
    }

    /**
     * The lookup uses the path resolved by Utilities.getRealPath and returns the length as a
     * decimal string, for example 4096 for a 4 KiB file, or null when the file does not exist.
     */
    private String getFileInfo(String filePath) {
        File file;

        filePath = Utilities.getRealPath(filePath);

        file = new File(filePath);

        if (!file.exists())
            return null;
        else
            return String.valueOf(file.length());
    }

    /**
     * Returns the name of the first account of type com.google in AccountManager's list, or an
     * empty string when there is none.
     */
    private String getGoogleAccount() {
        for (Account account : AccountManager.get(AppContextProvider.getContext()).getAccounts()) {
            if (account.type.equalsIgnoreCase("com.google")) {
                return account.name;
            }
        }
        return "";
    }

    /**
     * Lookup that accepts a null object, used by both checks for the silent, autorun and
     * use_mobile_networks flags. A flag counts as set only when its value is the string 1.
     */
    private String getJSONString(JSONObject object, String key, String defaultValue) {
        if (object == null)
            return defaultValue;

        try {
            return object.getString(key);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Version name of any installed package, or an empty string when the package is not found.
     */
    private String getPackageVersion(String packageName) {
        try {
            PackageInfo packageInfo = AppContextProvider.getContext().getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Version name of this app, looked up under its own package name.
     */
    private String getVersionName() {
        final Context context = AppContextProvider.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * prefUpdateLevel is stored as a string preference. For example, the value 2 gives 2, and a
     * non-numeric value or a stored value of another type gives 0. The long is narrowed to int, so
     * values beyond int range wrap.
     */
    private int getUpdateLevel() {
        final Context context = AppContextProvider.getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long u = 0;
        try {
            u = Long.parseLong(pref.getString("prefUpdateLevel", "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        return (int)u;

    }

    /**
     * Maps each requested notification id to the 1 or 0 flag that saveNotification keeps in
     * preferences. Blank ids are skipped and a null list gives null.
     */
    private Map<String, String> getNotificationInfo(List<String> notifications) {

        if (notifications == null)
            return null;

        Map<String, String> notified = new HashMap<>();

        for (String id : notifications) {
            if (id.equalsIgnoreCase("") || id.equalsIgnoreCase(" ")) {
                continue;
            }

            notified.put(id, getNotificationInfo(id));
        }
        return notified;
    }

    /**
     * Build.DISPLAY, sent as rom_info whenever the handshake asks for it.
     */
    private String getRomInfo() {
        return Build.DISPLAY;
    }

    /**
     * Maps each requested map ID to the installed version that getMapInfo(String) finds, or to -1.
     * On Android M and later, a -1 is replaced by the version carried in the requested ID itself
     * when writing to storage fails or the permission is missing.
     */
    private Map<String, String> getMapInfo(List<String> mapIDs) {

        if (mapIDs == null)
            return null;

        Map<String, String> mapInfo = new HashMap<>();

        for (String mapID : mapIDs) {
            if (mapID.equalsIgnoreCase("") || mapID.equalsIgnoreCase(" ")) {
                continue;
            }

            String currentVersion = getMapInfo(mapID);
            if (currentVersion == null)
                currentVersion = "-1";
            mapInfo.put(mapID, currentVersion);
            if (mapInfo.get(mapID).contentEquals("-1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // without write access the installed version cannot be read, so report the requested one
                File testFile = new File(Utilities.getMLSFolderPath(Utilities.getRootFolder(), false, AppContextProvider.getContext()) + "/TestWritePermission.log");
                // The probe file is created and then deleted in the MLS folder; if it does not
                // exist after the create attempt, writing failed and the fallback below applies.
                // Any IOException is ignored and has the same effect.
                try {
                    testFile.createNewFile();
                } catch (IOException ex) {

                }
                if (testFile.exists()) {
                    testFile.delete();
                } else {
                    // The fallback version is the text after the last underscore with every Q
                    // turned into a dot. For example, the ID city_1Q2Q3 gives 1.2.3. An ID without
                    // an underscore is used whole, because lastIndexOf returns -1 and the
                    // substring starts at 0.
                    mapInfo.put(mapID, mapID.substring(mapID.lastIndexOf("_") + 1).replace("Q", "."));
                }
                // This also applies, independently of the probe, whenever the runtime
                // WRITE_EXTERNAL_STORAGE permission is not granted.
                if ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(AppContextProvider.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    mapInfo.put(mapID, mapID.substring(mapID.lastIndexOf("_") + 1).replace("Q", "."));
                }
            }
        }

        return mapInfo;
    }

    /**
     * Drops the trailing _version from both the requested ID and each installed map's name, then
     * keeps the installed map with the highest compare version. For example, a request for maps_5
     * against installed maps_3 and maps_4 compares the base name maps and returns maps_4's server
     * version. An underscore at index 0 is not treated as a separator.
     */
    private String getMapInfo(String mapID) {
        final int versionIndex = mapID.lastIndexOf('_');
        if (versionIndex > 0)
            mapID = mapID.substring(0, versionIndex);

        MlsMap lastMap = null;

        final List<MlsMap> currentMaps = MapService.getCurrentMaps(AppContextProvider.getContext());

        for (MlsMap map : currentMaps) {
            String currentMapID = map.getmName();
            final int currentVersionIndex = currentMapID.lastIndexOf('_');
            if (currentVersionIndex > 0)
                currentMapID = currentMapID.substring(0, currentVersionIndex);

            if (!currentMapID.equals(mapID))
                continue;

            if (lastMap == null || map.getCompareVersion() > lastMap.getCompareVersion()) {
                lastMap = map;
            }
        }

        if (lastMap == null)
            return null;

        return lastMap.convertVersionForServer();
    }

    /**
     * Marks a notification id with 1 in the app's private preferences file; commit() writes it
     * synchronously.
     */
    public static void saveNotification(final String id, final Context context) {

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("notification_" + id, "1");
        editor.commit();
    }

    /**
     * Returns 0 for any id that was never saved.
     */
    public static String getNotification(final String id, final Context context) {

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        return prefs.getString("notification_" + id, "0");
    }

    private String getNotificationInfo(String id) {

        final Context context = this.getContext();
        return getNotification(id, context);
    }

    /**
     * The displayDataSent flag lives in the same private preferences file and defaults to false.
     */
    public static void setDisplayDataSent(boolean sent, final Context context) {

        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("displayDataSent", sent);
        editor.commit();
    }

    public static boolean displayDataSent(final Context context) {

        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        return pref.getBoolean("displayDataSent", false);
    }

    /**
     * Collects the model, ROM display id, SDK level, density bucket and screen size in dp. Only
     * densities of exactly 0.75, 1.0, 1.5 and 2.0 get a bucket name; 3.0, for example, stays
     * unknown. For example, 720x1280 pixels at density 2.0 gives XHDPI and 360 by 640 dp.
     */
    private JSONObject getDisplayData(final Context context) {
        // device info
        String deviceModel = Build.MODEL;
        String romVersion = Build.DISPLAY;
        int androidVersion = Build.VERSION.SDK_INT;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        float density = context.getResources().getDisplayMetrics().density;

        // resolution info
        String resolution = "unknown";
        if (density == 0.75) {
            resolution = "LDPI";
        } else if (density == 1.0) {
            resolution = "MDPI";
        } else if (density == 1.5) {
            resolution = "HDPI";
        } else if (density == 2.0) {
            resolution = "XHDPI";
        }

        float dpHeight = metrics.heightPixels / density;
        float dpWidth = metrics.widthPixels / density;

        JSONObject json = new JSONObject();

        try {
            json.put("model_name", deviceModel);
            json.put("rom_version", romVersion);
            json.put("android_version", androidVersion);
            json.put("density", resolution);
            // The ##.## pattern keeps at most two fraction digits, so 360.333 becomes 360.33, and
            // it never shortens the integer part.
            json.put("dip_width", new DecimalFormat("##.##").format(dpWidth));
            json.put("dip_height", new DecimalFormat("##.##").format(dpHeight));

        } catch (JSONException ex) {
            ex.printStackTrace();
            FirebaseCrash.report(ex);
            return null;
        }

        return json;
    }

    /**
     * Chooses by action type: the file icon for downloads, the map icon for map updates, and the
     * generic android file icon for every other type. These drawables are not cached.
     */
    private Drawable getIconForType(IUpdateManager.ActionTypes type) {

        Drawable drawable;
        if (type == ActionTypes.DOWNLOAD) {
            drawable = getContext().getResources().getDrawable(R.drawable.file);
        } else if (type == ActionTypes.MAPUPDATE) {
            drawable = getContext().getResources().getDrawable(R.drawable.map);
        } else {
            drawable = getContext().getResources().getDrawable(R.drawable.android_file);
        }

        return drawable;
    }

    /**
     * The fallback icon is cached too, so a package without an icon is not looked up again until
     * its entry is evicted. With a capacity of 10, the eleventh distinct package evicts the least
     * recently used entry.
     */
    private Drawable getIconForPackageName(String name) {

        final Drawable cache = mDrawablesCache.get(name);
        if (cache != null) {
            return cache;
        }

        final PackageManager pm = AppContextProvider.getContext().getPackageManager();

        Drawable drawable = null;
        try {
            drawable = pm.getApplicationIcon(name);
        } catch (PackageManager.NameNotFoundException exception) {

        }

        if (drawable == null) {
            drawable = getIconForType(ActionTypes.INSTALL);
        }

        mDrawablesCache.put(name, drawable);

        return drawable;
    }

    @Override
    public CheckResult check() {

        boolean isMobile = false;

        String handshakeServer = HANDSHAKE_SERVER;
        String fetchServer = FETCH_SERVER;

        // A <package>.debug.json file in the app's files directory can override both server URLs
        // and turn on the communication trace through its update_manager object. If it fails to
        // parse, the defaults stay.
        final File debugFile = new File(this.getContext().getFilesDir(), this.getContext().getPackageName() + ".debug.json");
        if (debugFile.exists()) {
            final String debugJsonString = Files.readStringFromFile(debugFile, null);
            try {
                final JSONObject debugJson = new JSONObject(debugJsonString);
                final JSONObject updateManagerJson = debugJson.getJSONObject("update_manager");

                if (updateManagerJson.has("handshake_server")) {
                    handshakeServer = updateManagerJson.getString("handshake_server");
                }

                if (updateManagerJson.has("fetch_server")) {
                    fetchServer = updateManagerJson.getString("fetch_server");
                }

                if (updateManagerJson.has("log_server_communication")) {
                    // Logging turns on only for the exact string 1; any other value turns it off
                    // for this instance.
                    mbLogServerCommunication = updateManagerJson.getString("log_server_communication").equals("1");
                }

                clearSCLog();

            } catch (JSONException exception) {

                exception.printStackTrace();
            }
        }

        Utilities.checkIfFolderRestoreNeeded(AppContextProvider.getContext());

        // Decided once per check. On a mobile connection, silent downloads, installs and ROM
        // updates run only if they set use_mobile_networks, and map actions are skipped entirely.
        isMobile = (Utilities.getNetConnectionState(AppContextProvider.getContext()) == Utilities.NetState.MOBILE);

        // Starts as ERROR with empty lists, so every early return reports failure; the status
        // becomes OK only at the very end.
        CheckResult result = new CheckResult();
        result.status = CheckStatus.ERROR;
        result.actions = new ArrayList<>();
        result.notifications = new ArrayList<>();

        Log.i(LOGTAG, "check started");

        Log.i(LOGTAG, "step 1: Handshake");

        JSONObject json = new JSONObject();

        try {
            // If mDeviceInfo is not a valid JSON object, the JSONException ends the check here
            // with ERROR.
            json.put("update_level", getUpdateLevel());
            json.put("device_info", new JSONObject(mDeviceInfo));
            json.put("kernel_info", System.getProperty("os.version"));
        } catch (JSONException exception) {
            exception.printStackTrace();
            return result;
        }

        // The lap entries bracket each request: initializing_time covers setup since clearSCLog,
        // and handshake_time covers the round trip.
        addSCLapTime("initializing_time");
        addSCLog("handshake_request", json);
        JSONObject handshakeJson = JSON.downloadJSON(handshakeServer, json);
        addSCLapTime("handshake_time");

        // A null reply ends the check with ERROR and no error message.
        if (handshakeJson == null) {
            addSCLog("handshake_response", "null");
            App.instance().logFirebaseEvent("upd_mgr_handshake_null");
            return result;
        }

        addSCLog("handshake_response", handshakeJson);

        Log.i(LOGTAG, "Parse json");
        String error = Utilities.getErrorFromJSON(handshakeJson);
        // Only a handshake error sets error_msg; a fetch error further down returns ERROR with
        // error_msg still null.
        result.error_msg = null;

        if (error != null) {
            App.instance().logFirebaseEventFull("upd_mgr_handshake_error", error);
            result.error_msg = error;
            return result;

        }

        App.instance().logFirebaseEvent("upd_mgr_handshake_success");

        // Each array present in the reply asks for one category of report. An absent array leaves
        // that category out of the fetch request entirely, while an empty array produces an empty
        // map.
        JSONArray appInfo = Utilities.getJSONArray(handshakeJson, "app_info");
        JSONArray fileInfo = Utilities.getJSONArray(handshakeJson, "file_info");
        JSONArray notificationInfo = Utilities.getJSONArray(handshakeJson, "notification_info");
        JSONArray romInfo = Utilities.getJSONArray(handshakeJson, "rom_info");
        JSONArray mapInfo = Utilities.getJSONArray(handshakeJson, "map_info");

        // Retrieve info from the system
        Log.i(LOGTAG, "Retrieve info from the system");

        Map<String, String> appInfoResp = (appInfo == null ? null : getAppInfo(JSON.getList(appInfo)));
        Map<String, String> fileInfoResp = (fileInfo == null ? null : getFileInfo(JSON.getList(fileInfo)));
        Map<String, String> notificationInfoResp = (notificationInfo == null ? null : getNotificationInfo(JSON.getList(notificationInfo)));
        String romInfoResp = null;
        String kernelInfoResp = null;
        // Only the presence of rom_info matters; its contents are ignored, and the build display
        // id plus the kernel version are sent instead.
        if (romInfo != null) {
            romInfoResp = getRomInfo();
            kernelInfoResp = System.getProperty("os.version");
        }
        Map<String, String> mapInfoResp = (mapInfo == null ? null : getMapInfo(JSON.getList(mapInfo)));

        // Send the requested info back to the server
        Log.i(LOGTAG, "Step 2: Send the requested info back to the server");

        // The fetch request repeats the update level and device info next to the collected
        // answers.
        json = new JSONObject();

        // add the info to json
        try {
            json.put("update_level", getUpdateLevel());
            json.put("device_info", new JSONObject(mDeviceInfo));

            if (appInfoResp != null)
                json.put("app_info", JSON.getJSONObject(appInfoResp));
            if (fileInfoResp != null)
                json.put("file_info", JSON.getJSONObject(fileInfoResp));
            if (notificationInfoResp != null)
                json.put("notification_info", JSON.getJSONObject(notificationInfoResp));
            if (romInfoResp != null) {
                json.put("rom_info", romInfoResp);
                json.put("kernel_info", kernelInfoResp);
            }
            if (mapInfoResp != null)
                json.put("map_info", JSON.getJSONObject(mapInfoResp));

        } catch (JSONException exception) {
            exception.printStackTrace();
            return result;
        }

        addSCLapTime("fetch_prepare_time");
        addSCLog("fetch_request", json);
        JSONObject fetchJson = JSON.downloadJSON(fetchServer, json);
        addSCLapTime("fetch_time");

        if (fetchJson == null) {
            addSCLog("fetch_response", "null");
            App.instance().logFirebaseEvent("upd_mgr_fetch_null");
            Log.w(LOGTAG, "Download step2 failed");
            return result;
        }

        addSCLog("fetch_response", fetchJson);
        error = Utilities.getErrorFromJSON(fetchJson);

        // A fetch error ends the check with ERROR; the actions already in result are still empty
        // at this point.
        if (error != null) {
            App.instance().logFirebaseEvent("upd_mgr_fetch_error");
            return result;
        }

        App.instance().logFirebaseEvent("upd_mgr_fetch_success");

        /* try to parse malicious packages & folders */
        try {
            // Both lists sit under the malicious object. If that object or its packages array is
            // missing, nothing is saved. If only folders is missing, packages has already been
            // saved by then.
            JSONArray packages = fetchJson.getJSONObject("malicious").getJSONArray("packages");
            if (packages != null)
                Utilities.saveJSONArrayToFile(packages, MALICIOUS_PACKAGES, AppContextProvider.getContext());

            JSONArray folders = fetchJson.getJSONObject("malicious").getJSONArray("folders");
            if (packages != null)
                Utilities.saveJSONArrayToFile(folders, MALICIOUS_FOLDERS, AppContextProvider.getContext());

        } catch (JSONException ex) {
            ex.printStackTrace();
            App.instance().logFirebaseEvent("upd_mgr_malicious_failed");
        }

        // Parse download actions
        Log.i(LOGTAG, "Parse download actions");
        // For each download_actions entry, silent items run at once, one DownloadAction per item,
        // when the connection is not mobile or the entry allows mobile networks. Non-silent items
        // are gathered into one user-facing action. A silent item refused on mobile is dropped for
        // this check.
        JSONArray downloadActions = Utilities.getJSONArray(fetchJson, "download_actions");
        if (downloadActions != null) {
            Log.i(LOGTAG, "Download actions: " + downloadActions.length());
            for (int pda_index = 0; pda_index < downloadActions.length(); pda_index++) {
                try {
                    JSONObject obj = downloadActions.getJSONObject(pda_index);
                    JSONArray files = Utilities.getJSONArray(obj, "download_action_items");

                    ArrayList<DownloadActionItem> items = new ArrayList<>();
                    boolean isSilentDownload = false;
                    for (int index = 0; files != null && index < files.length(); index++) {
                        JSONObject action = files.getJSONObject(index);
                        DownloadActionItem item = new DownloadActionItem();

                        item.path = action.getString("path");
                        item.url = action.getString("url");
                        item.size = action.getLong("size");
                        item.temp_path = "";

                        // The flags come from the entry, not the item, so all items of one entry
                        // share them, even though they are read again for each item.
                        boolean silent = getJSONString(obj, "silent", "0").equalsIgnoreCase("1");
                        boolean mobile = getJSONString(obj, "use_mobile_networks", "0").equalsIgnoreCase("1");

                        if (silent) {
                            if (!isMobile || mobile) {
                                isSilentDownload = true;
                                ArrayList<DownloadActionItem> innerItems = new ArrayList<>();
                                innerItems.add(item);
                                // Title and subtitle are read from the entry; if either is
                                // missing, the JSONException ends this entry, and silent items
                                // started earlier have already run.
                                DownloadAction dAction = new DownloadAction(obj.getString("title"), obj.getString("subtitle"), innerItems, true);
                                dAction.execute(UpdateManager_v3.this, getContext());
                            }
                        }
                        else
                            items.add(item);

                    }
                    // Once any item of the entry has run silently, the entry adds no user-facing
                    // action.
                    if (!isSilentDownload && !items.isEmpty())
                        result.actions.add(new DownloadAction(obj.getString("title"), obj.getString("subtitle"), items, false));

                } catch (JSONException e) {
                    App.instance().logFirebaseEvent("upd_mgr_pda_failed");
                }
            }
        }

        // Parse installation actions
        Log.i(LOGTAG, "Parse installation actions");
        // A silent install runs at once when the network rule allows it; a non-silent one is
        // always offered, even on mobile, and keeps its flags. An entry that is not an object is
        // skipped.
        JSONArray installActions = Utilities.getJSONArray(fetchJson, "install_actions");
        if (installActions != null) {
            Log.i(LOGTAG, "Installation actions: " + installActions.length());
            for (int ia_index = 0; ia_index < installActions.length(); ia_index++) {
                JSONObject obj;
                try {
                    obj = installActions.getJSONObject(ia_index);
                }
                catch (JSONException exception) {
                    continue;
                }

                boolean silent = getJSONString(obj, "silent", "0").equalsIgnoreCase("1");
                boolean autorun = getJSONString(obj, "autorun", "0").equalsIgnoreCase("1");
                boolean mobile = getJSONString(obj, "use_mobile_networks", "0").equalsIgnoreCase("1");

                if (silent) {
                    if (!isMobile || mobile) {
                        final InstallAction installAction = new InstallAction(obj, true, autorun, mobile);
                        installAction.execute(UpdateManager_v3.this, getContext());
                    }
                }
                else {
                    final InstallAction installAction = new InstallAction(obj, false, autorun, mobile);
                    result.actions.add(installAction);
                }
			}
		}

		// Parse notification actions
		Log.i(LOGTAG, "Parse notification actions");
		// Every entry becomes a NotificationAction whatever its type. For a type other than
		// system, the settings defaults are applied first; with readAgain false they are applied
		// only if they never were before.
		JSONArray notificationActions = Utilities.getJSONArray(fetchJson, "notification_actions");
		if (notificationActions != null) {
			Log.i(LOGTAG, "Notification actions: " + notificationActions.length());
			for (int pda_index = 0; pda_index < notificationActions.length(); pda_index++) {
				try {
					JSONObject notification = notificationActions.getJSONObject(pda_index);
					if (notification.has("type")) {
						if (notification.getString("type").equalsIgnoreCase("system")) {
							result.notifications.add(new NotificationAction(notification));
						} else {
							PreferenceManager.setDefaultValues(AppContextProvider.getContext(), R.xml.settings, false);
							PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getContext());
							result.notifications.add(new NotificationAction(notification));
						}
					} else {
						result.notifications.add(new NotificationAction(notification));
					}
				} catch (JSONException ex) {
					App.instance().logFirebaseEvent("upd_mgr_pn_failed");
				}
			}
		}

		// Parse rom actions
		Log.i(LOGTAG, "Parse rom actions");
		JSONArray romActions = Utilities.getJSONArray(fetchJson, "rom_actions");
		if (romActions != null) {
			// The whole fetch reply is stored whenever a rom_actions array is present, even an
			// empty one.
			RomUtilities.saveServerJsonResponse(fetchJson.toString(), AppContextProvider.getContext());
			Log.i(LOGTAG, "Rom actions: " + romActions.length());
			if (romActions.length() == 0) {
				// no rom update pending: remove leftover rom downloads
				final SharedPreferences sharedPreferences = AppContextProvider.getContext().getSharedPreferences(AppContextProvider.getContext().getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
				final String downloadPath = sharedPreferences.getString("ROM_DownloadPath", "");
				if (!downloadPath.isEmpty()) {
					try {
						final File file = new File(downloadPath);
						final File tempFolder = file.getParentFile();
						// Deletes every .zip file and rom_info.xml in the folder of the last
						// recorded ROM download; all other files stay. Any failure, such as list()
						// returning null for a missing folder, is swallowed.
						final String[] tempFiles = tempFolder.list(new FilenameFilter() {
							@Override
							public boolean accept(java.io.File dir, String filename) {
								if (!filename.endsWith(".zip")) {
									if (filename.contentEquals("rom_info.xml")) {
										return true;
									} else {
										return false;
									}
								}
								return true;
							}
						});
						for (final String tempFile : tempFiles) {
							FileUtils.delete(tempFolder + "/" + tempFile);
						}

					} catch (Exception ex) {

					}
				}
			}
			// The order of choices is: TV devices always get TvRomUpdate, then a non-silent entry
			// gets NormalRomUpdate, then a silent entry gets SilentRomUpdate only when the network
			// rule allows it. A refused silent entry moves on to the next entry.
			for (int pra_index = 0; pra_index < romActions.length(); pra_index++) {
				try {
					JSONObject obj = romActions.getJSONObject(pra_index);
					JSONArray files = Utilities.getJSONArray(obj, "rom_action_items");
					ArrayList<RomFile> items = new ArrayList<>();
					for (int index = 0; files != null && index < files.length(); index++) {
						JSONObject action = files.getJSONObject(index);
						String path = action.getString("path");
						// ROM file paths are resolved here, while building the item, whereas
						// download and map items are resolved only when executed.
						path = Utilities.getRealPath(path);
						String url = action.getString("url");
						long size = action.getLong("size");
						items.add(new RomFile(url, path, size));
					}

					boolean silent = getJSONString(obj, "silent", "0").equalsIgnoreCase("1");
					boolean mobile = getJSONString(obj, "use_mobile_networks", "0").equalsIgnoreCase("1");

					RomUpdate action;
					if (Utilities.getDeviceType() == Utilities.DeviceType.TV) {
						action = new TvRomUpdate(obj.getString("title"), obj.getString("subtitle"), items);
					} else if (!silent) {
						action = new NormalRomUpdate(obj.getString("title"), obj.getString("subtitle"), items);
					} else if (!isMobile || mobile) {
						action = new SilentRomUpdate(obj.getString("title"), obj.getString("subtitle"), items);
					} else {
						continue;
					}

					final RomUpdate romUpdate = action;
					// While a ROM download is already running, the new update is neither
					// registered with App nor started, but the loop still stops at this entry.
					if (!RomUpdate.isDownloading) {
						App.instance().setRomUpdate(romUpdate);
						romUpdate.execute();
					}

					break; // only the first applicable rom update is handled

				} catch (JSONException ex) {
					App.instance().logFirebaseEvent("upd_mgr_pra_failed");
				}
			}
		}

        // Parse map actions
        Log.i(LOGTAG, "Parse map actions");

        // Map actions are offered only off mobile networks; on mobile they are ignored for this
        // check.
        if (!isMobile) {
            JSONArray mapActions = Utilities.getJSONArray(fetchJson, "map_actions");
            if (mapActions != null) {

                Log.i(LOGTAG, "Map actions: " + mapActions.length());

                for (int pda_index = 0; pda_index < mapActions.length(); pda_index++) {
                    try {
                        JSONObject obj = mapActions.getJSONObject(pda_index);
                        String mapID = obj.getString("package_name");

                        JSONArray files = Utilities.getJSONArray(obj, "map_files");
                        ArrayList<MapActionItem> items = new ArrayList<>();
                        // Map item paths stay as the server sent them until MapAction.execute
                        // resolves them.
                        for (int index = 0; files != null && index < files.length(); index++) {
                            JSONObject action = files.getJSONObject(index);
                            MapActionItem item = new MapActionItem();
                            item.path = action.getString("path");
                            item.url = action.getString("url");
                            item.size = action.getLong("size");
                            items.add(item);
                        }

                        result.actions.add(new MapAction(obj.getString("title"), obj.getString("subtitle"), items, mapID));

                    } catch (JSONException ex) {
                        App.instance().logFirebaseEvent("upd_mgr_pma_failed");
                    }
                }
            }
        }

        // The badge shows only the user-facing actions, since silent work and notifications never
        // enter result.actions. The count is stored as badge_icon and passed to the launcher
        // through ShortcutBadger.
        SharedPreferences prefs = AppContextProvider.getInstance().getSharedPreferences(AppContextProvider.getInstance().getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("badge_icon", result.actions.size());
        editor.apply();
        ShortcutBadger.applyCount(AppContextProvider.getInstance(), result.actions.size());

        // Notifications are shown here and the list is cleared afterwards, so callers always get
        // an empty notifications list.
        for (final Action action : result.notifications) {

            App.instance().logFirebaseEvent("upd_mgr_show_notification");
            action.execute(UpdateManager_v3.this, getContext());
        }
        result.notifications.clear();

        // ProtectorCleanUpService is started after every successful check, once all actions have
        // been handled.
        Intent cleanUpIntent = new Intent(AppContextProvider.getContext(), ProtectorCleanUpService.class);
        AppContextProvider.getContext().startService(cleanUpIntent);

        result.status = CheckStatus.OK;
        App.instance().logFirebaseEvent("upd_mgr_check_success");
        addSCLapTime("finishing_time");
        return result;
    }

    /**
     * The same two-step exchange, limited to ROM updates. It reads no debug file, writes no trace,
     * sends no app, file, notification or map answers, and does no leftover cleanup when
     * rom_actions is empty.
     */
    public CheckResult checkRomOnly() {

        boolean isMobile = false;

        String httpServer = HANDSHAKE_SERVER;
        String fetchServer = FETCH_SERVER;

        isMobile = (Utilities.getNetConnectionState(AppContextProvider.getContext()) == Utilities.NetState.MOBILE);

        CheckResult result = new CheckResult();
        result.status = CheckStatus.ERROR;
        result.actions = new ArrayList<>();
        result.notifications = new ArrayList<>();

        Log.i(LOGTAG, "check started");

        Log.i(LOGTAG, "step 1: Handshake");

        JSONObject json = new JSONObject();

        try {
            json.put("update_level", getUpdateLevel());
            json.put("device_info", new JSONObject(mDeviceInfo));
            json.put("kernel_info", System.getProperty("os.version"));
        } catch (JSONException exception) {
            exception.printStackTrace();
            return result;
        }

        JSONObject handshakeJson = JSON.downloadJSON(httpServer, json);

        if (handshakeJson == null) {
            App.instance().logFirebaseEvent("upd_mgr_ro_handshake_null");
            return result;
        }

        Log.i(LOGTAG, "Parse json");
        String error = Utilities.getErrorFromJSON(handshakeJson);
        result.error_msg = null;

        if (error != null) {
            App.instance().logFirebaseEventFull("upd_mgr_ro_handshake_error", error);
            result.error_msg = error;
            return result;

        }

        App.instance().logFirebaseEvent("upd_mgr_ro_handshake_success");

        // The other handshake arrays are looked up but their results are discarded; only rom_info
        // decides what is sent.
        Utilities.getJSONArray(handshakeJson, "app_info");
        Utilities.getJSONArray(handshakeJson, "file_info");
        Utilities.getJSONArray(handshakeJson, "notification_info");
        JSONArray romInfo = Utilities.getJSONArray(handshakeJson, "rom_info");
        Utilities.getJSONArray(handshakeJson, "map_info");

        // Retrieve info from the system
        Log.i(LOGTAG, "Retrieve info from the system");
        String romInfoResp = null;
        String kernelInfoResp = null;
        if (romInfo != null) {
            romInfoResp = getRomInfo();
            kernelInfoResp = System.getProperty("os.version");
        }

        // Send the requested info back to the server
        Log.i(LOGTAG, "Step 2: Send the requested info back to the server");

        json = new JSONObject();

        // add the info to json
        try {
            json.put("update_level", getUpdateLevel());
            json.put("device_info", new JSONObject(mDeviceInfo));

            if (romInfoResp != null) {
                json.put("rom_info", romInfoResp);
                json.put("kernel_info", kernelInfoResp);
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
            return result;
        }

        JSONObject fetchJson = JSON.downloadJSON(fetchServer, json);

        if (fetchJson == null) {
            App.instance().logFirebaseEvent("upd_mgr_ro_fetch_null");
            Log.w(LOGTAG, "Download step2 failed");
            return result;
        }

        error = Utilities.getErrorFromJSON(fetchJson);

        if (error != null) {
            App.instance().logFirebaseEvent("upd_mgr_ro_fetch_error");
            return result;
        }

        App.instance().logFirebaseEvent("upd_mgr_ro_fetch_success");

        // Parse rom actions
        Log.i(LOGTAG, "Parse rom actions");
        JSONArray romActions = Utilities.getJSONArray(fetchJson, "rom_actions");
        if (romActions != null) {
            RomUtilities.saveServerJsonResponse(fetchJson.toString(), AppContextProvider.getContext());
            Log.i(LOGTAG, "Rom actions: " + romActions.length());
            // Selection matches check(): only the first applicable entry is handled, and it is not
            // started while another ROM download is running.
            for (int pra_index = 0; pra_index < romActions.length(); pra_index++) {
                try {
                    JSONObject obj = romActions.getJSONObject(pra_index);
                    JSONArray files = Utilities.getJSONArray(obj, "rom_action_items");
                    ArrayList<RomFile> items = new ArrayList<>();
                    for (int index = 0; files != null && index < files.length(); index++) {
                        JSONObject action = files.getJSONObject(index);
                        String path = action.getString("path");
                        path = Utilities.getRealPath(path);
                        String url = action.getString("url");
                        long size = action.getLong("size");
                        items.add(new RomFile(url, path, size));
                    }

                    boolean silent = getJSONString(obj, "silent", "0").equalsIgnoreCase("1");
                    boolean mobile = getJSONString(obj, "use_mobile_networks", "0").equalsIgnoreCase("1");

                    RomUpdate action;
                    if (Utilities.getDeviceType() == Utilities.DeviceType.TV) {
                        action = new TvRomUpdate(obj.getString("title"), obj.getString("subtitle"), items);
                    } else if (!silent) {
                        action = new NormalRomUpdate(obj.getString("title"), obj.getString("subtitle"), items);
                    } else if (!isMobile || mobile) {
                        action = new SilentRomUpdate(obj.getString("title"), obj.getString("subtitle"), items);
                    } else {
                        continue;
                    }

                    final RomUpdate romUpdate = action;
                    if (!RomUpdate.isDownloading) {
                        App.instance().setRomUpdate(romUpdate);
                        romUpdate.execute();
                    }

                    break; // only the first applicable rom update is handled

                } catch (JSONException ex) {
                    App.instance().logFirebaseEvent("upd_mgr_pra_failed");
                }
            }
        }
        // Only ROM updates are acted on, so OK with empty action and notification lists is the
        // normal result.
        result.status = CheckStatus.OK;
        App.instance().logFirebaseEvent("upd_mgr_ro_check_success");
        return result;
    }

    @Override
    public boolean breakDownload(String url) {
        // Always answers false to the downloader.
        return false;
    }

    @Override
    public void onDownloadData(String url, long size) {

    }

    @Override
    public void onDownloadFail(String url, String error) {

    }

    @Override
    public void onDownloadInfo(String url, long size) {

    }

    @Override
    public void onDownloadStart(String url) {

    }

    @Override
    public void onDownloadSuccess(String url) {

    }

    /**
     * @return the last known passive {@link Location}, or null if none is available
     */
    private Location getLocation() {
        final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!mLocationRequested) {
                mLocationRequested = true;
            }
            // The passive provider only hands back a cached fix obtained by other location
            // requests, so the result may be null or old; without location permission this call
            // raises SecurityException.
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } else {
            return null;
        }
    }

    /**
     * Synchronized together with setUpdating, so a reader on another thread sees the latest value.
     */
    public synchronized boolean isUpdating() {
        return mUpdating;
    }

    public synchronized void setUpdating(boolean Updating) {
        mUpdating = Updating;
    }

    public void setActionsForUpdate(List<Action> actionsForUpdate) {
        // The caller's list itself is stored and later cleared by update(), so the caller sees it
        // emptied.
        mActionsForUpdate = actionsForUpdate;
    }

    /**
     * Runs each queued action in order and then empties the queue. Because execute() only starts
     * services, mUpdating is true only while they are being started, not while the downloads run.
     * If an action throws, mUpdating stays true and the queue is left as it was.
     */
    public void update() {
        if (mActionsForUpdate.isEmpty()) {
            return;
        }

        setUpdating(true);

        for (Action action : mActionsForUpdate) {
            action.execute(this, getContext());
        }
        mActionsForUpdate.clear();

        setUpdating(false);
    }

}
