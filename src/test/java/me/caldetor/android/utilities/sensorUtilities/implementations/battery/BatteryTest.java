/*
 * Feeds Battery sticky ACTION_BATTERY_CHANGED broadcasts and checks the Bundle it builds from
 * them. The Bundle holds a level scaled to a percentage, the temperature in whole degrees,
 * readable names for the coded fields, and fallbacks when extras are absent.
 */
package me.caldetor.android.utilities.sensorUtilities.implementations.battery;

import static android.os.BatteryManager.*;
import static me.caldetor.android.utilities.sensorUtilities.implementations.battery.Battery.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    @Test
    public void readsTheStickyBatteryBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Battery battery = new Battery(app);
        // With no sticky broadcast yet, the Bundle is empty. The later reads show that the
        // broadcast is looked up on each getData call, not at construction.
        assertTrue(battery.getData().isEmpty());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 45).putExtra(EXTRA_SCALE, 50)
                .putExtra(EXTRA_HEALTH, BATTERY_HEALTH_GOOD).putExtra(EXTRA_STATUS, BATTERY_STATUS_CHARGING).putExtra(EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(EXTRA_TEMPERATURE, 287).putExtra(EXTRA_VOLTAGE, 4100).putExtra(EXTRA_PLUGGED, BATTERY_PLUGGED_USB));
        Bundle data = battery.getData();
        // 45 on a scale of 50 gives 45 × 100 / 50 = 90 %.
        assertEquals(90, data.getInt(BatteryLevelKey));
        // 287 tenths of a degree is 28.7 °C, which comes out as 29, so the value is rounded rather
        // than truncated.
        assertEquals(29, data.getInt(BatteryTemperatureKey));
        assertEquals(4100, data.getInt(BatteryVoltageKey));
        assertEquals("Good Charging Li-ion USB", data.getString(BatteryHealthKey) + " " + data.getString(BatteryStatusKey) + " "
                + data.getString(BatteryTechnologyKey) + " " + data.getString(BatteryChargingTypeKey));

        // missing extras
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_STATUS, BATTERY_STATUS_FULL));
        data = battery.getData();
        assertEquals(-1, data.getInt(BatteryLevelKey));
        assertEquals(-1, data.getInt(BatteryVoltageKey));
        // Missing int extras give −1, including the level even though the scale is missing. Health
        // and technology read "Unknown", and a missing plug type reads "Not Connected".
        assertEquals("Unknown Full Unknown Not Connected", data.getString(BatteryHealthKey) + " " + data.getString(BatteryStatusKey) + " "
                + data.getString(BatteryTechnologyKey) + " " + data.getString(BatteryChargingTypeKey));
    }
}
