/*
 * Reads a one-off snapshot of the battery state and returns it as a Bundle keyed by the public
 * constants below. getData takes the sticky ACTION_BATTERY_CHANGED intent and turns its level into
 * a percentage. It maps health, status and plug codes to fixed English strings, and copies
 * technology, temperature and voltage across. Nothing is registered, so calls may come in any
 * order and cleanUp has nothing to release.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import me.caldetor.android.utilities.sensorUtilities.abstracts.aSensor;

public class Battery extends aSensor {
    /**
     * Keys that callers use to read getData's result; each value is a String except level,
     * temperature and voltage, which are ints.
     */
    public static final String BatteryHealthKey = "BatteryHealthKey";
    public static final String BatteryLevelKey = "BatteryLevelKey";
    public static final String BatteryStatusKey = "BatteryStatusKey";
    public static final String BatteryTechnologyKey = "BatteryTechnologyKey";
    public static final String BatteryTemperatureKey = "BatteryTemperatureKey";
    public static final String BatteryVoltageKey = "BatteryVoltageKey";
    public static final String BatteryChargingTypeKey = "BatteryChargingTypeKey";

    public Battery(Context context) {
        super(context);
    }

    @Override
    public Bundle getData() {
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if none has been sent; in that case, or when the
        // intent has no extras, the returned Bundle is empty.
        Intent batteryStatus = baseContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Bundle returnBundle = new Bundle();
        if (batteryStatus != null) {
            Bundle extras = batteryStatus.getExtras();
            if (extras != null) {
                // The level is only computed when both extras are present, because the percentage
                // needs the scale; otherwise it is stored as -1.
                if (extras.containsKey(BatteryManager.EXTRA_LEVEL) && extras.containsKey(BatteryManager.EXTRA_SCALE)) {
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The percentage is level over scale, rounded: level 45 with scale 50 gives
                    // 0.9 × 100 = 90.
                    returnBundle.putInt(BatteryLevelKey, Math.round(level / (float) scale * 100));
                } else {
                    returnBundle.putInt(BatteryLevelKey, -1);
                }

                int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                // Any code outside the listed health constants, including the -1 used when the
                // extra is missing, is reported as Unknown, the same as BATTERY_HEALTH_UNKNOWN.
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_COLD:
                        returnBundle.putString(BatteryHealthKey, "Cold");
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        returnBundle.putString(BatteryHealthKey, "Dead");
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        returnBundle.putString(BatteryHealthKey, "Good");
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        returnBundle.putString(BatteryHealthKey, "Overheated");
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        returnBundle.putString(BatteryHealthKey, "Overvoltaged");
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        returnBundle.putString(BatteryHealthKey, "Unknown");
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        returnBundle.putString(BatteryHealthKey, "Unspecified Failure");
                        break;
                    default:
                        returnBundle.putString(BatteryHealthKey, "Unknown");
                        break;
                }

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Status follows the same rule: unlisted codes and a missing extra (-1) both give
                // Unknown.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        returnBundle.putString(BatteryStatusKey, "Charging");
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        returnBundle.putString(BatteryStatusKey, "Discharging");
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        returnBundle.putString(BatteryStatusKey, "Full");
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        returnBundle.putString(BatteryStatusKey, "Not Charging");
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        returnBundle.putString(BatteryStatusKey, "Unknown");
                        break;
                    default:
                        returnBundle.putString(BatteryStatusKey, "Unknown");
                        break;
                }

                // Sometimes the battery technology string is not present.
                if (extras.containsKey(BatteryManager.EXTRA_TECHNOLOGY)) {
                    returnBundle.putString(BatteryTechnologyKey, batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
                } else {
                    returnBundle.putString(BatteryTechnologyKey, "Unknown");
                }

                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, rounded to whole degrees:
                // 287 gives 29. A missing extra (-1) gives 0.
                returnBundle.putInt(BatteryTemperatureKey, Math.round(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f));
                // Voltage is copied as given, in millivolts per BatteryManager, with -1 when the
                // extra is missing.
                returnBundle.putInt(BatteryVoltageKey, batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));

                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // EXTRA_PLUGGED is 0 when running on battery; that value, a missing extra (-1) and
                // any source not listed here all give Not Connected.
                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        returnBundle.putString(BatteryChargingTypeKey, "AC");
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        returnBundle.putString(BatteryChargingTypeKey, "USB");
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        returnBundle.putString(BatteryChargingTypeKey, "Wireless");
                        break;
                    default:
                        returnBundle.putString(BatteryChargingTypeKey, "Not Connected");
                        break;
                }
            }
        }
        return returnBundle;
    }

    /**
     * Empty because getData only reads a sticky intent and leaves no receiver or listener behind
     * to release.
     */
    @Override
    public void cleanUp() {

    }
}
