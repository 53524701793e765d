/*
 * Helpers used by the UI tests to start MenuActivity without its update check and to select a
 * pager item, returning that item's fragment.
 */
package com.obvotix.updater;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: MenuActivity started without its update check, and one of its tabs selected. */
class MenuTabs {
    static ActivityController<MenuActivity> launch() {
        return Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("dont_check", true)).setup();
    }

    static Fragment show(MenuActivity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
        // Idling lets the pager create and attach the page before the lookup. The tag has the form
        // android:switcher:<pager id>:<index>, and the lookup gives null when no page has that
        // tag.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }
}
