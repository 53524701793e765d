/*
 * Registers a LocationUpdateReceiver for its own action and asks the shadowed LocationManager to
 * deliver GPS updates through a PendingIntent broadcast to that action. A simulated location
 * therefore reaches the receiver by the same route as a real one.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.gps.receivers;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateReceiverTest {
    /**
     * Only the latitude is set, the one field the test compares.
     */
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void keepsTheLastLocationTheLocationManagerSends() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the GPS location request is permitted.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationUpdateReceiver receiver = new LocationUpdateReceiver();
        app.registerReceiver(receiver, new IntentFilter(LocationUpdateReceiver.Action), Context.RECEIVER_NOT_EXPORTED);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // FLAG_MUTABLE lets the location manager add the location extra to the intent when it
        // fires.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, PendingIntent.getBroadcast(app,
                LocationUpdateReceiver.RequestCode, new Intent(LocationUpdateReceiver.Action), PendingIntent.FLAG_MUTABLE));

        shadowOf(locations).simulateLocation(at(48.1));
        // Broadcasts are delivered on the main looper, which must be idled before the receiver
        // sees the location.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, receiver.getCurrentLocation().getLatitude(), 0);

        // a broadcast without a location, or of another action, keeps the last one
        app.sendBroadcast(new Intent(LocationUpdateReceiver.Action));
        shadowOf(Looper.getMainLooper()).idle();
        receiver.onReceive(app, new Intent("other").putExtra(LocationManager.KEY_LOCATION_CHANGED, at(1)));
        assertEquals(48.1, receiver.getCurrentLocation().getLatitude(), 0);
    }
}
