/*
 * Checks that MenuActivity's pager has six tabs with the expected first and last titles. Also
 * checks that moving back and forth between tabs does not add broadcast receiver registrations.
 */
package com.obvotix.updater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Test
    public void startsWithTheSixTabs() {
        // The dont_check extra keeps the activity from starting its update check.
        Intent intent = new Intent().putExtra("dont_check", true);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("System", pager.getAdapter().getPageTitle(0));
        assertEquals("Tools", pager.getAdapter().getPageTitle(5));
    }

    /** A tab shown again while it stays resumed (swiped away and back) keeps one registration of its receivers. */
    @Test
    public void tabsShownAgainRegisterTheirReceiversOnce() {
        MenuActivity activity = MenuTabs.launch().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each pair is a tab and a neighbour. The baseline is taken only after the first tab has
        // been shown twice, so it already includes the receivers that tab keeps while resumed, and
        // one more round trip must leave the count unchanged.
        for (int[] pair : new int[][]{{0, 1}, {2, 1}, {5, 4}}) {
            MenuTabs.show(activity, pair[0]);
            MenuTabs.show(activity, pair[1]);
            MenuTabs.show(activity, pair[0]);
            int registered = app.getRegisteredReceivers().size();
            MenuTabs.show(activity, pair[1]);
            MenuTabs.show(activity, pair[0]);
            assertEquals("tabs " + pair[0] + " and " + pair[1], registered, app.getRegisteredReceivers().size());
        }
    }
}
