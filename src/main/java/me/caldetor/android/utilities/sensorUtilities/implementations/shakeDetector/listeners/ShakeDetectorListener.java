/*
 * Turns accelerometer events into a shake count. Each event's magnitude in g is compared with a
 * threshold, counted shakes must be at least the slop time apart, and the count restarts after a
 * long quiet gap. Each counted shake updates ShakeCount, which ShakeDetector.getData reads, and is
 * broadcast with ShakeDetector's action and key. The threshold and timings are read from
 * LibrarySettings once, when the class is loaded, so later changes to the settings do not reach
 * it.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.shakeDetector.listeners;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import me.caldetor.android.utilities.LibrarySettings;
import me.caldetor.android.utilities.SettingsKeys;
import me.caldetor.android.utilities.sensorUtilities.implementations.shakeDetector.ShakeDetector;

public class ShakeDetectorListener implements SensorEventListener {

    /**
     * Each setting falls back to its default when the LibrarySettings lookup returns its unset
     * value: Integer.MIN_VALUE, or for the float also Float.MIN_VALUE (no settings instance). The
     * defaults are 3.1 g, 250 ms slop and a 5000 ms reset.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY =
            LibrarySettings.getFloat(SettingsKeys.ShakeDetectorListener.SHAKE_THRESHOLD_GRAVITY) == Float.MIN_VALUE ||
            LibrarySettings.getFloat(SettingsKeys.ShakeDetectorListener.SHAKE_THRESHOLD_GRAVITY) == Integer.MIN_VALUE ?
            3.1f :
            LibrarySettings.getFloat(SettingsKeys.ShakeDetectorListener.SHAKE_THRESHOLD_GRAVITY);
    /**
     * Minimum gap between two counted shakes, in milliseconds.
     */
    private static final int SHAKE_SLOP_TIME_MS =
            LibrarySettings.getInt(SettingsKeys.ShakeDetectorListener.SHAKE_SLOP_TIME_MS) == Integer.MIN_VALUE ?
            250 :
            LibrarySettings.getInt(SettingsKeys.ShakeDetectorListener.SHAKE_SLOP_TIME_MS);
    /**
     * A shake arriving more than this many milliseconds after the last counted one starts the
     * count again from 1.
     */
    private static final int SHAKE_COUNT_RESET_TIME_MS =
            LibrarySettings.getInt(SettingsKeys.ShakeDetectorListener.SHAKE_COUNT_RESET_TIME_MS) == Integer.MIN_VALUE ?
            5000 :
            LibrarySettings.getInt(SettingsKeys.ShakeDetectorListener.SHAKE_COUNT_RESET_TIME_MS);
    private final Context BaseContext;

    /**
     * Time of the last counted shake; it starts at 0, so the first shake always passes the slop
     * check and resets the count, giving 1.
     */
    private long ShakeTimestamp;
    private int ShakeCount = 0;

    public int getShakeCount() {
        return ShakeCount;
    }

    public ShakeDetectorListener(Context baseContext) {
        this.BaseContext = baseContext;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing each axis by standard gravity gives g units: a device at rest reads about (0,
        // 0, 9.81) m/s², a magnitude near 1 g, well below the 3.1 g default.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        float gForce = (float) Math.sqrt(x * x + y * y + z * z);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            // With the defaults, shakes at 1000 and 1100 ms count once, since 1000 + 250 > 1100; a
            // shake at 7000 ms after a last count at 1000 resets the count, since 1000 + 5000 <
            // 7000.
            final long now = System.currentTimeMillis();
            // ignore shake events too close to each other
            if (ShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }

            // reset the shake count after SHAKE_COUNT_RESET_TIME_MS of no shakes
            if (ShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                ShakeCount = 0;
            }

            ShakeTimestamp = now;
            ShakeCount++;

            // The broadcast carries the count after the increment, so the first shake in a series
            // is sent as 1.
            Intent shakedIntent = new Intent();
            shakedIntent.setAction(ShakeDetector.ShakeDetectionAction);
            shakedIntent.putExtra(ShakeDetector.ShakeCountKey, ShakeCount);

            BaseContext.sendBroadcast(shakedIntent);
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes do not affect the count.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
