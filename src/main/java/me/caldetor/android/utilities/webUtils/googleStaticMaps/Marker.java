package me.caldetor.android.utilities.webUtils.googleStaticMaps;

import java.util.Locale;

public class Marker {
    private double Latitude;
    private double Longitude;
    public MarkerSize Size = MarkerSize.normal;
    private String Color = "";
    public char Label;

    public Marker(double Latitude, double Longitude) {
        this.Latitude = Latitude;
        this.Longitude = Longitude;
    }

    /**
     * Expects 0–255 per component, since larger values give more than two digits; e.g. (255, 0,
     * 128) gives 0xff0080.
     */
    public void setColor(int red, int green, int blue) {
        // each component as two hex digits: 0xRRGGBB
        Color = String.format(Locale.getDefault(), "0x%02x%02x%02x", red, green, blue);
    }

    String getMarkerURL() {
        String Url = "";

        if (!Color.isEmpty()) {
            Url = "|color:" + Color;
        }
        // tiny and small markers cannot show a label
        if (Label != 0 && Size != MarkerSize.tiny && Size != MarkerSize.small) {
            Url = Url + "|label:" + Label;
        }
        if (Size != MarkerSize.normal) {
            Url = Url + "|size:" + Size.name();
        }
        // drop the leading separator and end the styles with one before the location
        if (!Url.isEmpty()) {
            // E.g. "|color:0xff0080|size:mid" becomes "color:0xff0080|size:mid|".
            Url = (Url + "|").substring(1);
        }

        // With no styles this is just "&markers=lat,lng".
        return String.format(Locale.US, "&markers=%s%f,%f", Url, Latitude, Longitude);
    }
}
