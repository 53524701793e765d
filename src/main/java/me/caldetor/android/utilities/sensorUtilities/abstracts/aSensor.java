/*
 * Abstract base for sensor helpers: each keeps the context it was built with, returns its readings
 * as a Bundle from getData, and frees what it registered in cleanUp.
 */
package me.caldetor.android.utilities.sensorUtilities.abstracts;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the sensor helpers: keeps the context they work in, hands out their readings and
 * releases what they registered.
 */
public abstract class aSensor {
    protected final Context baseContext;

    public aSensor(Context context) {
        this.baseContext = context;
    }

    public abstract Bundle getData();

    public abstract void cleanUp();
}
