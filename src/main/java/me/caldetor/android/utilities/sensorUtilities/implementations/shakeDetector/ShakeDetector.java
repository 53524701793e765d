/*
 * Counts shakes from the accelerometer. The constructor registers a ShakeDetectorListener, which
 * sends a ShakeDetectionAction broadcast carrying the running count under ShakeCountKey each time
 * a shake is counted. getData returns that count on demand, and cleanUp unregisters the listener,
 * after which the count stops changing.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.shakeDetector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import me.caldetor.android.utilities.sensorUtilities.abstracts.aSensor;
import me.caldetor.android.utilities.sensorUtilities.implementations.shakeDetector.listeners.ShakeDetectorListener;

public class ShakeDetector extends aSensor {
    public static final String ShakeCountKey = "ShakeCountKey";
    /**
     * Action of the broadcast the listener sends for each counted shake; receivers read the count
     * with ShakeCountKey.
     */
    public static final String ShakeDetectionAction = "SensorPackage.ShakeDetectionAction";

    private final SensorManager sensorManager;
    private final ShakeDetectorListener shakeDetectListener;

    public ShakeDetector(Context context) {
        super(context);
        sensorManager = (SensorManager) baseContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener gets the inherited base context so that it can send its broadcasts.
        shakeDetectListener = new ShakeDetectorListener(baseContext);
        sensorManager.registerListener(shakeDetectListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public Bundle getData() {
        Intent dataIntent = new Intent();
        dataIntent.putExtra(ShakeCountKey, shakeDetectListener.getShakeCount());
        return  dataIntent.getExtras();
    }

    @Override
    public void cleanUp() {
        sensorManager.unregisterListener(shakeDetectListener);
    }
}
