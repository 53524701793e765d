/*
 * Robolectric tests of the installed tab. It must list only non-system packages with label,
 * version and icon, and drop a row at once when its uninstall button sends the PackageInstaller
 * request. It must also read packages again on pull-to-refresh and show styled labels as plain
 * text.
 */
package com.obvotix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FragmentInstalledTest {
    /**
     * Shadow of the package manager, where the tests register packages.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    /**
     * Registers a package with label, version name and flags, plus a green icon, so that its row
     * shows an image.
     */
    private void install(String pkg, CharSequence label, String version, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
        packages.setApplicationIcon(pkg, new ColorDrawable(0xff00ff00));
    }

    /** The rows shown, as "title version" joined by ";". */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Counts only the row views the list has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i == 0 ? "" : ";").append(((TextView) row.findViewById(R.id.textTitle)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.textVersion)).getText());
        }
        return rows.toString();
    }

    @Test
    public void listsUserAppsAndUninstallsOne() {
        install("com.example.maps", "Maps", "1.2", 0);
        install("com.example.notes", "Notes", "3.0", 0);
        // FLAG_SYSTEM keeps this package off the list.
        install("com.example.system", "System", "9", ApplicationInfo.FLAG_SYSTEM);
        ListView list = MenuTabs.show(MenuTabs.launch().get(), 3).getView().findViewById(R.id.listViewApplications);
        assertEquals("Maps Version 1.2;Notes Version 3.0", rows(list));
        // The first row shows the icon registered by install.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.imageIcon)).getDrawable());

        // Saves a timestamp that the uninstall must reset to 0.
        App.instance().saveTimestamp();
        list.getChildAt(0).findViewById(R.id.uninstallSingleItem).performClick();
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        // The uninstall went to the PackageInstaller with a status receiver, as ApplicationManager
        // passes one.
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.maps"));
        // getCount already reads 1 before the looper runs; the visible rows follow only after
        // idling.
        assertEquals(1, list.getCount()); // the list view was told at once
        assertEquals(0, App.instance().loadTimestamp());
        ShadowLooper.idleMainLooper();
        assertEquals("Notes Version 3.0", rows(list));
    }

    @Test
    public void pullToRefreshScansAgain() {
        install("com.example.maps", "Maps", "1.2", 0);
        Fragment fragment = MenuTabs.show(MenuTabs.launch().get(), 3);
        // Installed after the tab has loaded, so only a rescan can list it.
        install("com.example.notes", "Notes", "3.0", 0);
        SwipeRefreshLayout pull = fragment.getView().findViewById(R.id.pullToRefresh);
        // Calls the pull listener read from SwipeRefreshLayout's private mListener field, then
        // idles so the rescan's posted work runs.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        ShadowLooper.idleMainLooper();
        assertEquals("Maps Version 1.2;Notes Version 3.0",
                rows(fragment.getView().findViewById(R.id.listViewApplications)));
    }

    @Test
    public void listsAnAppWithAStyledLabel() {
        SpannableString label = new SpannableString("Maps");
        // A bold span covers the whole label; the row must still read "Maps".
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        install("com.example.maps", label, "1.2", 0);
        ListView list = MenuTabs.show(MenuTabs.launch().get(), 3).getView().findViewById(R.id.listViewApplications);
        assertEquals("Maps Version 1.2", rows(list));
    }
}
