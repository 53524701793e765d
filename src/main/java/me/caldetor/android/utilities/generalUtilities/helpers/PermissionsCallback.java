/*
 * Receives a map from each checked permission to whether it is granted.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import java.util.HashMap;

public interface PermissionsCallback {

    void PermissionsRequestComplete(HashMap<String, Boolean> permissionsValue);

}
