package me.caldetor.android.utilities.loggerUtility;

import android.Manifest;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import me.caldetor.android.utilities.LibrarySettings;
import me.caldetor.android.utilities.SettingsKeys;
import me.caldetor.android.utilities.generalUtilities.FileUtils;

/**
 * @brief Abstract class for {@link me.caldetor.android.utilities.loggerUtility.Logger}
 */
abstract class LoggerAbstract {

    /**
     * Holds every accepted entry and grows until ClearLog is called. getLogs and getLastXLogs hand
     * out this same list.
     */
    private final static LinkedList<LogEntry> LogList = new LinkedList<>();
    /**
     * All settings are read once at class load. Integer.MIN_VALUE from getInt is treated as unset
     * and replaced by the default, here 1000 ms.
     */
    private final static int RATE_LIMIT_MSEC = (LibrarySettings.getInt(SettingsKeys.Logger.RATE_LIMIT_MSEC) == Integer.MIN_VALUE ? 1000 : LibrarySettings.getInt(SettingsKeys.Logger.RATE_LIMIT_MSEC));
    /**
     * Stack index of the caller's frame, default 4. It depends on Logger's wrappers adding exactly
     * one frame.
     */
    private final static int ELEMENT_IN_STACK_TRACE = (LibrarySettings.getInt(SettingsKeys.Logger.ELEMENT_IN_STACK_TRACE) == Integer.MIN_VALUE ? 4 : LibrarySettings.getInt(SettingsKeys.Logger.ELEMENT_IN_STACK_TRACE));
    private final static int LOG_FILE_COUNT = (LibrarySettings.getInt(SettingsKeys.Logger.LOG_FILE_COUNT) == Integer.MIN_VALUE ? 5 : LibrarySettings.getInt(SettingsKeys.Logger.LOG_FILE_COUNT));
    /**
     * Threshold in bytes; the default is 100 * 1024 = 102400.
     */
    private final static int LOG_FILE_SIZE = (LibrarySettings.getInt(SettingsKeys.Logger.LOG_FILE_SIZE) == Integer.MIN_VALUE ? 100 * 1024 : LibrarySettings.getInt(SettingsKeys.Logger.LOG_FILE_SIZE));
    private final static String LOG_PATH = (LibrarySettings.getString(SettingsKeys.Logger.LOG_PATH) == null ? Environment.getExternalStorageDirectory() + "/AutomaticLogging.log" : LibrarySettings.getString(SettingsKeys.Logger.LOG_PATH));

    private static boolean isAutomaticDumpEnabled = false;

    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static void setIsAutomaticDumpEnabled(boolean isEnabled) {

        isAutomaticDumpEnabled = isEnabled;
    }

    static void Log(int logLevel, String message, @Nullable Throwable throwable, boolean isRateLimited) {
        //Get the element that is responsible for calling this method and create the appropriate log entry.
        final StackTraceElement element = Thread.currentThread().getStackTrace()[ELEMENT_IN_STACK_TRACE];
        LogEntry newEntry = new LogEntry(element.getClassName(), element.getMethodName(), logLevel, message, throwable);

        // One thread at a time adds to the list and dumps its own entry.
        synchronized (LogList) {
            //If rate limiting is requested, skip an entry identical to the last one that arrives within the rate limit.
            if (isRateLimited && LogList.size() > 0) {
                LogEntry lastEntry = LogList.getLast();
                if (newEntry.getClassName().contentEquals(lastEntry.getClassName()) && newEntry.getMethodName().contentEquals(lastEntry.getMethodName()) &&
                        newEntry.getLogLevel() == lastEntry.getLogLevel() && newEntry.getMessage().contentEquals(lastEntry.getMessage()) &&
                        newEntry.getTimeOfEvent() < (lastEntry.getTimeOfEvent() + RATE_LIMIT_MSEC))
                    return;
            }

            // Must come before writeLastLog, which writes LogList.getLast().
            LogList.addLast(newEntry);

            //If firebase has been initialized properly, log through FirebaseCrash, otherwise through logcat.
            if (Firebase.isEnabled()) {
                FirebaseCrash.logcat(newEntry.getLogLevel(),
                        "Logger->" + newEntry.getClassName(),
                        newEntry.getMethodName() + "->" + newEntry.getMessage());
            } else {
                Log.println(newEntry.getLogLevel(),
                        "Logger->" + newEntry.getClassName(),
                        newEntry.getMethodName() + "->" + newEntry.getMessage());
            }

            //If throwable is not null this means that an exception or error has been thrown and we should include its stack trace in the log.
            if (throwable != null) {
                throwable.printStackTrace();
                if(Firebase.isEnabled())
                    FirebaseCrash.report(throwable);
            }

            if (isAutomaticDumpEnabled) {
                try {
                    // Rotation checks the size before this entry is appended, so the file can exceed
                    // LOG_FILE_SIZE by one line.
                    rotateLogFiles();
                    writeLastLog();
                } catch (IOException e) {
                    //Stop dumping so that logging the failure does not fail again.
                    isAutomaticDumpEnabled = false;
                    // This recursive call enters Log again; the flag cleared above keeps it from
                    // dumping again.
                    Logger.LogError("An error was encountered while automatically dumping the file.", e);
                }
            }
        }
    }

