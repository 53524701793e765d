/*
 * Exercises the static Logger: in-memory entries per level, the mirror to logcat read through
 * ShadowLog, dumps to files, rate limiting, concurrent dumping, and the automatic dump with
 * size-based rotation. Logger state is static and shared by every test, so each one starts by
 * clearing entries and turning the automatic dump off. Limits and the log path are read from
 * LoggerAbstract's private static fields, not from the settings store.
 */
package me.caldetor.android.utilities.loggerUtility;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Log;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import me.caldetor.android.utilities.*;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearLog() {
        // Without this, entries from earlier tests would change the counts asserted below.
        Logger.ClearLog();
        Logger.setIsAutomaticDumpEnabled(false);
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    /** The logger reads its settings at its first use, maybe in another test: ask it. */
    private static Object setting(String name) throws Exception {
        Field field = LoggerAbstract.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void keepsEntriesOfEachLevelSendsThemToLogcatAndDumpsThem() throws Exception {
        Logger.LogVerbose("v");
        Logger.LogDebug("d");
        Logger.LogInfo("i");
        Logger.LogWarning("w");
        // The throwable is kept on the entry, which the next assertion reads back.
        Logger.LogError("e", new Exception("boom"));
        List<String> levels = new ArrayList<>();
        for (LogEntry entry : Logger.getLogs())
            levels.add(entry.getLevelToString() + " " + entry.getMessage());
        assertEquals(Arrays.asList("Verbose v", "Debug d", "Info i", "Warning w", "Error e"), levels);
        assertEquals("boom", Logger.getLogs().get(4).getThrowable().getMessage());
        // The Error is the last logcat item, so the Warning is second to last.
        ShadowLog.LogItem warning = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 2);
        assertTrue(warning.type == Log.WARN && warning.tag.startsWith("Logger->") && warning.msg.endsWith("->w"));

        File all = new File(app.getFilesDir(), "all.log"), last = new File(app.getFilesDir(), "last.log");
        Logger.dumpLogToFile(all.getPath());
        // Only the newest entry, the Error, is written to this file.
        Logger.dumpLastXLogsToFile(last.getPath(), 1);
        assertEquals(5, lines(all).size());
        // Each entry is one line in the dump, with its level and ending in "->" plus the message.
        assertTrue(lines(all).get(0).contains("Level: Verbose") && lines(all).get(0).endsWith("->v"));
        assertEquals(1, lines(last).size());
        assertTrue(lines(last).get(0).endsWith("->e"));
    }

    @Test
    public void rateLimitDropsOnlyTheSameEntryWithinTheLimit() throws Exception {
        // Of the three identical rate-limited entries, only the first is kept. The plain call
        // ignores the limit, and "other" at Info and at Warning count as different entries, so 1 +
        // 1 + 1 + 1 = 4.
        for (int i = 0; i < 3; i++)
            Logger.LogInfo("same", true);
        Logger.LogInfo("same");
        Logger.LogInfo("other", true);
        Logger.LogWarning("other", true);
        assertEquals(4, Logger.getLogs().size());
        // After waiting past RATE_LIMIT_MSEC plus a 50 ms margin, the same Warning must be
        // accepted again.
        Thread.sleep((int) setting("RATE_LIMIT_MSEC") + 50);
        Logger.LogWarning("other", true);
        assertEquals(5, Logger.getLogs().size());
    }

    @Test
    public void dumpsWhileAnotherThreadLogs() throws Exception {
        Thread logging = new Thread(() -> {
            for (int i = 0; i < 2000; i++)
                Logger.LogInfo("entry " + i);
        });
        logging.start();
        File dump = new File(app.getFilesDir(), "dump.log");
        while (logging.isAlive())
            Logger.dumpLogToFile(dump.getPath());
        logging.join();
        assertEquals(2000, Logger.getLogs().size());
    }

    @Test
    public void automaticDumpAppendsAndRotatesTheFile() throws Exception {
        // The main file and its numbered copies up to LOG_FILE_COUNT are removed, so rotation
        // starts from a known state.
        File log = new File((String) setting("LOG_PATH"));
        int size = (int) setting("LOG_FILE_SIZE");
        log.getParentFile().mkdirs();
        for (int i = 0; i <= (int) setting("LOG_FILE_COUNT"); i++)
            new File(log + (i == 0 ? "" : "." + i)).delete();

        Logger.setIsAutomaticDumpEnabled(true);
        Logger.LogInfo("first");
        Logger.LogInfo("second");
        // Each entry is appended to the file as one line when it is logged.
        assertEquals(2, lines(log).size());
        assertTrue(lines(log).get(1).endsWith("->second"));
        // past the size limit the file goes to .1 and starts again; the next time .1 goes to .2
        Files.write(log.toPath(), new byte[size + 1]);
        Logger.LogInfo("third");
        // The old content moved to .1 unchanged, and the new file holds only "third".
        assertEquals(size + 1, new File(log + ".1").length());
        assertTrue(log.length() < size && lines(log).get(0).endsWith("->third"));
        // Using size + 2 makes the second rotation's file distinguishable from the first's by
        // length.
        Files.write(log.toPath(), new byte[size + 2]);
        Logger.LogInfo("fourth");
        // The old .1 (size + 1 bytes) shifted to .2, and the file just filled (size + 2) became
        // .1.
        assertEquals(size + 1, new File(log + ".2").length());
        assertEquals(size + 2, new File(log + ".1").length());
        assertTrue(log.length() < size && lines(log).get(0).endsWith("->fourth"));
    }

    @Test
    public void firebaseWrapperStaysDisabledWithoutAFirebaseApp() {
        Firebase firebase = new Firebase(app);
        assertFalse(Firebase.isEnabled());
        String userId = LibrarySettings.getString(SettingsKeys.Firebase.FIREBASE_USER_ID);
        assertNotNull(userId);
        firebase.log("event");
        new Firebase(app);
        assertEquals(userId, LibrarySettings.getString(SettingsKeys.Firebase.FIREBASE_USER_ID));
    }
}
