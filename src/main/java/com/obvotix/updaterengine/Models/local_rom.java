/*
 * ROM record in its local form, mirroring updater_rom except that the date is named release_date
 * and silent and mobile are booleans; below are download id, status and progress fields.
 */
package com.obvotix.updaterengine.Models;

public class local_rom {
    public int     stability;
    public String   url;
    public String   md5;
    public String   version;
    public String   destination_path;
    public long     size;
    public String   release_date;
    public String   comment;
    public String   required_version;
    public String   title;
    public boolean  silent; 
    public boolean  mobile; 

    //fields from local db
    public String  imei;
    public long    downloadId;
    public String  operator;
    public int     status;
    public long    downloadedBytes;
}
