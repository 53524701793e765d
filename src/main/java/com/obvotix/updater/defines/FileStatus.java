/*
 * Integer codes for a file's lifecycle state, with a source-retained marker annotation for
 * parameters that take them; the constructor only prints the code it is given, so main prints
 * Status:-1.
 */
package com.obvotix.updater.defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileStatus {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    public static final int STATUS_NEW = -1;
    public static final int STATUS_STARTING = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    /**
     * From here on the values are single bits (4, 8, 16, 32 and 64), distinct from the small
     * values -1 to 2 above.
     */
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;
    public static final int STATUS_INSTALLED = 1 << 5;
    public static final int STATUS_READY = 1 << 6;

    public FileStatus(@Status int status) {
        System.out.println("Status:" + status);
    }

    public static void main(String[] args) {
        new FileStatus(STATUS_NEW);
    }
}
