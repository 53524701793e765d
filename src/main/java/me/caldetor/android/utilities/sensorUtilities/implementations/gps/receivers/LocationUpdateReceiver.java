/*
 * Keeps the most recent location carried by broadcasts whose action equals Action, in a static
 * field that every instance shares, and hands it back through getCurrentLocation.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.gps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationUpdateReceiver extends BroadcastReceiver {
    public static final int RequestCode = 200;
    /**
     * Action string that onReceive requires; intents with any other action are ignored.
     */
    public static final String Action = "SensorLibrary.GPS.LocationUpdateReceiver";
    private static Location currentLocation;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction().contentEquals(Action)) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Only a non-null location under KEY_LOCATION_CHANGED replaces the stored
                    // value, so other broadcasts leave the previous fix in place.
                    if (extras.containsKey(LocationManager.KEY_LOCATION_CHANGED)) {
                        Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
                        if (location != null) {
                            currentLocation = location;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until a location broadcast has arrived; any instance sees the fix received by
     * any other.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }
}
