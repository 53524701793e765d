/*
 * ROM entry as listed in ServerResponse; version, required_version and date are plain strings, and
 * the two flags are ints rather than the booleans local_rom uses.
 */
package com.obvotix.updaterengine.Models;

public class updater_rom {
    public int      stability;
    public String   url;
    public String   md5;
    public String   version;
    public String   destination_path;
    public long     size;
    public String   date;
    public String   comment;
    public String   required_version;
    public String   title;
    public int      silent; //1/0
    public int      mobile; //1/0
    public String   imei;
    public String   operator;
}
