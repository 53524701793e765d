/*
 * Notification entry as listed in ServerResponse; its start and end dates are unparsed strings.
 */
package com.obvotix.updaterengine.Models;

public class updater_notification {
    public int    id;
    public int    type;
    public String text;
    public String title;
    public String operator;
    public String imei;
    public String start_date;
    public String end_date;
}
