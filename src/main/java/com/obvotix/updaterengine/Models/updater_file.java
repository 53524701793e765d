/*
 * File entry as the server response lists it; the flags autorun, silent, mobile and update_only
 * are ints here, whereas local_file holds the same flags as booleans, and size is a long byte
 * count.
 */
package com.obvotix.updaterengine.Models;

public class updater_file {
    public int    type;
    public String url;
    public int    version;
    public String destination_path;
    public String icon;
    public int    autorun;
    public String title;
    public String package_name;
    public int    category;
    public int    minSDK;
    public int    maxSDK;
    public int    priority;
    public int    family;
    public int    stability;
    public long size;
    public String comment;
    public int    silent;
    public int    mobile;
    public int    update_only;

    public String imei;
    public String operator;
}
