/*
 * Activity that runs a runtime permission prompt for the static map held in Permissions, where
 * each permission name maps to whether it is granted. onCreate asks only for entries still false;
 * the result handler writes each outcome back into that same map, then hands the map to
 * Permissions.lastCallback and finishes. Permissions must set lastHashMap before this activity
 * starts.
 */
package me.caldetor.android.utilities.customLayouts;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import me.caldetor.android.utilities.generalUtilities.Permissions;

public class ActivityPermissionRequest extends Activity {
    /**
     * Tags the request so that onRequestPermissionsResult ignores results carrying any other code.
     */
    private static final int PermissionRequestCode = 61885;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Permissions.lastHashMap != null) {
            // Below API 23 there are no runtime permissions, and with none still false there is
            // nothing to ask, so the map is reported back unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Permissions.lastHashMap.containsValue(false)) {
                ArrayList<String> permToAsk = new ArrayList<>();

                for (HashMap.Entry<String, Boolean> mapEntry : Permissions.lastHashMap.entrySet()) {
                    if (!mapEntry.getValue()) {
                        permToAsk.add(mapEntry.getKey());
                    }
                }
                requestPermissions(permToAsk.toArray(new String[permToAsk.size()]), PermissionRequestCode);
            } else {
                operationComplete(Permissions.lastHashMap);
            }
        }
    }

    private void operationComplete(HashMap<String, Boolean> permissionsValue) {
        if (Permissions.lastCallback != null) {
            Permissions.lastCallback.PermissionsRequestComplete(permissionsValue);
        }
        // Closes this screen once the result has been passed on.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionRequestCode == requestCode) {
            if (Permissions.lastHashMap != null) {
                // permissions and grantResults are parallel arrays; if the prompt is cancelled
                // they are empty, the map keeps its false entries and the callback still runs.
                for (int permIndx = 0; permIndx < permissions.length; permIndx++) {
                    Permissions.lastHashMap.put(permissions[permIndx], grantResults[permIndx] == PackageManager.PERMISSION_GRANTED);
                }
                operationComplete(Permissions.lastHashMap);
            }
        }
    }
}
