/*
 * Sends accelerometer readings to a ShakeDetector through Robolectric's sensor manager shadow. It
 * checks how many shakes are counted and broadcast under the library's default threshold and
 * timing.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.shakeDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.List;

import me.caldetor.android.utilities.LibrarySettings;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;

    /**
     * g is in multiples of Earth's gravity, placed on the y axis; 1 is what a phone at rest reads.
     */
    private void shake(float g) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, g * SensorManager.GRAVITY_EARTH, 0}).build());
    }

    @Test
    public void countsShakesOverTheThresholdAndOutsideTheSlopAndBroadcastsThem() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        LibrarySettings.getInstance(app); // settings set up, without the shake keys: defaults apply
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        ShakeDetector detector = new ShakeDetector(app);

        // At 1 g the reading stays under the threshold, so nothing is counted.
        shake(1); // at rest
        assertEquals(0, detector.getData().getInt(ShakeDetector.ShakeCountKey));
        shake(4);
        // The second 4 g reading arrives at once after the first, inside the slop window, so it is
        // not counted again.
        shake(4);
        assertEquals(1, detector.getData().getInt(ShakeDetector.ShakeCountKey));
        // The test relies on the default window being shorter than 300 ms, so the next reading
        // counts as a new shake.
        Thread.sleep(300);
        shake(4);
        assertEquals(2, detector.getData().getInt(ShakeDetector.ShakeCountKey));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // There is one broadcast per counted shake, each carrying the running count.
        assertEquals(2, sent.size());
        assertEquals(ShakeDetector.ShakeDetectionAction, sent.get(1).getAction());
        assertEquals(2, sent.get(1).getIntExtra(ShakeDetector.ShakeCountKey, 0));

        // cleanUp must unregister the detector's sensor listener.
        detector.cleanUp();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
