/*
 * Replaces RecoverySystem.installPackage under Robolectric, so a test can check which update
 * package the code passed without the real install running.
 */
package com.obvotix.updaterengine.Services;

import android.content.Context;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/** Test-only stand-in for the device's RecoverySystem: records the package it is given. */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    /**
     * This field is static, so it keeps the last package file across tests until something
     * overwrites it.
     */
    public static File installed;

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        installed = packageFile;
    }
}
