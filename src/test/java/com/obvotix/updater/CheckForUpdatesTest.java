/*
 * Robolectric tests of the update check against the test server from UpdateServerTestBase. They
 * cover what the tabs list afterwards, pull-to-refresh on the ROM tab, the notifications posted,
 * and when a check is repeated. The saved last result is read through App.loadLastResult after
 * each call.
 */
package com.obvotix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;


import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckForUpdatesTest extends UpdateServerTestBase {

    /**
     * Inflates every adapter row fresh, with no recycled view, and reads its title, so rows off
     * screen count too.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textTitle)).getText().toString());
        return titles;
    }

    /** The titles that the tab at index lists, once selected. */
    private static List<String> tab(MenuActivity activity, int index) {
        return titles(MenuTabs.show(activity, index).getView().findViewById(R.id.listViewApplications));
    }

    @Test
    public void checkListsTheCatalogOnTheTabs() {
        // With Notes installed at version 4, the catalog lists it on the updates tab rather than
        // as available.
        install("com.example.notes", 4);

        // setup runs onCreate with no dont_check extra, so the check happens as the screen opens.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();

        // A successful check saves 1 | 2 | 4, which is 7, the value the retry test also expects.
        assertEquals(1 | 2 | 4, App.instance().loadLastResult());
        assertEquals(List.of("System update 2.0"), tab(activity, 0));
        assertEquals(List.of("Notes"), tab(activity, 1));
        assertEquals(List.of("User guide", "Weather"), tab(activity, 2));
    }

    @Test
    public void pullToRefreshOnTheRomTabChecksAgain() {
        MenuActivity activity = MenuTabs.launch().get();
        // Nothing is listed before the refresh, so the entry below can only come from it.
        assertEquals(List.of(), tab(activity, 0));

        SwipeRefreshLayout pull = MenuTabs.show(activity, 0).getView().findViewById(R.id.pullToRefresh);
        // The listener is read from SwipeRefreshLayout's private mListener field and called as a
        // finished pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // Runs the main-thread work the refresh posted before the tab is read again.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("System update 2.0"), tab(activity, 0));
    }

    @Test
    public void checkPostsTheRomNotificationAndTheServersMessages() {
        // The promo consent that the server's message notification depends on.
        app.getSharedPreferences("mls_updater", Context.MODE_PRIVATE).edit().putBoolean("showAdsPreference", true).commit();
        App.instance().checkForUpdates(true);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 10000 is the ROM update notification.
        Notification notification = Shadows.shadowOf(manager).getNotification(10000);
        Intent opened = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
        // A tap opens MenuActivity with dont_check set, so the screen does not run again the check
        // that just posted it.
        assertTrue(opened.getBooleanExtra("dont_check", false));
        // the catalog's message, shown once the promo consent is given
        assertEquals("Thanks for keeping your device up to date",
                Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(7)).getContentText());
    }

    @Test
    public void failedOrOfflineCheckIsRetriedOnTheNextCallAndASuccessfulOneWaitsADay() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the check saves -1.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        App.instance().checkForUpdates(false);
        assertEquals(-1, App.instance().loadLastResult());

        // back online, the server down: the exchange fails
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        int closedPort;
        // Binding port 0 takes a free local port; closing the socket at once leaves that port with
        // no listener, so connecting to it fails and the check saves -3.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + closedPort + "/legacy/handshake", "http://127.0.0.1:" + closedPort + "/legacy/fetch");
        App.instance().checkForUpdates(false);
        assertEquals(-3, App.instance().loadLastResult());

        // a server answering "error" fails the same way; the saved failure forces each next call to check
        pointAt(server.url("/legacy/handshake"), server.url("/legacy/fetch"));
        catalog.addProperty("error", "maintenance");
        saveCatalog();
        App.instance().checkForUpdates(false);
        assertEquals(-3, App.instance().loadLastResult());

        catalog.remove("error");
        saveCatalog();
        // With the error gone, the same call succeeds and saves 7.
        App.instance().checkForUpdates(false);
        assertEquals(7, App.instance().loadLastResult());

        // within a day no new check runs, even though the server would now fail
        catalog.addProperty("error", "maintenance");
        saveCatalog();
        App.instance().checkForUpdates(false);
        assertEquals(7, App.instance().loadLastResult());
    }
}
