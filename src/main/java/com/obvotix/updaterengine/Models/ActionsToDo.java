/*
 * Holds three lists, one each for local file, notification and ROM records.
 */
package com.obvotix.updaterengine.Models;

import java.util.ArrayList;

public class ActionsToDo {
    public ArrayList<local_file> file_info;
    public ArrayList<local_notification> notification_info;
    public ArrayList<local_rom> rom_info;
}
