/*
 * Integer status codes for a tracked file, a marker annotation kept only in source, and a
 * constructor that just prints the code it is given; main runs that constructor once with NEW.
 */
package com.obvotix.updaterengine.Defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileStatus {
    public static final int STATUS_NEW = -1;
    public static final int STATUS_STARTING = 0;
    /**
     * From PENDING on, each code is one distinct bit (1, 2, 4 … 64), so they can be OR-ed into a
     * mask; NEW (-1) and STARTING (0) are outside that bit set.
     */
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;
    public static final int STATUS_INSTALLED = 1 << 5;
    public static final int STATUS_READY = 1 << 6;


    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}

    public FileStatus(@Status int status) {
        System.out.println("Status:"+status);
    }

    public static void main(String[] args) {
        new FileStatus(STATUS_NEW);
    }
}
