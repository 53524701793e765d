/*
 * Runs the library end to end inside a Robolectric application and prints each result to standard
 * output. It configures settings, then calls hashing, the prime check, zip extraction and the
 * logger. The log path set at the start is where the automatic dump writes, and the last loop
 * reads that file back.
 */
package me.caldetor.android.utilities;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;

import me.caldetor.android.utilities.generalUtilities.*;
import me.caldetor.android.utilities.loggerUtility.*;

/**
 * Example of a caller of the utility library (README), run under Robolectric: prints a few
 * results. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Settings first: the logger reads them on its first use.
        File logFile = new File(context.getFilesDir(), "example.log");
        // The static getters used elsewhere read values stored through this instance. For an
        // example, see how LibrarySettingsTest writes with setInt and reads with getInt.
        LibrarySettings settings = LibrarySettings.getInstance(context);
        settings.setString(SettingsKeys.Logger.LOG_PATH, logFile.getPath());
        // The caller's frame: 4 on Android (its stack starts with VMStack), 3 on this JVM.
        settings.setInt(SettingsKeys.Logger.ELEMENT_IN_STACK_TRACE, 3);

        System.out.println("MD5 of \"hello\": " + Hashing.MD5("hello"));
        // 97 prints true; 91 = 7 × 13, so it prints false.
        System.out.println("97 is prime: " + MathUtils.isPrime(97) + ", 91 is prime: " + MathUtils.isPrime(91));

        File zip = new File(context.getCacheDir(), "example.zip");
        // Try-with-resources closes the stream before extraction. Closing writes the archive's
        // central directory; without it, DecompressZip would get an incomplete file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/readme.txt"));
            out.write("Hello from the zip".getBytes());
        }
        File folder = new File(context.getCacheDir(), "unzipped");
        Compression.DecompressZip(zip, folder);
        System.out.println("Unzipped docs/readme.txt: " + new String(Files.readAllBytes(new File(folder, "docs/readme.txt").toPath())));

        // Enabled before logging, so both entries reach logFile as they are logged, while getLogs
        // still returns them from memory.
        Logger.setIsAutomaticDumpEnabled(true);
        Logger.LogInfo("Example started");
        Logger.LogWarning("Disk almost full");
        for (LogEntry entry : Logger.getLogs())
            System.out.println("Log entry: " + entry);
        System.out.println("Log file " + logFile + ":");
        for (String line : Files.readAllLines(logFile.toPath()))
            System.out.println("  " + line);
    }
}
