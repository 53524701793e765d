/*
 * Integer codes 0 to 2 for kinds of file, with a source-retained marker annotation; the
 * constructor only prints the code, so main prints Type:0 for APK.
 */
package com.obvotix.updater.defines;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileType {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public static final int APK = 0;
    public static final int SIMPLE_FILE = 1;
    public static final int ZIP_FILE = 2;


    public FileType(@Type int type) {
        System.out.println("Type:" + type);
    }

    public static void main(String[] args) {
        new FileType(APK);
    }
}
