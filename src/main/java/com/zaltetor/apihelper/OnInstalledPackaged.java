/*
 * Callback reporting an installed package's name and integer result code.
 */
package com.zaltetor.apihelper;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
