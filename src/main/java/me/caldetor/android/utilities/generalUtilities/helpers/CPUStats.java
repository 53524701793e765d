/*
 * Reads the first cpu line of /proc/stat into Load when constructed. Unlike CPUCoreStats, an
 * IOException reaches the caller. Load stays null when the file is missing or no line matches.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@SuppressWarnings("unused")
public class CPUStats {

    public CPULoad Load;

    public CPUStats() throws IOException {

        CoreLoad();

    }

    private void CoreLoad() throws IOException {

        String coreLoad = "/proc/stat";

        File coreLoadFile = new File(coreLoad);

        if (coreLoadFile.exists()) {

            CPULoad l = null;

            try (BufferedReader br = new BufferedReader(new FileReader(coreLoadFile))) {

                String line;

                while ((line = br.readLine()) != null) {

                    // In /proc/stat the first line containing "cpu" is the aggregate line for all
                    // cores, so Load covers the whole CPU.
                    if (!line.isEmpty() && line.contains("cpu")) {

                        // The aggregate label is followed by several spaces; splitting on " +"
                        // still leaves the user count at index 1.
                        String[] split = line.split(" +");

                        l = new CPULoad(Long.parseLong(split[1]), Long.parseLong(split[2]), Long.parseLong(split[3]), Long.parseLong(split[4]), Long.parseLong(split[5]), Long.parseLong(split[6]), Long.parseLong(split[7]), Long.parseLong(split[8]), Long.parseLong(split[9]), Long.parseLong(split[10]));

                        break;

                    }

                }

            }

            Load = l;

        }

    }

}
