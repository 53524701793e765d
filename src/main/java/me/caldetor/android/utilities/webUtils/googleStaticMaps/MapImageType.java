/*
 * Image formats; png is the default and adds no format parameter.
 */
package me.caldetor.android.utilities.webUtils.googleStaticMaps;

public enum MapImageType {
    png,
    png32,
    gif,
    jpg,
    jpg_baseline
}
