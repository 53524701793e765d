/*
 * Holds one immutable log record: the time it was created, the caller's package, class and method,
 * the android.util.Log level, the message and an optional Throwable. The constructor splits a
 * dotted class name into package and class, and toString combines the formatted time, the level
 * name and these names into one fixed-width line.
 */
package me.caldetor.android.utilities.loggerUtility;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogEntry {
    private final long timeOfEvent = Calendar.getInstance().getTimeInMillis();
    private final String packageName;
    private final String className;
    private final int logLevel;
    private final String methodName;
    private final String message;
    private final Throwable throwable;

    /**
     * Requires at least one dot in fullClassName, otherwise substring(0, -1) throws;
     * "me.caldetor.Foo" gives package "me.caldetor" and class "Foo".
     */
    public LogEntry(String fullClassName, String methodName, int logLevel, String message, @Nullable Throwable t) {
        this.packageName = fullClassName.substring(0, fullClassName.lastIndexOf("."));
        this.className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
        this.methodName = methodName;
        this.logLevel = logLevel;
        this.message = message;
        this.throwable = t;
    }

    public long getTimeOfEvent() {
        return timeOfEvent;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public Throwable getThrowable() {
        return this.throwable;
    }

    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogEntry logEntry = (LogEntry) o;

        // The millisecond timestamp takes part, so two otherwise identical entries created in
        // different milliseconds are unequal.
        return timeOfEvent == logEntry.timeOfEvent && logLevel == logEntry.logLevel && packageName.equals(logEntry.packageName) && className.equals(logEntry.className)
                && methodName.equals(logEntry.methodName) && message.equals(logEntry.message)
                && (throwable != null ? throwable.equals(logEntry.throwable) : logEntry.throwable == null);
    }

	@Override
	public String toString()
	{
		// Pads the time, level and class name to 22, 7 and 35 columns, left aligned, then appends
		// class->method->message.
		return String.format(Locale.getDefault(), "%-22s  Level: %-7s  Class: %-35s  %s", this.getFormattedTime(), this.getLevelToString(), this.getClassName(), this
				.getClassName() + "->" + this.getMethodName() + "->" + this.getMessage());
	}		public String getFormattedTime()
	{
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("dd/MMM/yy HH:mm:ss:SSS", Locale.getDefault()).format(new Date(this.timeOfEvent));
	}		public String getLevelToString()
	{
		String logType;

		switch (this.logLevel)
		{
			case android.util.Log.ERROR:
				logType = "Error";
				break;

			case android.util.Log.WARN:
				logType = "Warning";
				break;

			case android.util.Log.DEBUG:
				logType = "Debug";
				break;

			case android.util.Log.INFO:
				logType = "Info";
				break;

			case android.util.Log.VERBOSE:
				logType = "Verbose";
				break;

			// Levels without a case, such as Log.ASSERT, print as Unknown.
			default:
				logType = "Unknown";
				break;
		}

		return logType;
	}

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMessage() {
        return message;
    }
}
