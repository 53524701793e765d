package me.caldetor.android.utilities.loggerUtility;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.UUID;

import me.caldetor.android.utilities.LibrarySettings;
import me.caldetor.android.utilities.SettingsKeys;
import me.caldetor.android.utilities.generalUtilities.DeviceInfo;

/**
 * @brief Class for firebase analytics.
 * Call the constructor from the class that extends the Application class
 */
public class Firebase {
    private final Context baseContext;
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Static, so it reflects the most recent constructor call; it stays false until a Firebase
     * instance is built. LoggerAbstract reads it to choose between FirebaseCrash and logcat.
     */
    private static boolean isEnabled;

    /**
     * Constructor that connects to the FireBase services
     *
     * @param context Application's context
     */
    @RequiresPermission(allOf = {Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})
    public Firebase(Context context) {
        baseContext = context;
        // True only if a FirebaseApp already exists for this context when the constructor runs. An
        // app initialized later is not seen until another instance is constructed.
        isEnabled = FirebaseApp.getApps(baseContext).size() > 0;

        //Initialize firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // A stored ID is reused so the user keeps the same ID across launches. A random UUID is
        // generated and stored only when the ID is missing or empty.
        String userID = LibrarySettings.getString(SettingsKeys.Firebase.FIREBASE_USER_ID);
        if (userID == null || userID.isEmpty()) {
            userID = UUID.randomUUID().toString();
            this.setUserID(userID);
        }

        //Add some custom properties and tags to the user
        firebaseAnalytics.setUserProperty("Manufacturer", DeviceInfo.getDeviceManufacturer());
        // "%s" turns whatever the version value is into text, so a null value becomes "null"
        // rather than throwing.
        firebaseAnalytics.setUserProperty("Play_Services", String.format(Locale.getDefault(), "%s", DeviceInfo.getPlayServicesVersion()));

        Point screenSizeInPixel = DeviceInfo.getScreenSizeInPixel(baseContext);
        // Reported as width x height in pixels, for example "1080x1920".
        firebaseAnalytics.setUserProperty("Screen_Size", String.format(Locale.getDefault(), "%sx%s", screenSizeInPixel.x, screenSizeInPixel.y));

        //Check the availability of the google play services; the result is not used.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(baseContext);
    }

    /**
     * Allows the change of user (or User ID).
     * This might be useful if the user logs out later.
     *
     * @param userID A custom user ID
     */
    public void setUserID(String userID) {
        // Analytics is updated and the ID is also persisted, so the next constructor finds it and
        // does not generate a new one.
        firebaseAnalytics.setUserId(userID);
        LibrarySettings.getInstance(baseContext).setString(SettingsKeys.Firebase.FIREBASE_USER_ID, userID);
    }

    public static boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Logs an event to firebase without parameters
     *
     * @param eventID The event's ID
     */
    public void log(String eventID) {
        this.log(eventID, null);
    }

    /**
     * Logs an event to firebase with parameters
     *
     * @param eventID        The event's ID
     * @param eventArguments Arguments for this event.
     */
    public void log(String eventID, @Nullable Bundle eventArguments) {
        firebaseAnalytics.logEvent(eventID, eventArguments);
    }

    /**
     * Adds a custom tag to the analytics service.
     * @param propertyName The name of the property
     * @param propertyValue The value of the property
     */
    public void addExtraProperties(String propertyName, String propertyValue){
        firebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }
}
