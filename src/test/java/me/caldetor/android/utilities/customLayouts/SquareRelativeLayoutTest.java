/*
 * Measures a SquareRelativeLayout with exact width and height specs and checks that both measured
 * sides become the smaller of the two, in either orientation.
 */
package me.caldetor.android.utilities.customLayouts;

import static org.junit.Assert.*;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SquareRelativeLayoutTest {
    @Test
    public void measuresToASquareOfTheSmallerSide() {
        SquareRelativeLayout layout = new SquareRelativeLayout(RuntimeEnvironment.getApplication());
        // With exact specs of 1080 × 720, the smaller side is 720, so the width shrinks to 720.
        layout.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY));
        assertEquals(720, layout.getMeasuredWidth());
        assertEquals(720, layout.getMeasuredHeight());
        // Here the orientation is reversed: 300 × 500 gives 300 on both sides, and the height
        // shrinks instead.
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals(300, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
    }
}
