/*
 * Takes a one-time snapshot of one CPU core from sysfs and /proc/stat in the constructor; nothing
 * refreshes the fields later. Most values are read through ReadOneLine, which turns a missing or
 * unreadable file into "", so the numeric fields fall back to 0. Frequency residency goes into a
 * map seeded from the list of available frequencies. Load holds the core's raw tick counters as a
 * CPULoad.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.caldetor.android.utilities.loggerUtility.Logger;

@SuppressWarnings("ALL")
public class CPUCoreStats {

    public final int CoreNumber;

    public String Governor;

    public final ArrayList<String> AvailableGovernors = new ArrayList<>();

    public int MinFrequency;

    public int MaxFrequency;

    public int CurrentFrequency;

    /**
     * Maps each frequency to its time in state, which stays 0 for a frequency that has no stats
     * line. getPrintableTimeSpentInFrequency reads these values as hundredths of a second.
     */
    public final HashMap<Integer, Long> TimeSpentInFrequency = new HashMap<>();

    public CPULoad Load;

    public boolean Online;

    private final String RootCPUFolder = "/sys/devices/system/cpu";

    private final String CPUFreqFolder;

    public CPUCoreStats(int coreNumber) {

        // For core 2 this gives "/sys/devices/system/cpu/cpu2/cpufreq", which every cpufreq reader
        // below appends to.
        CPUFreqFolder = String.format(Locale.getDefault(), "%s/cpufreq",
                String.format(Locale.getDefault(), "%s/cpu%d", RootCPUFolder, coreNumber));

        CoreNumber = coreNumber;

        // Runs first so the frequency keys exist before the stats file overwrites their values.
        ReadTimeSpentInFrequency();

        ReadAvailableGovernors();

        ReadCurrentFrequency();

        ReadGovernor();

        ReadMaxFrequency();

        ReadMinFrequency();

        ReadOnlineStatus(coreNumber);

        CoreLoad(coreNumber);

    }

    private void ReadTimeSpentInFrequency() {

        String availableFrequencies = ReadOneLine(CPUFreqFolder + "/scaling_available_frequencies");

        // A missing file gives "", and splitting it yields [""]; the isEmpty check skips that, so
        // the map then stays empty.
        for (String f : availableFrequencies.split(" +")) {

            if (!f.isEmpty()) {

                TimeSpentInFrequency.put(Integer.parseInt(f), 0L);

            }

        }

        String stats = CPUFreqFolder + "/stats/time_in_state";

        File statsFile = new File(stats);

        try {

            if (statsFile.exists()) {

                try (BufferedReader br = new BufferedReader(new FileReader(statsFile))) {

                    String line;

                    while ((line = br.readLine()) != null) {

                        if (!line.isEmpty()) {

                            String[] split = line.split(" +");

                            // Each line is "frequency time", for example "300000 1520", which puts
                            // 1520 under key 300000. Frequencies that appear only in the stats
                            // file are added as new keys.
                            TimeSpentInFrequency.put(Integer.parseInt(split[0]), Long.parseLong(split[1]));

                        }

                    }

                }

            }

        } catch (IOException e) {

            Logger.LogError(String.format(Locale.getDefault(), "Exception was encountered while reading %s", stats), e);

        }

    }

    private void ReadAvailableGovernors() {

        String gList = ReadOneLine(CPUFreqFolder + "/scaling_available_governors");

        // A missing file leaves a single empty entry, because splitting "" yields [""].
        Collections.addAll(AvailableGovernors, gList.split(" +"));

    }

    private void ReadCurrentFrequency() {

        String cf = CPUFreqFolder + "/scaling_cur_freq";

        // ReadOneLine runs once for the empty check and again for the value. An empty result gives
        // 0; the max and min readers below follow the same pattern.
        CurrentFrequency = ReadOneLine(cf).isEmpty() ? 0 : Integer.parseInt(ReadOneLine(cf));

    }

    private void ReadGovernor() {

        Governor = ReadOneLine(CPUFreqFolder + "/scaling_governor");

    }

    private void ReadMaxFrequency() {

        String mf = CPUFreqFolder + "/cpuinfo_max_freq";

        MaxFrequency = ReadOneLine(mf).isEmpty() ? 0 : Integer.parseInt(ReadOneLine(mf));

    }

    private void ReadMinFrequency() {

        String mf = CPUFreqFolder + "/cpuinfo_min_freq";

        MinFrequency = ReadOneLine(mf).isEmpty() ? 0 : Integer.parseInt(ReadOneLine(mf));

    }

    private void ReadOnlineStatus(int coreNumber) {

        String online = ReadOneLine("/sys/devices/system/cpu/online");

        // The file lists the online cores as single cores and ranges, such as "0", "0-7" or
        // "0-1,4-5". The core is online when the list holds it; an empty or missing file lists
        // none.
        Online = false;

        for (String range : online.split(",")) {

            if (!range.isEmpty()) {

                String[] ends = range.split("-");

                // For "0-1,4-5" and core 4, "0-1" fails (4 <= 1 is false) and "4-5" matches. A
                // single "3" has one end, so it serves as both bounds.
                Online |= Integer.parseInt(ends[0]) <= coreNumber && coreNumber <= Integer.parseInt(ends[ends.length - 1]);

            }

        }

    }

    /**
     * Load stays null when /proc/stat does not exist or reading it throws.
     */
    private void CoreLoad(int coreNumber) {

        String coreLoad = "/proc/stat";

        File coreLoadFile = new File(coreLoad);

        try {

            if (coreLoadFile.exists()) {

                CPULoad l = null;

                try (BufferedReader br = new BufferedReader(new FileReader(coreLoadFile))) {

                    String line;

                    while ((line = br.readLine()) != null) {

                        // The first line containing "cpu" plus the core number wins, and the loop
                        // stops there. Fields 1 to 10 after the label feed CPULoad in order.
                        if (!line.isEmpty() && line.contains("cpu" + coreNumber)) {

                            String[] split = line.split(" +");

                            l = new CPULoad(Long.parseLong(split[1]), Long.parseLong(split[2]), Long.parseLong(split[3]), Long.parseLong(split[4]), Long.parseLong(split[5]), Long.parseLong(split[6]), Long.parseLong(split[7]), Long.parseLong(split[8]), Long.parseLong(split[9]), Long.parseLong(split[10]));

                            break;

                        }

                    }

                }

                if (l == null) {

                    // With no matching line, the all-zero load makes TotalPercentageUsed return 0.
                    l = new CPULoad(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

                }

                Load = l;

            }

        } catch (IOException e) {

            Logger.LogError(String.format(Locale.getDefault(), "Exception was encountered while reading %s", coreLoad), e);

        }

    }

    /**
     * Returns only the first line of the file, or "" if it is missing, empty or reading fails.
     */
    private String ReadOneLine(String filePath) {

        String retVal = "";

        try {

            File read = new File(filePath);

            if (read.exists()) {

                try (BufferedReader br = new BufferedReader(new FileReader(read))) {

                    retVal = br.readLine();

                }

            }

        } catch (IOException e) {

            Logger.LogError(String.format(Locale.getDefault(), "Exception was encountered while reading %s", filePath), e);

        }

        // An empty file has no first line.
        return retVal == null ? "" : retVal;

    }

    public ArrayList<String> getPrintableTimeSpentInFrequency() {

        ArrayList<String> r = new ArrayList<>();

        for (Map.Entry<Integer, Long> entry : TimeSpentInFrequency.entrySet()) {

            // In hundredths of a second, 360000 make an hour, 6000 a minute and 100 a second. For
            // example, 372150 gives 1 hour, then 12150 / 6000 = 2 minutes, then 150 / 100 = 1
            // second, printed as "1:02:01". The entries come out in HashMap order, not sorted by
            // frequency.
            long hrs = entry.getValue() / 360000;

            long mins = entry.getValue() % 360000 / 6000;

            long secs = entry.getValue() % 360000 % 6000 / 100;

            r.add(String.format(Locale.getDefault(), "Frequency: %d Time: %d:%02d:%02d", entry.getKey(), hrs, mins, secs));

        }

        return r;

    }

}
