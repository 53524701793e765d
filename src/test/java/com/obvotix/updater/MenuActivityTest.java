package com.obvotix.updater;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Test
    public void startsWithTheSixTabs() {
        Intent intent = new Intent().putExtra("dont_check", true);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("System", pager.getAdapter().getPageTitle(0));
        assertEquals("Tools", pager.getAdapter().getPageTitle(5));
    }
}
