/*
 * Builds a Static Maps request URL from a center point and its public settings, then downloads and
 * decodes the image. getMapURL fills a fixed template with center, zoom and size, adds only the
 * settings that differ from their defaults, and then adds each marker's own fragment in the order
 * the markers were added. getMapBitmap sends that URL to an HttpsConnection GET download and
 * decodes the stream into a Bitmap. The settings are read only when the URL is built, so they can
 * be changed at any time before that.
 */
package me.caldetor.android.utilities.webUtils.googleStaticMaps;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.RequiresPermission;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Locale;

import me.caldetor.android.utilities.networkingUtilities.https.dataTransferMethods.HttpsConnection;

public class GoogleStaticMaps {

    /**
     * The format arguments must follow this order: latitude, longitude, zoom, width, height.
     */
    private final static String BasicURL = "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d";

    public int Zoom = 12;
    public int Width = 300;
    public int Height = 300;
    public int Scale = 1;
    public MapType Type = MapType.roadmap;
    public MapImageType ImageType = MapImageType.png;
    public String Region = "";
    public String Language = "";

    private double Latitude;
    private double Longitude;
    /**
     * No duplicate check is made, and each entry adds its own markers parameter.
     */
    private ArrayList<Marker> Markers = new ArrayList<>();

    public GoogleStaticMaps(double Latitude, double Longitude) {
        this.Latitude = Latitude;
        this.Longitude = Longitude;
    }

    public void AddMarker(Marker marker) {
        Markers.add(marker);
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    public Bitmap getMapBitmap() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpsConnection httpsConnection = new HttpsConnection(new ArrayList<>(), new ArrayList<>());
        InputStream inputStream = httpsConnection.GETDownload(getMapURL());

        // BitmapFactory.decodeStream returns null when the stream cannot be decoded.
        return BitmapFactory.decodeStream(inputStream);
    }

    public String getMapURL() {
        // numbers in the URL must not follow the device locale (e.g. decimal comma)
        String URL = String.format(Locale.US, BasicURL, Latitude, Longitude, Zoom, Width, Height);

        // A Scale of 1 or below adds nothing.
        if (Scale > 1) {
            URL = URL + String.format(Locale.US, "&scale=%d", Scale);
        }
        if (ImageType != MapImageType.png) {
            // An enum name cannot hold a hyphen, so jpg_baseline is spelled out here, while other
            // names pass through as they are, for example png32 gives &format=png32.
            if (ImageType == MapImageType.jpg_baseline) {
                URL = URL + String.format(Locale.getDefault(), "&format=%s", "jpg-baseline");
            } else {
                URL = URL + String.format(Locale.getDefault(), "&format=%s", ImageType.name());
            }
        }
        if (Type != MapType.roadmap) {
            URL = URL + String.format(Locale.getDefault(), "&maptype=%s", Type.name());
        }
        if (!Region.isEmpty()) {
            URL = URL + String.format(Locale.getDefault(), "&region=%s", Region);
        }
        if (!Language.isEmpty()) {
            URL = URL + String.format(Locale.getDefault(), "&language=%s", Language);
        }
        // Example: an unstyled marker at 1.5, 2.5 appends &markers=1.500000,2.500000.
        for (Marker marker : Markers) {
            URL = URL + marker.getMarkerURL();
        }

        return URL;
    }
}
