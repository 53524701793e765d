/*
 * Integer codes -1, 0 and 1 for a notification's state, tagged by a source-retained annotation;
 * constructing one only prints the code, so main prints Status:-1.
 */
package com.obvotix.updater.defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationStatus {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    public static final int NEW = -1;
    public static final int SHOW = 0;
    public static final int READED = 1;


    public NotificationStatus(@Status int status) {
        System.out.println("Status:" + status);
    }

    public static void main(String[] args) {
        new NotificationStatus(NEW);
    }
}