    /**
     * @throws IOException Thrown when the log files cannot be rotated.
     */
    private static void rotateLogFiles() throws IOException {
        //Get the info of the current log file.
        File currentLogFile = new File(LOG_PATH);

        //If size has reached over the acceptable limit
        if (currentLogFile.exists() && currentLogFile.length() > LOG_FILE_SIZE) {

            //Rotate the files. We have to delete the file with the largest number and then copy the files by increasing the number.
            File itemToBeDeleted = new File(LOG_PATH + "." + LOG_FILE_COUNT);
            // Any failure here throws, which turns automatic dumping off in Log.
            if (itemToBeDeleted.exists() && !itemToBeDeleted.delete())
                throw (new IOException("File could not be deleted."));

            // Runs from highest to lowest so each file is copied onward before it is overwritten.
            // With a count of 5: .4→.5, .3→.4, .2→.3, .1→.2, then the current file goes to .1.
            // Missing numbers are skipped.
            for (int i = LOG_FILE_COUNT - 1; i > 0; --i) {
                File f = new File(LOG_PATH + "." + i);
                if (f.exists())
                    FileUtils.copy(f.getAbsolutePath(), LOG_PATH + "." + (i + 1));
            }
            FileUtils.copy(LOG_PATH, LOG_PATH + ".1");
            // The current file then starts again empty.
            new FileOutputStream(LOG_PATH).close();
        }
    }

    /**
     * Writes the last log entry to the file, if automatic dumping has been enabled with {@link Logger#setIsAutomaticDumpEnabled(boolean)}.
     *
     * @throws FileNotFoundException Thrown when the file cannot be created.
     */
    private static void writeLastLog() throws FileNotFoundException {
        // Append mode, opened and closed for every entry.
        PrintWriter pw = new PrintWriter(new FileOutputStream(LOG_PATH, true));
        //Write the last object of the LinkedList that contains the log entries.
        pw.println(LogList.getLast().toString());
        pw.flush();
        pw.close();
    }

    /**
     * A getter function for the LinkedList that contains the log entries.
     * @return A List containing the log entries.
     */
    public static List<LogEntry> getLogs() {
        // Returns the live internal list, so changes made through it alter the stored log. Logging
        // synchronizes on this list; a caller iterating it while other threads log does the same.
        return LogList;
    }

    /**
     * Dumps the last X log entries to file.
     * @param filename The name of the file
     * @param count The number of log entries that will be dumped. If it is set to 1, will log the last.
     * @throws FileNotFoundException Thrown if the file couldn't be created
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static void dumpLastXLogsToFile(String filename, int count) throws FileNotFoundException {
        // PrintWriter(String) truncates an existing file, unlike the append mode used by automatic
        // dumping.
        PrintWriter pw = new PrintWriter(filename);
        synchronized (LogList) {
            for (LogEntry logEntry : getLastXLogs(count))
                pw.println(logEntry.toString());
        }
        pw.flush();
        pw.close();
    }

    /**
     * Returns a List of the last x LogEntry objects.
     * @param count The number of LogEntries to be returned. If the internal list contains less entries, the entire list will be returned.
     * @return A List of the last x LogEntry objects
     */
    public static List<LogEntry> getLastXLogs(int count){
        // Returns a view backed by LogList. With size 10 and count 3 it covers indexes 7 to 9. A
        // count of 0 gives an empty list; a negative count throws IndexOutOfBoundsException.
        synchronized (LogList) {
            if(LogList.size() > count)
                return LogList.subList(LogList.size() - count, LogList.size());
            else
                return LogList;
        }
    }

    /**
     * Dumps the current log to a Printwriter at a user defined location
     *
     * @throws FileNotFoundException if file can't be created
     */
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static void dumpLogToFile(String filename) throws FileNotFoundException {

        PrintWriter pw = new PrintWriter(filename);
        synchronized (LogList) {
            for (LogEntry logEntry : LogList)
                pw.println(logEntry.toString());
        }

        pw.flush();
        pw.close();
    }

    /**
     * After clearing, the next rate-limited entry has nothing to compare against, so it is always
     * kept.
     */
    public static void ClearLog(){
        synchronized (LogList) {
            LogList.clear();
        }
    }

}
