/*
 * Integer codes 0 to 3 for kinds of notification content, with a source-retained annotation for
 * parameters; the constructor just prints the code, and main prints Type:0 for SIMPLE_MESSAGE.
 */
package com.obvotix.updater.defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public static final int SIMPLE_MESSAGE = 0;
    public static final int VOICE_MESSAGE = 1;
    public static final int SHOW_URL = 2;
    public static final int OPEN_APP = 3;


    public NotificationType(@Type int type) {
        System.out.println("Type:" + type);
    }

    public static void main(String[] args) {
        new NotificationType(SIMPLE_MESSAGE);
    }
}
