/*
 * Three public lists for file, notification and ROM entries, with no logic of their own.
 */
package com.obvotix.updaterengine.Models;

import java.util.ArrayList;

//Model Of The Server  Response
public class ServerResponse {
    public ArrayList<updater_file> file_info;
    public ArrayList<updater_notification> notification_info;
    public ArrayList<updater_rom> rom_info;
}
