/*
 * Checks a list of Android permissions and reports each one as granted or not through a callback.
 * The callback gets a map from each permission to its granted flag. When a request is wanted and
 * at least one permission is missing, the callback and map are kept in static fields and
 * ActivityPermissionRequest is started instead of calling the callback. Otherwise the callback
 * runs at once on the calling thread.
 */
package me.caldetor.android.utilities.generalUtilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import me.caldetor.android.utilities.customLayouts.ActivityPermissionRequest;
import me.caldetor.android.utilities.generalUtilities.helpers.PermissionsCallback;

import org.jetbrains.annotations.NotNull;

public class Permissions {

    //region Public methods
    public static void hasPermission(Context context, ArrayList<String> permissions, @NotNull PermissionsCallback permissionsCallback) {
        // Passes startRequest as false, so this overload only checks and never starts an activity.
        Permissions.hasPermission(context, permissions, permissionsCallback, false);
    }

    public static void hasPermission(Context context, ArrayList<String> permissions, @NotNull PermissionsCallback permissionsCallback, boolean startRequest) {
        HashMap<String, Boolean> hasPermissionsHashMap = new HashMap<>();
        for (String p : permissions) {
            // Below API 23 (M) permissions are granted at install time, so each one counts as
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermissionsHashMap.put(p, ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED);
            } else {
                hasPermissionsHashMap.put(p, true);
            }
        }

        // An empty list gives an empty map, which holds no false value, so the callback runs at
        // once with it. Duplicate names collapse into one map key.
        if (startRequest && hasPermissionsHashMap.containsValue(false)) {
            lastCallback = permissionsCallback;
            lastHashMap = hasPermissionsHashMap;
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
            // application context.
            context.startActivity(new Intent(context, ActivityPermissionRequest.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            permissionsCallback.PermissionsRequestComplete(hasPermissionsHashMap);
        }
    }
    //endregion

    //region State of the last request that started ActivityPermissionRequest
    public static PermissionsCallback lastCallback;

    /**
     * Each request that starts the activity overwrites both fields, so overlapping requests share
     * this single slot.
     */
    public static HashMap<String, Boolean> lastHashMap;
    //endregion

}
