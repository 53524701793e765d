package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric crash-reporting SDK, which no registry serves: with() only notes the
 * kits started; their reports go to the Android log.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i(TAG, "Kit started: " + kit.getClass().getSimpleName());
        return new Fabric();
    }
}
