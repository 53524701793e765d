/*
 * Integer codes 0 to 3 for a notification's kind, a marker annotation kept only in source, and a
 * constructor that only prints the code; main prints SIMPLE_MESSAGE's code.
 */
package com.obvotix.updaterengine.Defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationType {
    public static final int SIMPLE_MESSAGE = 0;
    public static final int VOICE_MESSAGE = 1;
    public static final int SHOW_URL = 2;
    public static final int OPEN_APP = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public NotificationType(@Type int type) {
        System.out.println("Type:"+type);
    }

    public static void main(String[] args) {
        new NotificationType(SIMPLE_MESSAGE);
    }
}
