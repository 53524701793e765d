/*
 * Notification record with updater_notification's fields plus an int status.
 */
package com.obvotix.updaterengine.Models;

public class local_notification {
    public int    id;
    public int    type;
    public String text;
    public String title;
    public String operator;
    public String imei;
    public String start_date;
    public String end_date;
    public int    status;
}
