/*
 * Map styles; roadmap is the default and is left out.
 */
package me.caldetor.android.utilities.webUtils.googleStaticMaps;

public enum MapType {
    roadmap,
    satellite,
    hybrid,
    terrain
}
