/*
 * Asks for phone state and both storage permissions in one request and finishes at once. The
 * request itself runs in another activity started through Permissions, and when it completes,
 * notification 101 is removed whatever was answered.
 */
package com.obvotix.updater;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.caldetor.android.utilities.generalUtilities.Permissions;
import me.caldetor.android.utilities.generalUtilities.helpers.PermissionsCallback;

/**
 * Opened from StartUpServiceJob's notification 101: asks for the missing phone state and storage
 * permissions, then removes the notification.
 */
public class MyAlertDialogPermissions extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Permissions.hasPermission(this, permissions, new PermissionsCallback() {
            @Override
            public void PermissionsRequestComplete(HashMap<String, Boolean> permissionsValue) {
                // The answers are ignored here; if they were denied, the next start-up job posts
                // notification 101 again.
                App.instance().cancelNotification(101);
            }
        }, true);
        finish();
    }
}
