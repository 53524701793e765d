package me.caldetor.android.utilities.loggerUtility;

import androidx.annotation.Nullable;

/**
 * @brief Unified logging framework for android that is using android's internal logger.
 * The log entries are maintained inside this class in a linked list.
 * This class also offers automatic log dumping at a specified limit and file rotation for the log files.
 * Provided that the Android system is configured to store the dumps on the sd card, they should be accessible to the users as well.
 * This class serves as a replacement of the android.util.Log{}
 */
public class Logger extends LoggerAbstract {

    /**
     * Every overload calls Log directly, so each one adds exactly one frame between the caller and
     * Log. Log finds the caller at the fixed stack index ELEMENT_IN_STACK_TRACE. Adding an
     * intermediate call or delegating to another overload would record a Logger method as the
     * source instead of the caller.
     */
    public static void LogVerbose(String message) {
        Logger.Log(android.util.Log.VERBOSE, message, null, false);
    }
    /**
     * isRateLimited drops a message only if it matches the immediately previous stored entry in
     * class, method, level and text, and arrives within RATE_LIMIT_MSEC of it.
     */
    public static void LogVerbose(String message, boolean isRateLimited) {
        Logger.Log(android.util.Log.VERBOSE, message, null, isRateLimited);
    }

    /**
     * A non-null throwable also has its stack trace printed, and it is reported to FirebaseCrash
     * when Firebase is enabled.
     */
    public static void LogVerbose(String message, @Nullable Throwable e) {
        Logger.Log(android.util.Log.VERBOSE, message, e, false);
    }
    public static void LogVerbose(String message, @Nullable Throwable e, boolean isRateLimited) {
        Logger.Log(android.util.Log.VERBOSE, message, e, isRateLimited);
    }

    public static void LogInfo(String message) {
        Logger.Log(android.util.Log.INFO, message, null, false);
    }
    public static void LogInfo(String message, boolean isRateLimited) {
        Logger.Log(android.util.Log.INFO, message, null, isRateLimited);
    }

    public static void LogInfo(String message, @Nullable Throwable e) {
        Logger.Log(android.util.Log.INFO, message, e, false);
    }
    public static void LogInfo(String message, @Nullable Throwable e, boolean isRateLimited) {
        Logger.Log(android.util.Log.INFO, message, e, isRateLimited);
    }

    public static void LogDebug(String message) {
        Logger.Log(android.util.Log.DEBUG, message, null, false);
    }
    public static void LogDebug(String message, boolean isRateLimited) {
        Logger.Log(android.util.Log.DEBUG, message, null, isRateLimited);
    }

    public static void LogDebug(String message, @Nullable Throwable e) {
        Logger.Log(android.util.Log.DEBUG, message, e, false);
    }
    public static void LogDebug(String message, @Nullable Throwable e, boolean isRateLimited) {
        Logger.Log(android.util.Log.DEBUG, message, e, isRateLimited);
    }

    public static void LogWarning(String message) {
        Logger.Log(android.util.Log.WARN, message, null, false);
    }
    public static void LogWarning(String message, boolean isRateLimited) {
        Logger.Log(android.util.Log.WARN, message, null, isRateLimited);
    }

    public static void LogWarning(String message, @Nullable Throwable e) {
        Logger.Log(android.util.Log.WARN, message, e, false);
    }
    public static void LogWarning(String message, @Nullable Throwable e, boolean isRateLimited) {
        Logger.Log(android.util.Log.WARN, message, e, isRateLimited);
    }

    public static void LogError(String message) {
        Logger.Log(android.util.Log.ERROR, message, null, false);
    }
    public static void LogError(String message, boolean isRateLimited) {
        Logger.Log(android.util.Log.ERROR, message, null, isRateLimited);
    }

    public static void LogError(String message, @Nullable Throwable e) {
        Logger.Log(android.util.Log.ERROR, message, e, false);
    }
    public static void LogError(String message, @Nullable Throwable e, boolean isRateLimited) {
        Logger.Log(android.util.Log.ERROR, message, e, isRateLimited);
    }

}
