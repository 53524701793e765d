/*
 * Runs a once-a-day update check against a fixed server through an engine object, and turns the
 * result into system notifications. A caller gets the single shared instance, calls init with a
 * context (which also starts crash reporting and logs locale events), and then calls
 * checkForUpdates. The check reads and writes the last result code and the last-check time in a
 * private preferences file, and a failed or missing result forces a new check. Bits of the
 * returned code decide whether an update notification is posted and whether server-supplied
 * notifications are fetched and shown. Other helpers build a version string from build properties
 * and pick a policy link by language.
 */
package com.obvotix.updater;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obvotix.updater.defines.NotificationStatus;
import com.obvotix.updater.defines.NotificationType;
import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.local_notification;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class App {
    private static final String TAG = "App";

    /**
     * Created on the first call to instance(); mContext and notificationHelper stay null until
     * init runs on it.
     */
    private static App sInstance = null;
    private Context mContext;
    private long timestamp;
    private NotificationHelper notificationHelper;
    /**
     * Cache flag for googleServicesPresent: the package lookup runs only on the first call, and
     * later calls just return googlePresent.
     */
    private boolean firstRun = true;
    private boolean googlePresent;
    public static final String PREF_ENABLED = "prefEnabled";
    public static final String PREF_LAST_RESULT = "lastResult";
    public static final String PREF_TIMESTAMP = "timestamp";
    public static final String PREF_UPDATE_LEVEL= "prefUpdateLevel";
    public static final String SERVER_URL = "https://cdn.updater.example/sites/updaterv2/manage/updater.php";

    /**
     * The level is stored as a string, so it is parsed here. A missing key gives "0", and any
     * parse failure also leaves 0, which is then passed to the engine as the update level.
     */
    private int getUpdateLevel()
    {
        // Open the SharedPreferences
        SharedPreferences myPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        int value = 0;

        try {
            value = Integer.parseInt(myPrefs.getString(App.PREF_UPDATE_LEVEL,"0"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Returns -1 when nothing has been saved yet, which checkForUpdates treats like a failed run,
     * so the first use always checks.
     */
    public int loadLastResult()
    {
        // Open the SharedPreferences
        SharedPreferences myPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

        return myPrefs.getInt(App.PREF_LAST_RESULT,-1);
    }

    @SuppressLint("CommitPrefEdits")
    void saveLastResult(int result)
    {
        // Open the SharedPreferences
        SharedPreferences myPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

        // Get private mode editor to write to the sharedPreferences
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putInt(App.PREF_LAST_RESULT,result);
        // commit writes synchronously, so the value is stored before checkForUpdates continues;
        // its boolean result is not looked at.
        editor.commit();

    }

    long loadTimestamp()
    {
        // Open the SharedPreferences
        SharedPreferences myPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

        return myPrefs.getLong(App.PREF_TIMESTAMP,0);
    }

    @SuppressLint("CommitPrefEdits")
    void saveTimestamp()
    {
        // Open the SharedPreferences
        SharedPreferences myPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);

        // Get private mode editor to write to the sharedPreferences
        SharedPreferences.Editor editor = myPrefs.edit();
        // This is called only after a non-negative result, so a failed check leaves the previous
        // time in place.
        editor.putLong(App.PREF_TIMESTAMP, System.currentTimeMillis());
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearTimestamp()
    {
        // Writes 0 to the preferences file named literally mls_updater, reached through
        // AppContextProvider rather than mContext, so it does not need init to have run.
        SharedPreferences myPrefs = AppContextProvider.getContext().getSharedPreferences(
                "mls_updater", Context.MODE_PRIVATE);

        // Get private mode editor to write to the sharedPreferences
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putLong(App.PREF_TIMESTAMP, 0);
        editor.commit();
    }

    /**
     * Uses mContext, so init must have run first; a missing service and no active network both
     * give false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }

        return false;
    }

    public void checkForUpdates(boolean showNotification)
    {
        // Check if we have Internet
        if (!isOnline())
        {
            // Storing -1 makes the next call ignore the saved timestamp and check again.
            saveLastResult(-1);
            Log.e(TAG,"No internet connection. Aborting.");
            return;
        }

        // Force a re-check if the previous run was unsuccessful
        if (loadLastResult() < 0)
        {
            Log.w(TAG,"Last check was unsuccessful, resetting timestamp");
            timestamp = 0L;
        } else
        {
            timestamp = loadTimestamp();
            if (timestamp == 0L)
            {
                Log.i(TAG,"Timestamp is zero");
            } else
            {
                Date date = new Date(timestamp);
                String strDateFormat = "MMM dd, yyyy HH:mm:ss";
                DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
                String formattedDate = dateFormat.format(date);
                Log.i(TAG,"Last check: " + formattedDate);
            }
        }

        // 24*60*60*1000 = 86,400,000 ms, which fits in an int. Example: a check 10 hours ago gives
        // 36,000,000, so nothing happens. A zero timestamp gives the whole current time, so it
        // always passes.
        if (System.currentTimeMillis() - timestamp > 24 * 60 * 60 * 1000)
        {
            Log.d(TAG,"Based on last timestamp, we need to re-check");

            int result = 0;
            EngineInterface engine = new EngineInterface();
            String version = engine.getEngineVersion();
            Log.i(TAG,"Updater engine v." + version);

            result = engine.checkForUpdates(mContext,App.SERVER_URL,
                    getUpdateLevel(),true);
            // The raw code is saved even when negative, so a failure forces the next call to check
            // regardless of the timestamp.
            saveLastResult(result);

            if  (result >= 0)
            {
                saveTimestamp();
                Log.i(TAG, "Check completed");
                // Bit 0 of the result triggers the update notification. For example, result 5 sets
                // bits 0 and 2, so both this block and the server-notification block below run.
                if (((result & 1) == 1) && showNotification)
                {
                    Intent intent = new Intent(mContext.getApplicationContext(), MenuActivity.class);
                    // The dont_check extra is handed to MenuActivity. FLAG_CANCEL_CURRENT replaces
                    // any earlier pending intent with request code 0, so the new extras are the
                    // ones delivered.
                    intent.putExtra("dont_check",true);

                    Notification.Builder builder = App.instance().createNotification(mContext.getString(R.string.app_name), mContext.getString(R.string.rom_update_available),1);
                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.setOngoing(true);
                    builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT));
                    // The fixed id 10000 means repeated checks replace the same ongoing
                    // notification instead of stacking new ones.
                    App.instance().showNotification(10000,builder);
                }
                if  ((result & 4) == 4)
                {
                    // Get notifications from the server and process them correspondingly
                    SharedPreferences myPrefs = mContext.getSharedPreferences(mContext.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
                    // Bit 2 alone is not enough: server notifications are fetched only when the
                    // showAdsPreference flag is true, and it defaults to false.
                    boolean run = myPrefs.getBoolean("showAdsPreference", false);
                    if (run) {
                        checkNotifications(mContext);
                    }
                }
            } else
                Log.e(TAG,"Error:" + String.valueOf(result));

        }  else
        {
            Log.i(TAG, "Based on last timestamp, we don't need to re-check.");
        }
    }

    private App() {

    }

    /**
     * Lazily creates the shared instance; the object has no context until init is called on it.
     */
    public static App instance()
    {
        if (sInstance == null)
        {
            sInstance = new App();
        }
        return sInstance;
    }

    public String getPolicyUrl()
    {
        String url = "https://www.policy.example/en/blog/post/politiki-asfaleias/";
        String lang = Locale.getDefault().getLanguage();
        // Only the el and sr language codes get their own pages; every other language keeps the
        // first link.
        if (lang.equalsIgnoreCase("el"))
            url = "https://www.policy.example/gr/blog/post/politiki-asfaleias/";
        else if (lang.equalsIgnoreCase("sr"))
            url = "https://www.policy.example/rs/blog/post/politiki-asfaleias/";

        return url;
    }

    public boolean canUseSensitiveData()
    {
        SharedPreferences myPrefs = AppContextProvider.getContext().getSharedPreferences("mls_updater", Context.MODE_PRIVATE);
        return myPrefs.getBoolean("sensitiveData", false);
    }

    public String getExtraVersionNumber()
    {
        // Formats the build time as yyyyMMdd in UTC with a US locale, so the digits are ASCII and
        // do not depend on the device time zone. As an eight-digit number it compares in calendar
        // order against the threshold.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoDate = sdf.format(Build.TIME);
        int ext = Integer.parseInt(isoDate);
        if (ext > 20171112) {
            Log.i(TAG, "Extra numbers added");
            return ("." + isoDate);
        } else
        {
            Log.i(TAG,"Extra numbers ignored");
            return("");
        }
    }

    public String getRomVersion() {
        int i = 0;
        String release = Build.DISPLAY;
        Log.i(TAG,"Try new versioning...");

        // A display string that ends in a digit just gets the suffix appended. For "ABC1.2-beta",
        // the loop walks back from the final 'a' to '2', i moves one past it, and the result is
        // "ABC1.2" + suffix + "-beta".
        if (Character.isDigit(release.charAt(release.length() - 1))) {
            return release + getExtraVersionNumber();
        } else {
            i = release.length() - 1;
            // Index 0 is never tested, so when no digit is found the loop stops at 0 and the
            // suffix goes after the first character.
            while (i > 0) {
                if (Character.isDigit(release.charAt(i))) {
                    break;
                } else {
                    i--;
                }
            }
            i++;
            return release.substring(0, i) + getExtraVersionNumber() + release.substring(i, release.length());
        }
    }

    private boolean googleServicesPresent() {
        if (firstRun){
            firstRun = false;
            try {
                // A NameNotFoundException means the package is absent; otherwise presence also
                // requires a positive versionCode.
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo("com.android.vending", 0);
                Log.e(TAG,"Play Store:" + String.valueOf(pInfo.versionCode));
                if (mContext.getPackageManager().getPackageInfo("com.android.vending", 0).versionCode > 0)
                    googlePresent = true;
                else
                    googlePresent = false;
            }catch(PackageManager.NameNotFoundException e) {
                googlePresent = false;
            }
        }

        return googlePresent;
    }

    public void checkNotifications(Context context)
    {
        EngineInterface engine = new EngineInterface();
        ArrayList<local_notification> notifications = engine.getNotifications(context);
        if (notifications == null)
            return;

        // Only entries in state NEW are handled, and each handled entry is given a status other
        // than NEW, which this test skips.
        for (local_notification local : notifications)
        {
            if (local.status == NotificationStatus.NEW)
            {
                if (local.type == NotificationType.SIMPLE_MESSAGE) // Notification message
                {
                    // Plain messages use level 1 and are marked READED, while the link and app
                    // types below are marked SHOW.
                    showNotification(local.id, local.title, local.text,1);
                    engine.updateNotificationStatus(context, local.id,NotificationStatus.READED);
                } else if (local.type == NotificationType.SHOW_URL) // Web Link Action Button
                {
                    engine.updateNotificationStatus(context, local.id,NotificationStatus.SHOW);

                    Intent openInBrowser = new Intent(Intent.ACTION_VIEW);
                    // For this type the text field carries the URL that the notification opens
                    // with ACTION_VIEW.
                    openInBrowser.setData(Uri.parse(local.text));
                    PendingIntent pending = PendingIntent.getActivity(context, 0, openInBrowser, 0);
                    Notification.Builder builder = App.instance().createNotification(context.getResources().getString(R.string.app_name), local.title, 1);
                    builder.setContentIntent(pending);
                    App.instance().showNotification(local.id,builder);

                } else if (local.type == NotificationType.OPEN_APP) // Application Action Button
                {
                    engine.updateNotificationStatus(context, local.id,NotificationStatus.SHOW);

                    Intent intent = new Intent();

                    // Text of the form package$Class names an activity, and the class is taken as
                    // relative to the package: "com.foo$Main" gives package com.foo and class
                    // com.foo.Main. Text without $ is treated as a package name.
                    if (local.text.contains("$"))
                    {
                        int index = local.text.indexOf("$");
                        String packageName = local.text.substring(0,index);

                        String className = local.text.substring(index + 1, local.text.length());
                        intent.setComponent(new ComponentName(packageName, packageName + "." + className));
                    } else {  // Launch the package's default activity

                        // getLaunchIntentForPackage returns null when the package has no launch
                        // activity or is not installed. The check below handles that by posting a
                        // notification with no tap action.
                        intent = context.getPackageManager().getLaunchIntentForPackage(local.text);
                    }
                    Notification.Builder builder = App.instance().createNotification(context.getResources().getString(R.string.app_name), local.title, 1);
                    if (intent != null)
                    {
                        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
                        builder.setContentIntent(pending);
                    } else
                    {
                        Log.e(TAG,"Cannot set pending Intent");
                    }
                    App.instance().showNotification(local.id, builder);
                } else
                {
                    // Unknown types are still marked SHOW, so they leave the NEW state, but no
                    // notification is shown for them.
                    Log.e(TAG,"Unknown notification type:" + String.valueOf(local.type));
                    engine.updateNotificationStatus(context, local.id,NotificationStatus.SHOW);
                }
            }
        }
    }

    /**
     * Returns null before init, since the helper is created there. Level 1 maps to high, -1 maps
     * to low, and every other value maps to default.
     */
    public Notification.Builder createNotification(String title, String message, int level)
    {
        if (notificationHelper == null)
            return null;

        if (level == 1) {
            return notificationHelper.getNotificationHigh(title,message);
        } else if (level == -1) {
            return notificationHelper.getNotificationLow(title,message);
        } else {
            return notificationHelper.getNotificationDefault(title, message);
        }
    }

    public void cancelNotification(int id)
    {
        if (notificationHelper != null)
            notificationHelper.cancel(id);
    }

    public void showNotification(int id, String title, String message, int level)
    {
        // Both showNotification overloads do nothing until init has created the helper.
        if (notificationHelper != null)
            notificationHelper.notify(id,createNotification(title, message, level));
    }

    public void showNotification(int id, Notification.Builder builder)
    {
        if (notificationHelper != null)
        {
            builder.build();
            notificationHelper.notify(id,builder);
        }
    }

    /**
     * Same test as isOnline() but with a caller-supplied context, so it works without init.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public boolean init(Context context)
    {
        mContext = context;
        // Both fields must be set here before any method that reads mContext or posts
        // notifications is called.
        notificationHelper = new NotificationHelper(context);

        // Crash reporting is started first because the Crashlytics calls below go through it.
        Fabric.with(context, new Crashlytics());

        // The device model, not a per-user value, is used as the user identifier.
        Crashlytics.setUserIdentifier(Build.MODEL);

        // Log locale information
        logFirebaseEvent("INIT");
        logFirebaseEvent("LOCALE_COUNTRY",Locale.getDefault().getCountry());
        logFirebaseEvent("LOCALE_LANG", Locale.getDefault().getLanguage());

        return true;
    }

    public void logFirebaseEvent(String message)
    {
        Crashlytics.log(message);
    }

    public void logFirebaseEvent(String id, String message)
    {
        // Passes priority 0 and uses the id as the log tag.
        Crashlytics.log(0, id, message);
    }
}
