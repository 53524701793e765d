/*
 * Gathers device facts: CPU core count and per-core stats, memory figures parsed from
 * /proc/meminfo, the Wi-Fi interface address from sysfs, disk and screen size, and build strings.
 * Each call reads fresh values, and nothing is cached between calls. The file-based readers throw
 * IOException when the kernel file cannot be read.
 */
package me.caldetor.android.utilities.generalUtilities;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import me.caldetor.android.utilities.generalUtilities.helpers.CPUCoreStats;
import me.caldetor.android.utilities.generalUtilities.helpers.CPUStats;
import me.caldetor.android.utilities.generalUtilities.helpers.DiskInfo;
import me.caldetor.android.utilities.generalUtilities.helpers.MemInfo;

@SuppressWarnings("unused")
public class DeviceInfo {
    public static int getCPUCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    @SuppressWarnings("WeakerAccess")
    public static ArrayList<CPUCoreStats> getCoreStats() {
        ArrayList<CPUCoreStats> cpuCoreStats = new ArrayList<>();

        // Creates one CPUCoreStats per index from 0 to count minus 1; with 4 processors reported,
        // the indices are 0 to 3.
        for (int i = 0; i < getCPUCoreCount(); ++i) {
            cpuCoreStats.add(new CPUCoreStats(i));
        }
        return cpuCoreStats;
    }

    public static int getPlayServicesVersion() {
        // A constant from the Play Services client library, fixed at build time rather than read
        // from the installed app.
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    public static CPUStats getCPUStats() throws IOException {
        return new CPUStats();
    }

    public static MemInfo getMemInfo() throws IOException {
        MemInfo memInfo = new MemInfo();

        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line keeps only its digits, so "MemTotal:  3881280 kB" yields 3881280, in
                // kB as the file states. A match sets one field and continue skips the remaining
                // checks, so each line fills at most one field.
                if (line.contains("MemTotal:")) {
                    memInfo.RAM.Total = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                if (line.contains("MemFree:")) {
                    memInfo.RAM.Free = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                if (line.contains("Buffers:")) {
                    memInfo.RAM.Buffers = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                // "SwapCached:" also contains "Cached:", so Swap lines are excluded here and
                // picked up by the later SwapCached check.
                if (line.contains("Cached:") && !line.contains("Swap")) {
                    memInfo.RAM.Cached = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                // "Inactive:" does not contain "Active:" because contains is case-sensitive, so
                // the two lines fill separate fields.
                if (line.contains("Active:")) {
                    memInfo.RAM.Used = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                if (line.contains("Inactive:")) {
                    memInfo.RAM.Available = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                if (line.contains("SwapTotal:")) {
                    memInfo.Swap.Total = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }

                if (line.contains("SwapFree:")) {
                    memInfo.Swap.Free = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                if (line.contains("Dirty:")) {
                    memInfo.Swap.Waiting = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                    continue;
                }
                if (line.contains("SwapCached:")) {
                    memInfo.Swap.Cached = Long.parseLong(line.replaceAll("[^0-9]+", ""));
                }
            }
        }
        return memInfo;
    }

    public static String getWiFiMacAddress() throws IOException {
        File file = new File("/sys/class/net/wlan0/address");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Returns only the first line, or null if the file is empty; a missing wlan0 interface
            // throws IOException.
            return reader.readLine();
        }
    }

    public static DiskInfo getDiskSpace() {
        return new DiskInfo();
    }

    public static Point getScreenSizeInPixel(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the width in x and the height in y, in pixels, for the
        // default display.
        display.getSize(size);
        return size;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
