/*
 * Accepts a broadcast and takes no action; onReceive has an empty body, so every intent is
 * ignored.
 */
package com.obvotix.updater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FolderRestoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
