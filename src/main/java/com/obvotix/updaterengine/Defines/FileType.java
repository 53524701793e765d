/*
 * Integer codes 0, 1 and 2 for a file's kind, a marker annotation kept only in source, and a
 * constructor that only prints its code; main prints the APK code.
 */
package com.obvotix.updaterengine.Defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileType {
        public static final int APK = 0;
        public static final int SIMPLE_FILE = 1;
        public static final int ZIP_FILE = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {}

        public FileType(@Type int type) {
            System.out.println("Type:"+type);
        }

        public static void main(String[] args) {
            new FileType(APK);
        }

}
