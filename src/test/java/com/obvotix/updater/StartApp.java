/*
 * Sets up a sample device and saves screenshots of the app: it installs a package at version 4,
 * sets the model and writes a 2-byte manual, which ShadowPdfRenderer opens as 2 pages. It then
 * launches MenuActivity with its update check going to the server started by UpdateServerTestBase.
 * Finally it selects four pager items in turn and draws the whole window into a PNG for each.
 */
package com.obvotix.updater;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start on this host (README): runs the update-server stand-in on the sample catalog,
 * launches MenuActivity under Robolectric (its update check goes to the stand-in; the sample
 * device has Notes 4.0 installed and a 2-page manual) and saves a screenshot of the ROM, updates,
 * available and manual tabs.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class StartApp extends UpdateServerTestBase {
    @Test
    public void start() throws Exception {
        install("com.example.notes", 4);
        ShadowBuild.setModel("MLS Phone");
        File manual = new File(Environment.getExternalStorageDirectory(), "mls/manual/MLSPhone_en.pdf");
        manual.getParentFile().mkdirs();
        Files.write(manual.toPath(), new byte[2]);
        // There is no dont_check extra here, unlike in the tests, so the activity runs its check
        // against the URLs that pointAt wrote.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);

        // Paired by position with the file names below; item 3 is skipped.
        int[] tabs = {0, 1, 2, 4};
        String[] names = {"screenshot.png", "screenshot-updates.png", "screenshot-available.png",
                "screenshot-manual.png"};
        for (int i = 0; i < tabs.length; i++) {
            // false turns off the smooth scroll, so the page is in place after one idle.
            pager.setCurrentItem(tabs[i], false);
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // The window is measured and laid out at exactly 480x800, matching the bitmap, so each
            // screenshot has the same size and shows the item just selected.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));

            // Relative to the working directory; if the target folder does not exist,
            // FileOutputStream throws.
            File file = new File("target", names[i]).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }
}
