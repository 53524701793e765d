/*
 * Checks the markers parameter that a Marker adds to a static map URL, with and without style
 * options.
 */
package me.caldetor.android.utilities.webUtils.googleStaticMaps;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
    @Test
    public void buildsItsPartOfTheMapUrl() {
        Marker marker = new Marker(12.5, -3.25);
        // Coordinates are written with six decimals: 12.5 becomes 12.500000.
        assertEquals("&markers=12.500000,-3.250000", marker.getMarkerURL());
        marker.setColor(255, 0, 128);
        marker.Label = 'A';
        marker.Size = MarkerSize.mid;
        // RGB 255, 0, 128 becomes 0xff0080; the style parts come before the coordinates, each
        // followed by '|'.
        assertEquals("&markers=color:0xff0080|label:A|size:mid|12.500000,-3.250000", marker.getMarkerURL());
        // small markers show no label
        marker.Size = MarkerSize.small;
        assertEquals("&markers=color:0xff0080|size:small|12.500000,-3.250000", marker.getMarkerURL());
    }
}
