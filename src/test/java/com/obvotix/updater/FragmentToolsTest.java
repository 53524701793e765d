/*
 * Drives the tools tab (pager item 5) with the progress broadcast it listens for, then reads back
 * the title, the percent text and the progress bar. The tests cover a normal restore step and the
 * rules for finished, indeterminate, full and incomplete broadcasts.
 */
package com.obvotix.updater;

import static com.obvotix.updater.FragmentTools.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FragmentToolsTest {
    /**
     * Each test sets this before calling progress(), which reads all three views from it.
     */
    private View root;

    /** Sends a progress broadcast (a negative count is left out) and returns "title|percent|bar". */
    private String progress(String label, int max, int current, boolean indeterminate) {
        Intent intent = new Intent(ACTION_NOTIFY_PROGRESS).putExtra(ACTION_NOTIFY_PROGRESS_LABEL_EXTRA, label)
                .putExtra(ACTION_NOTIFY_PROGRESS_INDETERMINATE_EXTRA, indeterminate);
        // Leaving an extra out, rather than sending -1, is how an incomplete broadcast is built.
        if (max >= 0) intent.putExtra(ACTION_NOTIFY_PROGRESS_MAXVALUE_EXTRA, max);
        if (current >= 0) intent.putExtra(ACTION_NOTIFY_PROGRESS_CURRENTVALUE_EXTRA, current);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The receiver runs on the main looper, so idling it makes the views current before they
        // are read.
        ShadowLooper.idleMainLooper();
        ProgressBar bar = root.findViewById(R.id.progress);
        return ((TextView) root.findViewById(R.id.title)).getText() + "|"
                + ((TextView) root.findViewById(R.id.percent_text)).getText() + "|"
                + (bar.getVisibility() == View.VISIBLE ? bar.getProgress() + "/" + bar.getMax() : "hidden");
    }

    @Test
    public void showsTheProgressOfTheFolderRestore() {
        root = MenuTabs.show(MenuTabs.launch().get(), 5).getView();
        // 3 of 8 is 37.5 %, shown as 37 %, so the percent is rounded down.
        assertEquals("Restoring DCIM|37 %|3/8", progress("Restoring DCIM", 8, 3, false));
    }

    @Test
    public void progressEdgeCases() {
        root = MenuTabs.show(MenuTabs.launch().get(), 5).getView();
        // A current value of 0 shows the completion text, and an indeterminate broadcast or a
        // current value equal to max hides the bar.
        assertEquals("operation completed||hidden", progress("Restoring", 8, 0, false));
        assertEquals("Counting||hidden", progress("Counting", 8, 0, true));
        assertEquals("Music||hidden", progress("Music", 8, 8, false));
        // A broadcast missing max or current changes nothing: the title stays "Music" from the
        // previous call.
        assertEquals("Music||hidden", progress("Ignored", -1, 4, false));
        assertEquals("Music||hidden", progress("Ignored", 8, -1, false));
        // A null label empties the title, but 4 of 8 still shows as 50 % and a bar of 4/8.
        assertEquals("|50 %|4/8", progress(null, 8, 4, false));
    }
}
