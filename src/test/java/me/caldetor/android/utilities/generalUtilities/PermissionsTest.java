/*
 * Covers Permissions.hasPermission in its two outcomes. When nothing needs asking, the callback
 * gets the granted/denied map at once; otherwise ActivityPermissionRequest is started and the
 * callback fires after that activity's permission result. The two sides hand over through
 * Permissions' static lastCallback and lastHashMap, which the last test sets directly. Only CAMERA
 * is granted before each test.
 */
package me.caldetor.android.utilities.generalUtilities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

import java.util.*;

import me.caldetor.android.utilities.customLayouts.ActivityPermissionRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback; null means the callback has not run yet.
     */
    private HashMap<String, Boolean> result;

    @Before
    public void grantCamera() {
        shadowOf(app).grantPermissions(CAMERA);
    }

    private static ArrayList<String> list(String... permissions) {
        return new ArrayList<>(Arrays.asList(permissions));
    }

    @Test
    public void reportsGrantedAndDeniedAtOnceWhenNoRequestIsNeeded() {
        // Without the last argument, a denied permission is reported as false straight away.
        Permissions.hasPermission(app, list(CAMERA, READ_CONTACTS), r -> result = r);
        assertEquals(Map.of(CAMERA, true, READ_CONTACTS, false), result);

        result = null;
        // With requesting on but nothing denied, there is nothing to ask, so the callback runs
        // synchronously and no activity starts.
        Permissions.hasPermission(app, list(CAMERA), r -> result = r, true);
        assertEquals(Map.of(CAMERA, true), result);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void requestsTheDeniedOnesThroughActivityPermissionRequest() {
        Permissions.hasPermission(app, list(CAMERA, READ_CONTACTS, RECORD_AUDIO), r -> result = r, true);
        // No result yet: the callback waits for the activity's answer.
        assertNull(result);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPermissionRequest.class.getName(), started.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, where it asks for the
        // permissions.
        ActivityPermissionRequest activity = Robolectric.buildActivity(ActivityPermissionRequest.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions; // the denied two: grant contacts, deny audio
        assertEquals(2, asked.length);
        // Answers are chosen by name, because the order of the requested permissions is not
        // assumed.
        int[] answers = {asked[0].equals(READ_CONTACTS) ? PERMISSION_GRANTED : PERMISSION_DENIED, asked[1].equals(READ_CONTACTS) ? PERMISSION_GRANTED : PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, asked, answers);

        // The final map merges the already granted CAMERA with the two answers.
        assertEquals(Map.of(CAMERA, true, READ_CONTACTS, true, RECORD_AUDIO, false), result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestActivityReportsAndFinishesWhenNothingIsLeftToAsk() {
        // Nothing in this map is denied, so the activity must report it and finish without
        // requesting anything.
        Permissions.lastCallback = r -> result = r;
        Permissions.lastHashMap = new HashMap<>(Map.of(CAMERA, true));
        ActivityPermissionRequest activity = Robolectric.buildActivity(ActivityPermissionRequest.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Map.of(CAMERA, true), result);
        assertTrue(activity.isFinishing());
    }
}
