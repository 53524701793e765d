/*
 * File record in its local form: it carries the same descriptive fields as updater_file, but
 * autorun, silent, mobile and update_only are booleans here instead of ints, and it adds fields
 * for download id, status, downloaded bytes and an installed APK version.
 */
package com.obvotix.updaterengine.Models;

public class local_file {
    public int     type;
    public String  url;
    public int     version;
    public String  destination_path;
    public String  icon;
    public boolean autorun;
    public String  title;
    public String  package_name;
    public int     category;
    public int     minSDK;
    public int     maxSDK;
    public int     priority;
    public int     family;
    public int     stability;
    public long size;
    public String  comment;
    public boolean silent;
    public boolean mobile;
    public boolean update_only;

    //fields from local db
    public long    downloadId;
    public String  imei;
    public String  operator;
    public int     status;
    public long    downloadedBytes;

    public int     installedApkVersion;
}
