/*
 * Launcher screen. Unless it is opened with "dont_check", it starts an update check, then pages
 * six tabs through a ViewPager. Only between onResume and onPause, a DownloadObserver on the
 * public Downloads directory reports download progress to the tabs.
 */
package com.obvotix.updater;

import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The launcher screen: the ROM, updates, available, installed, manual and tools tabs. While it is
 * shown, DownloadObserver reports the progress of the downloads to the tabs.
 */
public class MenuActivity extends FragmentActivity {
    private DownloadObserver downloadObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // App's update notification opens this screen with "dont_check": its check just ran
        if (!getIntent().getBooleanExtra("dont_check", false))
            App.instance().checkForUpdates(false);

        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter(fm) pages through setUserVisibleHint, which the tabs rely on
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // The order of titles must match the positions in getItem, and its length is the page
            // count, so a new tab needs an entry in both places.
            private final int[] titles = {R.string.tab_rom, R.string.tab_updates, R.string.tab_available,
                    R.string.tab_installed, R.string.tab_manual, R.string.tab_tools};

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new FragmentROM();
                    case 1: return new FragmentUpdates();
                    case 2: return new FragmentAvailable();
                    case 3: return new FragmentInstalled();
                    case 4: return new FragmentManual();
                    // Position 5, and any position past it, gets the tools tab.
                    default: return new FragmentTools();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });

        // Built once per activity instance; the watching itself only runs while the screen is
        // resumed.
        downloadObserver = new DownloadObserver(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        downloadObserver.startWatching();
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, so no file event reaches the tabs once the screen has left
        // the foreground.
        downloadObserver.stopWatching();
        super.onPause();
    }
}
