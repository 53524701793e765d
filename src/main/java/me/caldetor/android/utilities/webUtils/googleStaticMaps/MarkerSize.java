/*
 * Marker sizes; tiny and small drop labels, and normal adds nothing.
 */
package me.caldetor.android.utilities.webUtils.googleStaticMaps;

public enum MarkerSize {
    tiny,
    small,
    mid,
    normal
}
