/*
 * Checks CPULoad's difference of two cumulative counter snapshots, and the totals and percentage
 * derived from it.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPULoadTest {
    @Test
    public void loadDifferenceGivesTheShareUsedOverTheInterval() {
        CPULoad older = new CPULoad(10, 0, 5, 100, 5, 0, 0, 0, 0, 0);
        CPULoad newer = new CPULoad(40, 0, 5, 160, 15, 0, 0, 0, 0, 0);
        // The differences are 30, 0, 0, 60 and 10, totalling 100; the fourth and fifth make up the
        // idle 70, so 30 of 100 gives 30 %.
        CPULoad interval = newer.getLoadDifference(older);
        assertEquals(100, interval.TotalCPU());
        assertEquals(70, interval.TotalIdle());
        assertEquals(30f, interval.TotalPercentageUsed(), 0.001f);
        // counters that went down count as 0; an all-zero load is 0 %
        assertEquals(0, older.getLoadDifference(newer).User);
        assertEquals(0f, older.getLoadDifference(newer).TotalPercentageUsed(), 0f);
    }
}
