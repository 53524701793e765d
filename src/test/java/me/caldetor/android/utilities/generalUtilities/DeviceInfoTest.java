/*
 * Tests DeviceInfo in three ways. Screen and disk figures come from Robolectric's configured
 * display and registered StatFs stats. CPU and memory figures are read from the machine running
 * the test, and a private line reader is reached by reflection to cover an empty file.
 */
package me.caldetor.android.utilities.generalUtilities;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import me.caldetor.android.utilities.generalUtilities.helpers.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    public void reportsScreenAndDisks() {
        assertEquals(400, DeviceInfo.getScreenSizeInPixel(RuntimeEnvironment.getApplication()).x);
        // The arguments are block count, free blocks and available blocks. The root directory is
        // reported as Internal and external storage as External.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 30, 20);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 400);
        DiskInfo disks = DeviceInfo.getDiskSpace();
        assertEquals(20, disks.Internal.AvailableBlocks);
        // Byte totals are block counts times block size: 100 blocks give 100 × BlockSize. The long
        // literal keeps the product in long arithmetic.
        assertEquals(100L * disks.Internal.BlockSize, disks.Internal.TotalBytes);
        assertEquals(400L * disks.External.BlockSize, disks.External.AvailableBytes);
    }

    @Test
    public void readsCpuAndMemoryOfThisHost() throws Exception {
        // These values come from the host rather than a shadow, so only ranges and relationships
        // are asserted, never exact numbers.
        float used = DeviceInfo.getCPUStats().Load.TotalPercentageUsed();
        assertTrue(used > 0 && used < 100);
        ArrayList<CPUCoreStats> cores = DeviceInfo.getCoreStats();
        assertEquals(DeviceInfo.getCPUCoreCount(), cores.size());
        // Cores are numbered from 0, so the last one's number is the count minus one.
        assertEquals(cores.size() - 1, cores.get(cores.size() - 1).CoreNumber);
        assertTrue(cores.get(0).Online);
        assertTrue(cores.get(0).Load.TotalCPU() > 0);
        MemInfo mem = DeviceInfo.getMemInfo();
        assertTrue(mem.RAM.Total > 0 && mem.RAM.getPercentFree() > 0 && mem.RAM.getPercentFree() < 100);
    }

    @Test
    public void coreStatsReadAnEmptyFileAsEmpty() throws Exception {
        // the online cores file, among others, is read through ReadOneLine
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty");
        assertTrue(empty.createNewFile());
        Method readOneLine = CPUCoreStats.class.getDeclaredMethod("ReadOneLine", String.class);
        readOneLine.setAccessible(true);
        // An empty file must give the empty string, not null or an exception.
        assertEquals("", readOneLine.invoke(new CPUCoreStats(0), empty.getPath()));
    }
}
