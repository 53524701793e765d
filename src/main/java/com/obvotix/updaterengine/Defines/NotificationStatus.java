/*
 * Integer codes for a notification's display state from NEW (-1) to READED (1), a source-only
 * marker annotation, and a constructor that only prints its code; main prints NEW.
 */
package com.obvotix.updaterengine.Defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationStatus {
    public static final int NEW = -1;
    public static final int SHOW = 0;
    public static final int READED = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}

    public NotificationStatus(@Status int status) {
        System.out.println("Status:"+status);
    }

    public static void main(String[] args) {
        new NotificationStatus(NEW);
    }
}
