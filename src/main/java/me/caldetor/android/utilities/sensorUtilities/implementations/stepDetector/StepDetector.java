/*
 * Exposes the step detector sensor through the aSensor interface. The constructor registers a
 * StepDetectorListener on the default step detector at normal delay, getData wraps the listener's
 * step count in a Bundle under StepCountKey, and cleanUp unregisters the listener. Steps are only
 * seen between construction and cleanUp.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.stepDetector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import me.caldetor.android.utilities.sensorUtilities.abstracts.aSensor;
import me.caldetor.android.utilities.sensorUtilities.implementations.stepDetector.listeners.StepDetectorListener;

public class StepDetector extends aSensor {
    public static final String StepCountKey = "StepCount";

    private final SensorManager sensorManager;
    private final StepDetectorListener stepDetectorListener;

    /**
     * TYPE_STEP_DETECTOR needs API 19, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public StepDetector(Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        stepDetectorListener = new StepDetectorListener();
        sensorManager.registerListener(stepDetectorListener, stepDetectorSensor , SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public Bundle getData() {
        // The Bundle comes from a bare Intent's extras, so it holds only the StepCountKey entry.
        Intent dataIntent = new Intent();
        dataIntent.putExtra(StepCountKey, stepDetectorListener.getStepCount());
        return  dataIntent.getExtras();
    }

    @Override
    public void cleanUp() {
        sensorManager.unregisterListener(stepDetectorListener);
    }
}
