/*
 * Tests the manual tab (pager item 4 of MenuActivity) against PDF files written to external
 * storage under mls/manual, which ShadowPdfRenderer opens so that a file's length decides its page
 * count. Each test writes its files first, then opens the tab through MenuTabs, then reads the
 * page count, the image view and whether the previous and next buttons are enabled. The file names
 * the tests write are the model set in model() without its space, plus an optional language
 * suffix. Taps are sent as real touch events and the main looper is idled, so click handlers have
 * run before any assert.
 */
package com.obvotix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class FragmentManualTest {
    // Every manual this class writes goes into this folder, and the tab is expected to read from
    // the same place.
    private final File dir = new File(Environment.getExternalStorageDirectory(), "mls/manual");

    @Before
    public void model() {
        // Set before any activity starts, because the manual's file name follows the model.
        ShadowBuild.setModel("MLS Phone");
        // Needed because Files.write does not create missing parent folders.
        dir.mkdirs();
    }

    /** Writes a manual of the given number of pages (ShadowPdfRenderer: one page a byte). */
    private void manual(String name, int pages) throws Exception {
        // The bytes are all zero and are never parsed; only the array length counts, so pages 3
        // gives a 3-byte file that opens as 3 pages.
        Files.write(new File(dir, name).toPath(), new byte[pages]);
    }

    private static FragmentManual open() {
        // Each call launches a new activity, so a file written between two calls is seen by the
        // second tab.
        return (FragmentManual) MenuTabs.show(MenuTabs.launch().get(), 4);
    }

    /** previous, next: enabled states */
    private static String buttons(View root) {
        // For example "false,true" on the first of several pages: previous is disabled and next is
        // enabled.
        return root.findViewById(R.id.previous).isEnabled() + "," + root.findViewById(R.id.next).isEnabled();
    }

    /** A finger's tap: down, then up, as the touch screen delivers it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time; a click fires on ACTION_UP inside the view's
        // bounds, here at (1,1).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the click posted to the main thread, so the button states are final when
        // the caller reads them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesThroughTheManualAndKeepsThePageOnRotation() throws Exception {
        manual("MLSPhone_en.pdf", 3);
        ActivityController<MenuActivity> controller = MenuTabs.launch();
        FragmentManual fragment = (FragmentManual) MenuTabs.show(controller.get(), 4);
        View root = fragment.getView();
        ImageView image = root.findViewById(R.id.image);

        assertEquals(3, fragment.getPageCount());
        assertNotNull(image.getDrawable());
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType()); // PhotoViewAttacher zoom
        // With three pages, page 1 has only next. Two taps on next reach page 3, which has only
        // previous, and one tap on previous goes back to page 2, where both are enabled.
        assertEquals("false,true", buttons(root));
        tap(root.findViewById(R.id.next));
        tap(root.findViewById(R.id.next));
        assertEquals("true,false", buttons(root));
        tap(root.findViewById(R.id.previous));
        assertEquals("true,true", buttons(root));

        // recreate destroys and rebuilds the activity, so the old fragment reference no longer
        // applies and the restored fragment is looked up by its pager tag.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        FragmentManual restored = (FragmentManual) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":4");
        assertEquals("true,true", buttons(restored.getView())); // still page 2 of 3
        tap(restored.getView().findViewById(R.id.next));
        // A full stop and start must keep page 3 and not go back to the first page.
        controller.pause().stop().restart().start().resume(); // back from another app
        ShadowLooper.idleMainLooper();
        assertEquals("true,false", buttons(restored.getView())); // still page 3 of 3

        // With the file gone, the next start reopens the manual and fails: an error toast is shown
        // and both buttons are disabled.
        new File(dir, "MLSPhone_en.pdf").delete(); // the manual gone by the next start
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
        assertEquals("false,false", buttons(restored.getView()));
        // A tap on a disabled button must not throw or detach the view.
        tap(restored.getView().findViewById(R.id.next));
        assertTrue(restored.getView().isAttachedToWindow());
    }

    @Test
    @Config(qualifiers = "de")
    public void fallsBackToEnglishThenToNoLanguage() throws Exception {
        // Under the German locale, each open() must use the best file present: the _de file first,
        // then _en, then the file with no suffix. The three calls below add them in the reverse
        // order.
        manual("MLSPhone.pdf", 4);
        assertEquals(4, open().getPageCount());
        manual("MLSPhone_en.pdf", 2);
        assertEquals(2, open().getPageCount());
        manual("MLSPhone_de.pdf", 1);
        FragmentManual fragment = open();
        assertEquals(1, fragment.getPageCount());
        // A single page leaves both buttons disabled.
        assertEquals("false,false", buttons(fragment.getView()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void rendersThePageAtTheScreenDensity() throws Exception {
        // xxhdpi has a density of 3.0, so the size of the rendered bitmap shows the scale the tab
        // applies to the page.
        manual("MLSPhone_en.pdf", 1);
        ImageView image = open().getView().findViewById(R.id.image);
        Bitmap page = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("300x420", page.getWidth() + "x" + page.getHeight()); // 100 x 140 points, 3 px each
    }

    @Test
    public void withoutManualShowsTheErrorToastAndNoPageButtons() {
        // With no manual at all, the tab shows the error toast and disables both buttons, and taps
        // on either button do nothing harmful.
        View root = open().getView();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
        assertEquals("false,false", buttons(root));
        tap(root.findViewById(R.id.previous));
        tap(root.findViewById(R.id.next));
        assertTrue(root.isAttachedToWindow());
    }
}
