/*
 * Exposes the heart-rate sensor through the aSensor interface. The constructor registers a
 * HeartRateListener on the default heart-rate sensor at normal delay, getData reads the listener's
 * current value on demand, and cleanUp unregisters the listener. Readings only arrive between
 * construction and cleanUp.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.heartRate;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import me.caldetor.android.utilities.sensorUtilities.abstracts.aSensor;
import me.caldetor.android.utilities.sensorUtilities.implementations.heartRate.listeners.HeartRateListener;

public class HeartRate extends aSensor {
    public static final String HeartRateKey = "HeartRate";

    private final SensorManager sensorManager;
    private final HeartRateListener heartRateListener;

    /**
     * TYPE_HEART_RATE needs API 20, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    public HeartRate(Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor HRM = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        heartRateListener = new HeartRateListener();
        sensorManager.registerListener(heartRateListener, HRM , SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public Bundle getData() {
        // A bare Intent is used to build the Bundle; getExtras returns the extras it holds, here
        // the single HeartRateKey entry.
        Intent dataIntent = new Intent();
        dataIntent.putExtra(HeartRateKey, heartRateListener.getHeartRateCount());
        return  dataIntent.getExtras();
    }

    @Override
    public void cleanUp() {
        sensorManager.unregisterListener(heartRateListener);
    }
}
