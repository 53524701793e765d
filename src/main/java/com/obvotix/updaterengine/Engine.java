/*
 * Checks an update server for ROM, file and notification updates meant for this device, keeps them
 * as a saved list of actions, and drives their downloads through the system DownloadManager. The
 * constructor serializes the device info once. checkForUpdates refreshes the saved records from
 * DownloadManager, queries the new or legacy server, filters each entry by IMEI, operator, API
 * level, stability and version or date, merges it with the earlier record so a download id and
 * status survive, and saves the new list. The static helpers read that list and DownloadManager
 * state, startDownload starts a listed download, and applyRomUpdate and applyUpdates hand a
 * finished download to ActionManagerService through JobScheduler. The saved JSON is the state all
 * methods share: each change loads the whole list, edits it and saves it back, and startDownload
 * only finds records that an earlier checkForUpdates saved.
 */
package com.obvotix.updaterengine;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.Defines.FileStatus;
import com.obvotix.updaterengine.Defines.FileType;
import com.obvotix.updaterengine.Defines.NotificationStatus;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.ServerResponse;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Models.local_notification;
import com.obvotix.updaterengine.Models.local_rom;
import com.obvotix.updaterengine.Models.updater_file;
import com.obvotix.updaterengine.Models.updater_notification;
import com.obvotix.updaterengine.Models.updater_rom;
import com.obvotix.updaterengine.OldServer.ServerLegacySupport;
import com.obvotix.updaterengine.OldServer.ServerResults;
import com.obvotix.updaterengine.Services.ActionManagerService;
import com.obvotix.updaterengine.Utils.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine version: 5.01
 * General module
 * <p>
 * public Engine(Context context, String ServerURL)          --> constructor
 * public local_file startDownload(Context context, local_file fileInfo)
 * public local_rom startDownload(Context context, local_rom romInfo)
 * public static int getProgress(Context context, long download_id)
 * public static int getStatus(Context context, long download_id)
 * public static String getDownloadFilename(Context context, long download_id)
 * public static int getTotalProgress(Context context)
 * public static int updateNotificationStatus(Context context, int notification_id, int new_status)
 * public static ActionsToDo getSavedResults(Context context)
 * public int checkForUpdates(int desired_stability_level)
 * public void applyRomUpdate(long downloadID)
 * public void applyUpdates(long downloadID)
 * public boolean removeDownload(Context context, long downloadID)
 */
public class Engine {
    //local data
    private String requestDeviceInfo;//the serialized device info
    /**
     * Endpoint that DownloadAsyncTask POSTs to. It is not final because a 301 or 302 with a
     * Location header overwrites it from the background thread, and getServerResults compares it
     * with a local copy to decide whether to retry.
     */
    private String HANDSHAKE_SERVER;    //the server to insert data
    /**
     * Used by every instance method except the startDownload and removeDownload overloads, which
     * take their own Context argument.
     */
    private Context context = null;

    /**
     * Placeholders that fixRelativePath recognizes only at the start of a server path; {mls} maps
     * to an "mls" folder at the external storage root, the others to the public Ringtones,
     * Documents and Downloads folders.
     */
    private static final String RELATIVE_MLS = "{mls}";
    private static final String RELATIVE_RINGTONES = "{ringtones}";
    private static final String RELATIVE_DOCUMENTS = "{documents}";
    private static final String RELATIVE_DOWNLOADS = "{downloads}";

    private static String TAG="Engine";

    /**
     * Engine class, constructor with url
     */
    public Engine(Context c, String url) {
        // The device info is serialized once here and reused by every getServerResults call of
        // this instance, so a changed extra string or device state needs a new Engine. The URL is
        // also stored through Utilities.setLastEngineUrl.
        Log.i(TAG,"Engine started with url:"+url);
        this.context = c;

        //generate the whole request
        this.requestDeviceInfo = createRequest(null);
        this.HANDSHAKE_SERVER = url;
        Utilities.setLastEngineUrl(c,url);
    }

    /**
     * Engine class, constructor with extra info
     */
    public Engine(Context c, String url, String extra) {
        // Works like the one-argument constructor, except that extra is passed to
        // DeviceInfo.getDeviceInfo and so becomes part of the serialized request.
        Log.i(TAG,"Engine version: 5.01");
        Log.i(TAG,"Engine started with extraData (url:"+url+")");
        this.context = c;

        //generate the whole request
        this.requestDeviceInfo = createRequest(extra);
        this.HANDSHAKE_SERVER = url;
        Utilities.setLastEngineUrl(c,url);
    }

    /**
     * the use of this method will include device info to the server
     *
     */
    private String createRequest(String extra) {
        // Gson turns the DeviceInfo snapshot into a JSON string. getServerResults later parses it
        // back with JSONObject and nests it under "device_info", so the string must stay a JSON
        // object rather than an array or a plain value.
        Log.i(TAG,"Generating device info...");
        DeviceInfo dInfo=new DeviceInfo(context);
        DeviceInfo.myDeviceInfo deviceInfo=dInfo.getDeviceInfo(extra);
        return (new Gson().toJson(deviceInfo));
    }

    /**
     * Returns the whole-number percentage of one download, truncated rather than rounded. For
     * example, 25,600 of 102,400 bytes gives 25, and 1 of 3 bytes gives 33. It returns -1 when the
     * id has no row or the total size is not yet known (zero or negative), so callers must not
     * read -1 as 0%.
     */
    public static int getProgress(Context context, long download_id) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(download_id);

        DownloadManager dmanager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dmanager.query(q);
        int progress=-1;

        // A null cursor is reported as -1; a non-null cursor is closed whether or not it had a
        // row.
        if (c != null){
            if (c.moveToFirst()){
                long size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (size > 0)
                    progress = (int)((double)c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / (double)size * 100);
            }
            c.close();
        }
        return progress;
    }
    /**
     * Returns DownloadManager's raw COLUMN_STATUS value, or -1 when the id has no row, for example
     * after the download was removed. checkForUpdates copies this value straight into a saved
     * record's status, so the FileStatus codes and DownloadManager's codes are treated as one set.
     */
    public static int getStatus(Context context, long download_id) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(download_id);

        DownloadManager dmanager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dmanager.query(q);
        int status=-1;

        if (c != null){
            if (c.moveToFirst()){
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            c.close();
        }
        return status;
    }
    /**
     * Finds where DownloadManager stored a download. It returns null when the id has no row or no
     * local URI yet.
     */
    public static String getDownloadFilename(Context context, long download_id) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(download_id);

        DownloadManager dmanager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dmanager.query(q);
        String filename=null;

        if (c != null){
            if (c.moveToFirst()){
                // From API 24 the local-filename column is deprecated, so the local URI is parsed
                // instead and its path is made absolute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uri!=null) {
                        File file=new File(Uri.parse(uri).getPath());
                        filename=file.getAbsolutePath();
                    }
                }else{
                    filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
            }
            c.close();
        }
        return filename;
    }
    /**
     * Analyze current info (if any) and return the percent of completion for current downloads
     *
     * @return
     *      int -> "0..100" the progress of downloads, -1 if there is nothing to measure
     */
    public static int getTotalProgress(Context context) {
        // Adds up bytes over every saved file and ROM record that is still in flight, then divides
        // once, so the result is weighted by size rather than averaged. For example, a 100-byte
        // file half done plus a 300-byte ROM not started gives 50 / 400 = 12.5, returned as 12.
        // Records whose total size is unknown add nothing to either sum.
        Log.i(TAG,"getting TotalProgress");
        long size=0;
        long downloaded=0;

        int retValue;

        // getSavedResults returns null when nothing has been saved; the code then falls through
        // with size 0 and returns -1.
        ActionsToDo atd = getSavedResults(context);
        if (atd != null) {
            Log.i(TAG,"parsing actions");
            //check for files in download
            if (atd.file_info.size() > 0) {
                Log.i(TAG,"Checking for files...");
                for (local_file lf : atd.file_info) {

                    //only records with status 4, 16, 1 or 2 are measured
                    if (lf.status==FileStatus.STATUS_PAUSED ||
                            lf.status==FileStatus.STATUS_FAILED ||
                            lf.status==FileStatus.STATUS_PENDING ||
                            lf.status==FileStatus.STATUS_RUNNING) {

                        Log.i(TAG,"Found file");
                        // A downloadId of -1 means no download has been started for this record,
                        // because AddFileToActions and removeDownload reset it that way, so there
                        // is nothing to query.
                        if (lf.downloadId!=-1) {
                            Log.i(TAG,"Query to Download manager DB, id="+String.valueOf(lf.downloadId)+", status="+String.valueOf(lf.status));
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(lf.downloadId);
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            Cursor c = downloadManager.query(q);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    Log.i(TAG,"Record found");
                                    long currentSize=c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    if (currentSize>0) {
                                        size += currentSize;
                                        downloaded += c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    }
                                } else {
                                    Log.i(TAG,"No record found");
                                }
                                c.close();
                            }
                        } else {
                            Log.e(TAG,"Cannot read data, download id=-1");
                        }
                    } else {
                        Log.i(TAG,"Ignoring record, status = "+String.valueOf(lf.status));
                    }
                }//for each file
            }
            if (atd.rom_info.size() > 0) {
                Log.i(TAG,"Checking ROMs");
                // The ROM records go through the same in-flight filter and byte measurement as the
                // files above, and their bytes are added to the same two sums.
                for (local_rom lr : atd.rom_info) {
                    if (lr.status==FileStatus.STATUS_PAUSED ||
                            lr.status==FileStatus.STATUS_FAILED ||
                            lr.status==FileStatus.STATUS_PENDING ||
                            lr.status==FileStatus.STATUS_RUNNING) {

                        Log.i(TAG,"Found ROM");
                        if (lr.downloadId!=-1) {
                            Log.i(TAG,"Query to Download manager DB, id="+String.valueOf(lr.downloadId)+", status="+String.valueOf(lr.status));
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(lr.downloadId);
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            Cursor c = downloadManager.query(q);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    Log.i(TAG,"Record found");
                                    long currentSize=c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    if (currentSize>0) {
                                        size += currentSize;
                                        downloaded += c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    }
                                } else {
                                    Log.i(TAG,"No record found");
                                }
                                c.close();
                            }
                        } else {
                            Log.e(TAG,"Cannot read data, download id=-1");
                        }
                    } else {
                        Log.i(TAG,"Ignoring record, status = "+String.valueOf(lr.status));
                    }
                }//for each rom
            }
        } else {
            Log.i(TAG,"No actions found to parse");
        }

        // Guards against dividing by zero: with no measurable record, or none of known size, the
        // result is -1 rather than 0.
        if (size>0) {
            retValue=(int)((double)downloaded / (double)size * 100);
        } else {
            retValue=-1;
        }
        Log.i(TAG,"Ret value="+String.valueOf(retValue));
        return retValue;
    }

    /**
     * This call will start the download of the passed file (searching for it in current saved actions)
     *
     * @param context
     *      the application context
     *
     * @param file_info
     *      the file to be downloaded
     *
     * @return
     *      it will be populated with 'downloadID' or null in case of error
     */
    public local_file startDownload(Context context, local_file file_info) {
        // Looks up the saved record that matches file_info and starts its download, so the
        // argument only needs enough fields to identify that record. A match needs equal version,
        // type and size, the URL ignoring case, and then a key for the type: the package name for
        // APKs, or the destination path for simple and zip files. Any other type never matches.
        boolean found=false;
        ActionsToDo atd = getSavedResults(context);
        local_file ret=null;

        if (atd != null) {
            if (atd.file_info.size() > 0) {
                local_file item;
                for (int i=0;i<atd.file_info.size();i++) {
                    item = atd.file_info.get(i);
                    if (item.version == file_info.version &&
                            item.type == file_info.type &&
                            item.size == file_info.size &&
                            item.url.equalsIgnoreCase(file_info.url)
                            ) {
                        if (file_info.type == FileType.APK) {
                            if (!item.package_name.equalsIgnoreCase(file_info.package_name)) {
                                continue;
                            }
                        } else if (file_info.type == FileType.SIMPLE_FILE) {
                            if (!item.destination_path.equalsIgnoreCase(file_info.destination_path)) {
                                continue;
                            }
                        } else if (file_info.type == FileType.ZIP_FILE) {
                            if (!item.destination_path.equalsIgnoreCase(file_info.destination_path)) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                        found=true;

                        //we have a match!
                        Log.i(TAG,"Starting download...");
                        // Only the mobile flag is taken from the caller instead of the stored
                        // record. The status becomes pending right away, and the whole list is
                        // saved so that getTotalProgress and checkForUpdates see the new download
                        // id.
                        item.downloadId = Utilities.startDownload(context, item.title, item.url, item.silent, file_info.mobile);
                        item.status = FileStatus.STATUS_PENDING;
                        item.downloadedBytes = -1;
                        atd.file_info.set(i,item);
                        Utilities.SaveResults(context, atd);
                        // The returned object is the saved record carrying the new downloadId, not
                        // the file_info passed in.
                        ret=item;
                        break;//no more search needed
                    }
                }
            }
        }
        if (!found) {
            Log.e(TAG,"Cannot start download, no file match to saved records!");
        }
        return ret;
    }

    /**
     * This call will start the download of the passed ROM (searching for it in current saved actions)
     *
     * @param context
     *      the application context
     *
     * @param rom_info
     *      the ROM to be downloaded
     *
     * @return
     *      the matching saved ROM with its 'downloadID', or null if no match was found
     */
    public local_rom startDownload(Context context, local_rom rom_info) {
        // ROM version of the file overload. The saved ROM must agree on version, release date and
        // md5, ignoring case. The download title comes from the engine_system_update string
        // resource, not from the ROM's own title, and only mobile is taken from rom_info.
        boolean found = false;
        ActionsToDo atd = getSavedResults(context);
        local_rom ret=null;

        if (atd != null) {
            if (atd.rom_info.size() > 0) {
                for (local_rom lr : atd.rom_info) {
                    if (lr.version.equalsIgnoreCase(rom_info.version) &&
                            lr.release_date.equalsIgnoreCase(rom_info.release_date) &&
                            lr.md5.equalsIgnoreCase(rom_info.md5)) {
                        found=true;
                        Log.i(TAG,"Starting download...");
                        // lr is the object held inside atd.rom_info, so changing it inside the
                        // loop is enough for SaveResults to persist the new id and status.
                        lr.downloadId=Utilities.startDownload(context, context.getResources().getString(R.string.engine_system_update),lr.url,lr.silent, rom_info.mobile);
                        lr.status=FileStatus.STATUS_PENDING;
                        lr.downloadedBytes=-1;
                        Utilities.SaveResults(context,atd);
                        ret=lr;
                        break;//no more search needed
                    }
                }
            }
        }

        if (!found) {
            Log.e(TAG,"Cannot start download, no file match to saved records!");
        }
        return ret;
    }


    /**
     * Keeps the saved silent flag as it is.
     */
    public void applyRomUpdate(long downloadID) {
        applyRomUpdate(downloadID, false);
    }

    /**
     * Marks the saved ROM that owns this download id as ready, and as silent when canBeForced is
     * true, then saves the list. Only after that does it schedule the apply job; nothing is
     * scheduled if no ROM record owns the id. Saving first matters because the job carries only
     * the download id, so the record's new state has to be in the saved results already.
     */
    public void applyRomUpdate(long downloadID, boolean canBeForced) {
        String resultsJson = Utilities.LoadResults(context);
        boolean found=false;

        //look for the saved ROM action with this download id
        ActionsToDo rs = new Gson().fromJson(resultsJson, ActionsToDo.class);
        if (resultsJson!=null && !resultsJson.isEmpty() && rs.rom_info!=null && rs.rom_info.size()>0) {
            Log.i(TAG,"Parsing ROM actions...");
            for (int i=0;i<rs.rom_info.size();i++) {
                if (rs.rom_info.get(i).downloadId == downloadID) {
                    found=true;

                    //update actions and start immediately
                    rs.rom_info.get(i).status=FileStatus.STATUS_READY;
                    if (canBeForced)
                        rs.rom_info.get(i).silent=true;
                    Utilities.SaveResults(context,rs);
                    break;
                }
            }
        }
        if (found) {
            applyUpdates(downloadID);
        }
    }

    /**
     * Start the apply update service, will run the scheduled job immediately
     * @param downloadID -> the download id to be applied
     */
    public void applyUpdates(long downloadID) {
        //update actions and start immediately
        PersistableBundle persistableBundle = new PersistableBundle();
        // The job extras hold only the action name and the download id; anything else the service
        // needs must come from the saved results.
        persistableBundle.putString("action","APPLY_UPDATE");
        persistableBundle.putLong("downloadId",downloadID);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // The job id is the download id cast to int plus 20000, so download 7 becomes job
            // 20007. Scheduling again with the same id replaces the earlier job instead of adding
            // a second one. A minimum latency of 10 ms and an override deadline of 1000 ms make
            // the job run almost at once.
            JobInfo jobInfo = new JobInfo.Builder((int)downloadID + 20000,
                    new ComponentName(context, ActionManagerService.class))
                    .setMinimumLatency(10) //immediately
                    .setOverrideDeadline(1000)
                    .setExtras(persistableBundle)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
    }

    /**
     * Cancels and deletes the DownloadManager entry that owns downloadID, then returns that record
     * to the new state (status NEW, downloadId and downloadedBytes -1) so it can be downloaded
     * again. File records are searched before ROM records, and only the first match is changed. It
     * returns false when no saved record used the id.
     */
    public boolean removeDownload(Context context, long downloadID) {
        boolean found=false;
        Log.i(TAG,"Loading results...");
        String resultsJson = Utilities.LoadResults(context);

        ActionsToDo rs = new Gson().fromJson(resultsJson, ActionsToDo.class);
        if (resultsJson!=null && !resultsJson.isEmpty()) {
            if (rs.file_info!=null && rs.file_info.size()>0) {
                Log.i(TAG,"Parsing file actions...");
                for (int i=0;i<rs.file_info.size();i++) {
                    if (rs.file_info.get(i).downloadId == downloadID) {
                        found=true;
                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        if (downloadManager!=null)
                            downloadManager.remove(rs.file_info.get(i).downloadId);
                        local_file item=rs.file_info.get(i);
                        item.status=FileStatus.STATUS_NEW;
                        item.downloadId=-1;
                        item.downloadedBytes=-1;
                        rs.file_info.set(i,item);
                        Utilities.SaveResults(context,rs);
                        break;
                    }
                }
            }

            if (!found) {
                if (rs.rom_info!=null && rs.rom_info.size()>0) {
                    Log.i(TAG,"Parsing ROM actions...");
                    for (int i=0;i<rs.rom_info.size();i++) {
                        if (rs.rom_info.get(i).downloadId == downloadID) {
                            found=true;
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            if (downloadManager!=null)
                                downloadManager.remove(rs.rom_info.get(i).downloadId);
                            local_rom item=rs.rom_info.get(i);
                            item.status=FileStatus.STATUS_NEW;
                            item.downloadId=-1;
                            item.downloadedBytes=-1;
                            rs.rom_info.set(i,item);
                            Utilities.SaveResults(context,rs);
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }


    /**
     * Loads the saved actions. It returns null, not an empty ActionsToDo, when nothing is stored
     * or the stored string is empty, so every caller checks for null.
     */
    public static ActionsToDo getSavedResults(Context ctx) {

        ActionsToDo actions_to_do=null;

        String resultsJson = Utilities.LoadResults(ctx);
        if(resultsJson!=null && !resultsJson.isEmpty()) {
            actions_to_do = new Gson().fromJson(resultsJson, ActionsToDo.class);
        }

        return actions_to_do;
    }

    /**
     * Builds the stored form of one server ROM entry. Title and comment are reduced to the device
     * language by findTextByLanguage, and the integer silent and mobile flags become booleans,
     * with only 1 counting as true. A new record starts with downloadId -1 and status NEW.
     */
    private local_rom AddRomToActions(updater_rom rom_info, ActionsToDo existing_actions) {
        Log.i(TAG,"Adding new rom action");
        local_rom r=new local_rom();
        r.required_version=rom_info.required_version;
        r.version=rom_info.version;
        r.release_date=rom_info.date;
        r.destination_path=rom_info.destination_path;
        r.title=findTextByLanguage(rom_info.title);
        r.comment=findTextByLanguage(rom_info.comment);
        r.md5=rom_info.md5;
        r.url=rom_info.url;
        r.size=rom_info.size;
        r.stability=rom_info.stability;
        r.silent=(rom_info.silent==1);
        r.mobile=(rom_info.mobile==1);
        r.operator=rom_info.operator;
        r.imei=rom_info.imei;
        r.downloadId=-1;
        r.status=FileStatus.STATUS_NEW;

        //search for existing actions (some download could be already queue for this ROM)
        if (existing_actions!=null && existing_actions.rom_info.size()>0) {
            // When an earlier saved ROM agrees on version, required version, release date, URL and
            // md5, its download id and status are carried over, so a download already queued or
            // finished is not restarted by the next check. The loop does not stop at the first
            // hit, so if there are duplicates the last match wins.
            for (local_rom lr:existing_actions.rom_info) {
                if (lr.version.equalsIgnoreCase(r.version) &&
                        lr.required_version.equalsIgnoreCase(r.required_version) &&
                        lr.release_date.equalsIgnoreCase(r.release_date) &&
                        lr.url.equalsIgnoreCase(r.url) &&
                        lr.md5.equalsIgnoreCase(r.md5)) {
                    //match found
                    Log.i(TAG,"Current action is already in progress, updating status: "+lr.status);
                    r.downloadId=lr.downloadId;
                    r.status=lr.status;
                }
            }
        }
        Log.i(TAG,"ROM v."+r.version+" available to install");
        return r;
    }

    /**
     * Builds the stored form of one server file entry, like AddRomToActions. It also keeps
     * installed_chkApkVersion, which checkForUpdates passes as the installed package version for
     * APKs and as -1 for every other type.
     */
    private local_file AddFileToActions(updater_file file_info, ActionsToDo existing_actions, int installed_chkApkVersion) {

        Log.i(TAG,"Adding new file actions");
        local_file r=new local_file();
        r.type=file_info.type;
        r.category=file_info.category;
        r.family=file_info.family;
        r.priority=file_info.priority;
        r.version=file_info.version;
        r.minSDK=file_info.minSDK;
        r.maxSDK=file_info.maxSDK;
        r.autorun=(file_info.autorun==1);
        r.silent=(file_info.silent==1);
        r.mobile=(file_info.mobile==1);
        r.update_only=(file_info.update_only==1);
        r.stability=file_info.stability;
        r.title=findTextByLanguage(file_info.title);
        r.comment=findTextByLanguage(file_info.comment);
        r.destination_path=file_info.destination_path;
        r.icon=file_info.icon;
        r.package_name=file_info.package_name;
        r.size=file_info.size;
        r.url=file_info.url;
        r.operator=file_info.operator;
        r.imei=file_info.imei;
        r.installedApkVersion=installed_chkApkVersion;
        r.downloadId=-1;
        r.status=FileStatus.STATUS_NEW;

        // An earlier record is reused only if it agrees on version, type, size and URL, and on the
        // key for its type: the package name, or the destination path for simple and zip files.
        // Records still pending, running, paused or failed are carried over as they are. Finished
        // ones first go through the file check below.
        if (existing_actions!=null && existing_actions.file_info.size()>0) {
            for (local_file lf:existing_actions.file_info) {

                //same version, type, size and url
                if (lf.version==r.version &&
                        lf.type==r.type &&
                        lf.size == r.size &&
                        lf.url.equalsIgnoreCase(r.url)) {
                    //check if filename matches
                    boolean match=false;

                    //check the "key" for search
                    if (r.type == FileType.APK) {
                        if (lf.package_name.equalsIgnoreCase(r.package_name)) {
                            match = true;
                        }
                    } else if (r.type == FileType.SIMPLE_FILE) {
                        if (lf.destination_path.equalsIgnoreCase(r.destination_path)) {
                            match = true;
                        }
                    } else if (r.type == FileType.ZIP_FILE) {
                        if (lf.destination_path.equalsIgnoreCase(r.destination_path)) {
                            match = true;
                        }
                    }

                    if (match) {
                        //record with status 8 or 32: check the file and the installed version
                        if (lf.status==FileStatus.STATUS_SUCCESSFUL || lf.status==FileStatus.STATUS_INSTALLED) {
                            // For a finished record the file must still exist: a simple file is
                            // looked for at its destination, an APK where DownloadManager stored
                            // it. Zip files have no location to check and skip this step. A
                            // missing file drops the match, so the record starts again as NEW with
                            // no download id.
                            String fileLocation=null;
                            if (r.type==FileType.SIMPLE_FILE) {
                                //check for overwrite
                                fileLocation=r.destination_path;
                            } else if (r.type==FileType.APK) {
                                //check APKs
                                fileLocation=getDownloadFilename(context, lf.downloadId);
                            }
                            if (fileLocation!=null) {
                                File a=new File(fileLocation);
                                if (!a.exists()) {
                                    match=false;
                                } else if (r.installedApkVersion < r.version) {
                                    //file exists but the installed version is older: attach the previous downloadID
                                    r.downloadId = lf.downloadId;
                                    r.status = FileStatus.STATUS_SUCCESSFUL;
                                    match = true;
                                }
                            }
                            // For records coming from checkForUpdates, this drops the match only
                            // when the installed version is not below the offered one. APKs that
                            // reach this point are always older than the offer, and other types
                            // carry -1, so for them only an offered version of -1 or lower is
                            // dropped.
                            if (match) {
                                if (r.installedApkVersion >= r.version)
                                    match=false;
                            }
                        }
                        // For example, an APK offered at version 12 with version 10 installed, a
                        // successful earlier download and its file still present keeps the old
                        // download id and the saved status, so it can be installed without
                        // downloading it again.
                        if (match) {
                            //ok, we have a match!
                            Log.i(TAG, "Current action is already in progress, updating status: " + lf.status);
                            r.downloadId = lf.downloadId;
                            r.status = lf.status;
                        } else {
                            Log.i(TAG, "File is missing. Marked as new");
                            r.downloadId = -1;
                            r.status = FileStatus.STATUS_NEW;
                        }
                    }
                }
            }
        }
        Log.i(TAG,"Done");
        return r;
    }

    /**
     * Builds the stored notification with its title and text reduced to the device language. An
     * earlier notification keeps its status only if id, start date, end date and the selected text
     * all match. Because the compared text is the language-selected one, changing the device
     * language makes the notification NEW again.
     */
    private local_notification AddNotificationToActions(updater_notification notification_info, ActionsToDo existing_actions) {
        local_notification nn=new local_notification();
        nn.id=notification_info.id;
        nn.type=notification_info.type;
        nn.title=findTextByLanguage(notification_info.title);
        nn.operator=notification_info.operator;
        nn.start_date=notification_info.start_date;
        nn.end_date=notification_info.end_date;
        nn.text=findTextByLanguage(notification_info.text);
        nn.status=NotificationStatus.NEW;
        //search for existing actions
        if (existing_actions!=null && existing_actions.notification_info.size()>0) {
            for (local_notification nl:existing_actions.notification_info) {
                if (nl.id==nn.id &&
                        nl.start_date.equalsIgnoreCase(nn.start_date) &&
                        nl.end_date.equalsIgnoreCase(nn.end_date) &&
                        nl.text.equalsIgnoreCase(nn.text)) {
                    //match found
                    Log.i(TAG,"Current action is already in progress, updating status: "+nl.status);
                    nn.status=nl.status;
                }
            }
        }
        return nn;
    }

    /**
     * A null or empty IMEI from the server means the entry is for every device. Otherwise the
     * phone's stored IMEI must equal it, ignoring case. The phone value is "" when none was
     * stored, which matches no non-empty requirement.
     */
    private boolean checkIMEI(String remoteIMEI, String phoneIMEI) {
        boolean res=true;
        if (remoteIMEI!=null && !remoteIMEI.isEmpty()) {
            Log.i(TAG,"Checking IMEI '"+remoteIMEI+"'...");
            if (!phoneIMEI.equalsIgnoreCase(remoteIMEI)) {
                Log.i(TAG,"Required IMEI does not match, ignoring ("+phoneIMEI+")");
                res=false;
            } else {
                Log.i(TAG,"IMEI match");
            }
        }
        return res;
    }

    /**
     * A null or empty operator means any operator. A value made only of three or more digits is a
     * prefix, so "222" accepts a phone operator of "22201" or "22288". Any other value, including
     * a mix of letters and digits, must equal the phone operator, ignoring case.
     */
    private boolean checkOperator(String remoteOperator, String phoneOperator) {
        boolean res=true;
        if (remoteOperator!=null && !remoteOperator.isEmpty()) {
            Log.i(TAG, "Checking Operator '" + remoteOperator + "'...");

            if (remoteOperator.matches("[0-9]{3,}")) {
                Log.i(TAG,"Country generic code found");
                //numeric code: the phone operator must start with it
                if (!phoneOperator.startsWith(remoteOperator)) {
                    Log.i(TAG,"Required operator does not match, ignoring ("+phoneOperator+")");
                    res=false;
                } else {
                    Log.i(TAG,"Operator match");
                }
            } else {
                //fixed phone operator: exact match required
                if (!phoneOperator.equalsIgnoreCase(remoteOperator)) {
                    Log.i(TAG, "Required operator does not match, ignoring (" + phoneOperator + ")");
                    res = false;
                } else {
                    Log.i(TAG, "Operator match");
                }
            }
        }
        return res;
    }

    /**
     * A minSDK or maxSDK of -1 means that bound is not set, and both bounds are inclusive. For
     * example, with minSDK 21 and maxSDK -1, a device on API 19 fails and one on API 30 passes.
     */
    private boolean checkApiLevel(updater_file file_info) {
        boolean ok=true;
        if (file_info.minSDK!=-1) {
            Log.i(TAG,"Checking minimum API level");
            if (Build.VERSION.SDK_INT < file_info.minSDK) {
                Log.i(TAG,"Found API: "+Build.VERSION.SDK_INT+", required at least: "+file_info.minSDK);
                ok=false;
            } else {
                Log.i(TAG,"Acceptable");
            }
        }
        if (file_info.maxSDK!=-1) {
            Log.i(TAG,"Checking maximum API level");
            if (Build.VERSION.SDK_INT > file_info.maxSDK) {
                Log.i(TAG,"Found API: "+Build.VERSION.SDK_INT+", designed for max API: "+file_info.maxSDK);
                ok=false;
            } else {
                Log.i(TAG,"Acceptable");
            }
        }
        return ok;
    }

    /**
     * Returns the text between <language> and </language>. The tags are matched ignoring case, but
     * the cut is made from the original string, so the text keeps its case: for
     * "<EN>Hello</EN><it>Ciao</it>" and "it" the result is "Ciao". The closing tag is searched
     * from the start, so the result is null when either tag is missing or the first closing tag
     * comes before the opening one.
     */
    private String findTag(String language, String JSONdata) {
        String tmpLanguage=language.toLowerCase();
        String tmpData=JSONdata.toLowerCase();
        String tOpen="<"+tmpLanguage+">";
        String tClose="</"+tmpLanguage+">";
        String res=null;
        int posO=tmpData.indexOf(tOpen);
        if (posO>=0) {
            int posE=tmpData.indexOf(tClose);
            if (posE>=posO) {
                res=JSONdata.substring(posO+tOpen.length(),posE);
            }
        }
        return res;
    }

    /**
     * internal call to returns the current firmware date
     */
    public String getRomDate() {
        // Build.TIME is the build time in milliseconds. Formatting it in UTC as yyyyMMdd gives an
        // eight-digit string, which checkForUpdates compares as a number with a ROM's date once
        // the dashes are removed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(Build.TIME);
    }

    /**
     * The default implementation will lookup for device language and script based on the system locale settings
     * It is suggested to overwrite if needed to keep the same language into the app UI
     */
    public String findTextByLanguage(String JSONdata) {
        // Uses the default locale's language and script, so the chosen text depends on the device
        // setting at the moment checkForUpdates runs.
        return findTextByLanguage(JSONdata,Locale.getDefault().getLanguage(),Locale.getDefault().getScript());
    }

    /**
     * The default implementation will lookup for selected language based on the parameters
     *
     * @param JSONdata -> is the original JSON string
     * @param lang -> language code, as from Locale.getLanguage()
     * @param script -> script code, as from Locale.getScript() (may be empty)
     * @return the text found for the language (or English), otherwise the original string
     */
    public String findTextByLanguage(String JSONdata, String lang, String script) {
        // The lookup key is the language, plus "_" and the script when there is one: "sr" with
        // script "Latn" looks for "<sr_latn>", and "it" with no script looks for "<it>". If that
        // tag is absent, "<en>" is tried unless the key already was "en". If both are absent, the
        // whole input comes back unchanged, so untagged text passes through as is.
        String tmpLanguage=lang;

        //Serbian with country "SP" uses the Latin script
        if (lang.equalsIgnoreCase("sr") && Locale.getDefault().getCountry().equalsIgnoreCase("SP")) {
            // A language of "sr" with the default country "SP" overrides whatever script was
            // passed in.
            script="Latn";
        }

        if (script!=null && !script.isEmpty()) {
            tmpLanguage += "_" + script;
        }

        if (lang!=null) {
            String result = findTag(tmpLanguage, JSONdata);
            if (result==null) {
                //fall back to English
                if (!tmpLanguage.equalsIgnoreCase("en")) {
                    result=findTag("en",JSONdata);
                }
            }
            if (result!=null) {
                JSONdata = result;
            }
        }
        return JSONdata;
    }

    /**
     * Replaces a leading placeholder with a real directory, so "{downloads}/app/x.zip" becomes the
     * public Downloads path followed by "/app/x.zip". A path that does not start with a
     * placeholder is returned unchanged. Only the first placeholder that matches, in the order
     * listed, is expanded, and every occurrence of it is replaced.
     */
    private String fixRelativePath(String path) {
        if (path.startsWith(RELATIVE_MLS))
            path=path.replace(RELATIVE_MLS, Environment.getExternalStorageDirectory().getPath()+"/mls");
        else if (path.startsWith(RELATIVE_RINGTONES))
            path=path.replace(RELATIVE_RINGTONES, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath());
        else if (path.startsWith(RELATIVE_DOCUMENTS))
            path=path.replace(RELATIVE_DOCUMENTS, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath());
        else if (path.startsWith(RELATIVE_DOWNLOADS))
            path=path.replace(RELATIVE_DOWNLOADS, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        return path;
    }

    /**
     * Sends the device info to the handshake server and returns the raw response text in a
     * ServerResults. The error code is -2 when the request JSON cannot be built and -3 when no
     * usable answer arrives. The request runs on an AsyncTask, but get() blocks this thread until
     * it finishes.
     */
    private ServerResults getServerResults() {
        Log.i(TAG,"getServerResults");
        ServerResults retValue = new ServerResults();

        String responseString;

        // -1 = no internet
        // -2 = error creating json
        // -3 = no answer from server
        // -4 = unable to save results

        //no errors at the moment
        retValue.errorCode=0;
        retValue.serverResponse=null;
        Log.i(TAG,"creating JSON");
        //create the whole JSON object
        JSONObject request = null;
        try {
            request = new JSONObject();
            // requestDeviceInfo is parsed back into a JSONObject, so the body is {"device_info":
            // {...}} with the info as a nested object rather than a quoted string.
            request.put("device_info", new JSONObject(this.requestDeviceInfo));
        } catch (JSONException e1) {
            e1.printStackTrace();
            retValue.errorCode=-2;
            return retValue;
        }

        // Copy of the URL taken before the request. DownloadAsyncTask may overwrite
        // HANDSHAKE_SERVER on a redirect, and comparing with this copy shows whether the endpoint
        // really moved.
        String handshakeServer=HANDSHAKE_SERVER;
        //store for the redirect check

        Log.i(TAG,"Handshake server:"+handshakeServer);

        try {
            Log.i(TAG,"Starting DownloadAsyncTask");
            // An ExecutionException or InterruptedException is handled the same way as no answer,
            // ending as error -3 below.
            responseString = new DownloadAsyncTask().execute(request).get();
        } catch (ExecutionException e) {
            Log.e(TAG,"ExecutionException: "+e.toString());
            e.printStackTrace();
            responseString=null;
        } catch (InterruptedException e) {
            Log.e(TAG,"InterruptedException: "+e.toString());
            e.printStackTrace();
            responseString=null;
        }
        Log.i(TAG,"Starting DownloadAsyncTask completed");
        if (responseString == null) {
            retValue.errorCode=-3;
            return retValue;
        }
        //check if we need to redirect
        if (responseString.equalsIgnoreCase("redirect")) {
            // "redirect" is the marker DownloadAsyncTask returns after storing a new Location. If
            // the new URL equals the old one, a retry would only repeat the same request, so it
            // stops with -3; otherwise exactly one more request goes to the new URL.
            if (handshakeServer.equalsIgnoreCase(HANDSHAKE_SERVER)) {
                //server url did not change, give up
                retValue.errorCode=-3;
                return retValue;
            } else {
                //retry
                try {
                    // If this retry throws, responseString still holds "redirect" from the first
                    // attempt, and the check below turns that into -3.
                    responseString = new DownloadAsyncTask().execute(request).get();
                } catch (ExecutionException e) {
                    Log.e(TAG,"ExecutionException: "+e.toString());
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    Log.e(TAG,"InterruptedException: "+e.toString());
                    e.printStackTrace();
                }
                //no answer, or a redirect again: the retry failed
                if (responseString == null || responseString.equalsIgnoreCase("redirect")) {
                    retValue.errorCode=-3;
                    return retValue;
                }
            }
        }
        retValue.errorCode=0;
        retValue.serverResponse=responseString;
        return retValue;
    }

    /**
     * This call will check for updates from remote server
     *
     * @param desired_stability_level
     *      the stability level for the current app
     *
     * @return
     *      0 or positive on success, negative value is error
     *  -1 -> no Internet connection (this function will not retry checking)
     *  -2 -> Error creating JSON
     *  -3 -> No answer from server
     *  -4 -> Unable to save records on phone (check filesystem)
     *  bit 1 means "a ROM update is available", bit 2 "file updates are available", bit 4 means "notifications are available"
     */
    public int checkForUpdates(int desired_stability_level) {
        // Runs the main update cycle. It refreshes the saved records from DownloadManager, stores
        // the stability level, and needs a network connection or returns -1. It then asks the new
        // or legacy server, filters each offered ROM, file and notification for this device,
        // merges each with its earlier record, and replaces the saved results with the new list.
        // Anything the server does not offer again is therefore dropped from the saved results.
        Log.i(TAG,"CheckForUpdates");
        boolean unsavedData=false;

        String resultsJson = Utilities.LoadResults(context);
        ActionsToDo atd=null;//current actions

        if (resultsJson != null && !resultsJson.isEmpty()) {

            atd = new Gson().fromJson(resultsJson, ActionsToDo.class);

            //file info cleanup
            //remove the downloaded package of this app once installed, refresh the status of the other records
            Log.i(TAG,"Cleaning up installed APKs...");
            // Records for other packages get their status refreshed from DownloadManager, and a
            // record that reads back as NEW loses its download id. A record for this app's own
            // package that finished downloading is removed from DownloadManager and marked
            // INSTALLED on the next check.
            if (atd.file_info.size() > 0) {
                String pkgname = context.getPackageName();

                for (int i = 0; i < atd.file_info.size(); i++) {
                    if (!pkgname.equalsIgnoreCase(atd.file_info.get(i).package_name)) {
                        if (atd.file_info.get(i).downloadId != -1) {
                            Log.i(TAG,"Found record");
                            // getStatus gives -1 when DownloadManager no longer knows the id, and
                            // that -1 is stored as the record's status.
                            int dwstatus = getStatus(context, atd.file_info.get(i).downloadId);
                            if (dwstatus != atd.file_info.get(i).status) {
                                Log.i(TAG,"Record has changed");
                                atd.file_info.get(i).status = dwstatus;
                                if (atd.file_info.get(i).status == FileStatus.STATUS_NEW) {
                                    atd.file_info.get(i).downloadId = -1;
                                }
                                unsavedData = true;
                            }
                        }

                    } else {
                        if (atd.file_info.get(i).status == FileStatus.STATUS_SUCCESSFUL) {
                            Log.i(TAG,"Found self record");
                            if (atd.file_info.get(i).downloadId != -1) {
                                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                if (downloadManager != null)
                                    downloadManager.remove(atd.file_info.get(i).downloadId);
                            } else {
                                Log.i(TAG,"Cannot remove from Download manager. Download id=-1");
                            }
                            // This change does not set unsavedData, but atd is the list that
                            // AddFileToActions compares against below, so the INSTALLED status
                            // still reaches the new saved results through the merge.
                            atd.file_info.get(i).downloadId = -1;
                            atd.file_info.get(i).status = FileStatus.STATUS_INSTALLED;
                        }
                    }
                }
            }
        }
        //saving updates if needed...
        if (unsavedData) {
            Utilities.SaveResults(context,atd);
        }

        //update the current desired stability level for next update calls
        Utilities.setLastEngineLevel(context,desired_stability_level);

        ServerResults serverResults;    //results

        // The stability level was stored just above, before this check, so it is remembered even
        // when this call returns -1.
        if (!Utilities.isOnline(context)) {
            //There was not Internet Connection abort
            Log.e(TAG,"No internet connection. Aborting.");
            return -1;
        } else {
            Log.i(TAG, "Internet connection is OK");
        }

        //old or new server selector
        if (Utilities.getUseOldServer(context)) {
            // With the legacy-server flag set, ServerLegacySupport builds the ServerResults and
            // receives the stability level itself; the new-server request sends only device info.
            ServerLegacySupport serverLegacySupport=new ServerLegacySupport(context);
            serverResults=serverLegacySupport.getServerResultsOld(desired_stability_level);
        } else {
            serverResults=getServerResults();
        }

        // Any server error code is returned as it is, and the saved results stay as they were
        // after the cleanup above.
        if (serverResults.errorCode != 0) {
            Log.i(TAG,"ServerResults ending with error:"+serverResults.errorCode);
            return serverResults.errorCode;
        } else {
            Log.i(TAG,"ServerResults.serverResponse="+serverResults.serverResponse);
        }


        Log.i(TAG,"Handshake success");

        //parse results...
        ServerResponse serverResponse = new Gson().fromJson(serverResults.serverResponse, ServerResponse.class);

        //actions buffer
        ActionsToDo actions_to_do = new ActionsToDo();
        // Fresh lists, not the saved ones: only entries the server offers in this response and
        // that pass the filters end up saved.
        actions_to_do.file_info=new ArrayList<>();
        actions_to_do.rom_info=new ArrayList<>();
        actions_to_do.notification_info=new ArrayList<>();

        // The IMEI and operator used for matching are read from the engine's SharedPreferences
        // file. Missing values become "", so any entry that requires either one does not match.
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
        String phoneIMEI="";
        String phoneOperator="";
        //get phone info to match updates
        if (prefs!=null) {
            phoneIMEI=prefs.getString("PhoneIMEI","");
        }
        if (prefs!=null) {
            phoneOperator=prefs.getString("PhoneOperator","");
        }

        boolean installNow;

        if (serverResponse != null) {
            if (serverResponse.rom_info != null && serverResponse.rom_info.size() > 0) {
                Log.i(TAG,"rom info size: "+serverResponse.rom_info.size());
                String romVersion = Utilities.getRomVersion();
                for (updater_rom rom_info : serverResponse.rom_info) {

                    Log.i(TAG,"Found ROM with version:"+rom_info.version);

                    //check if relative path needs to be fixed!
                    rom_info.destination_path=fixRelativePath(rom_info.destination_path);

                    // The dashes are removed so a server date written as yyyy-MM-dd compares as a
                    // number with getRomDate's yyyyMMdd.
                    rom_info.date=rom_info.date.replace("-","");

                    //check if it is included, first check for IMEI
                    installNow=checkIMEI(rom_info.imei,phoneIMEI);
                    if (installNow) installNow=checkOperator(rom_info.operator,phoneOperator);

                    if (installNow) {
                        //if a required version is given, the update applies only to that version
                        if (!rom_info.required_version.isEmpty()) {
                            // With a required version set, the ROM applies only to a device whose
                            // current ROM version equals it, ignoring case, and it is skipped when
                            // its own version is already the installed one.
                            if (rom_info.required_version.equalsIgnoreCase(romVersion)) {
                                Log.i(TAG, "Required version match");
                                //check if "update to this version" is already installed
                                if (rom_info.version.equalsIgnoreCase(romVersion)) {
                                    Log.i(TAG, "ROM update already installed");
                                } else {
                                    // Stability levels compare as plain integers: a ROM with
                                    // stability 3 is accepted for a desired level of 3 or higher
                                    // and skipped for level 2.
                                    if (desired_stability_level < rom_info.stability) {
                                        Log.w(TAG, "This update requires stability level:" + String.valueOf(rom_info.stability) + ". Ignoring");
                                    } else {
                                        //ok, we are included in this build.
                                        actions_to_do.rom_info.add(AddRomToActions(rom_info, atd));
                                        // Only the first accepted ROM is kept, and the rest of the
                                        // response's ROM entries are not examined in this call, so
                                        // the server's order decides which update is offered.
                                        break;//only one ROM in stack, will wait for next update
                                    }
                                }
                            } else {
                                Log.i(TAG,"Required version does not match, ignoring ("+romVersion+")");
                            }
                        } else {
                            // Without a required version, the ROM applies only when its date is
                            // later than the build date from getRomDate; an equal or earlier date
                            // is skipped.
                            String romDate = getRomDate();
                            Log.i(TAG, "Not version required, checking release_date");
                            // Integer.parseInt on both sides means the server date, after the
                            // dashes are removed, must be plain digits.
                            if (Integer.parseInt(rom_info.date) <= Integer.parseInt(romDate)) {
                                Log.i(TAG, "ROM update is older than current");
                            } else {
                                if (desired_stability_level < rom_info.stability) {
                                    Log.w(TAG, "This update requires stability level:" + String.valueOf(rom_info.stability) + ". Ignoring");
                                } else {
                                    //ok, we are included in this build
                                    actions_to_do.rom_info.add(AddRomToActions(rom_info, atd));
                                    break;//only one ROM in stack, will wait for next update
                                }
                            }
                            Log.i(TAG,"Required version does not match, ignoring ("+romVersion+")");
                        }
                    }
                }
            }//rom_remote_info

            if (serverResponse.file_info != null && serverResponse.file_info.size() > 0) {
                Log.i(TAG,"file info size: "+serverResponse.file_info.size());
                // Each file must pass the IMEI, operator and API level checks in that order, then
                // the stability check, before it is merged with its saved record.
                for (updater_file file_info : serverResponse.file_info) {

                    //check if relative path needs to be fixed!
                    file_info.destination_path=fixRelativePath(file_info.destination_path);

                    //check if it is included: IMEI, Operator and API level
                    installNow=checkIMEI(file_info.imei,phoneIMEI);
                    if (installNow) installNow=checkOperator(file_info.operator,phoneOperator);
                    if (installNow) installNow=checkApiLevel(file_info);

                    if (installNow) {
                        if (desired_stability_level < file_info.stability) {
                            Log.w(TAG, "This update requires stability level:" + String.valueOf(file_info.stability) + ". Ignoring");
                        } else {
                            //installed version of an APK, -1 for the other files
                            int installedVersion = (file_info.type == FileType.APK) ? Utilities.getPackageVersion(context, file_info.package_name) : -1;
                            // For APKs the installed version comes from
                            // Utilities.getPackageVersion. A package already at or above the
                            // offered version is left out entirely and not even stored.
                            if (file_info.type == FileType.APK && installedVersion >= file_info.version) {
                                Log.i(TAG, "Package " + file_info.package_name + " is up to date");
                            } else {
                                local_file lf = AddFileToActions(file_info, atd, installedVersion);
                                //a silent file is downloaded immediately, as a silent ROM
                                if (lf.silent && lf.status == FileStatus.STATUS_NEW) {
                                    // A silent file whose record is new starts downloading at
                                    // once, before the list is saved. Records carried over with a
                                    // download id are left alone, so running the check again does
                                    // not queue a second download.
                                    lf.downloadId = Utilities.startDownload(context, lf.title, lf.url, lf.silent, lf.mobile);
                                    lf.status = FileStatus.STATUS_PENDING;
                                    lf.downloadedBytes = -1;
                                }
                                actions_to_do.file_info.add(lf);
                            }
                        }
                    }
                }
            }//file_remote_info

            if (serverResponse.notification_info!=null && serverResponse.notification_info.size()>0) {
                //store the notifications
                Log.i(TAG,"notification info size: "+serverResponse.notification_info.size());
                // Notifications are filtered by IMEI and operator only; stability and API level do
                // not apply to them.
                for (updater_notification notification_info: serverResponse.notification_info) {
                    Log.i(TAG,"Adding notification with id:"+String.valueOf(notification_info.id)+" release_date range: "+notification_info.start_date+" - "+notification_info.end_date);
                    //check if it is included, first check for IMEI
                    installNow=checkIMEI(notification_info.imei,phoneIMEI);
                    //now check for Operator
                    if (installNow) installNow=checkOperator(notification_info.operator,phoneOperator);

                    // A notification is kept only while Utilities.isDateInRange accepts its start
                    // and end dates; once it falls outside, it is dropped from the list saved at
                    // the end of this call.
                    if (installNow) {
                        //check if release_date matches
                        if (Utilities.isDateInRange(notification_info.start_date, notification_info.end_date)) {
                            //add notification
                            actions_to_do.notification_info.add(AddNotificationToActions(notification_info, atd));
                            Log.i(TAG,"Done");
                        } else {
                            Log.i(TAG,"Notification is out of release_date range");
                        }
                    }
                }
            }

        } else {
            // With a null response all three lists stay empty, so the save below clears the saved
            // actions and the result is 0.
            Log.i(TAG,"Server response is null");
        }

        // The result is a bit mask: 1 for a ROM, 2 for files, 4 for notifications. A ROM plus
        // notifications gives 1 | 4 = 5, and 0 means nothing applies. A failed save replaces the
        // mask with -4.
        int retValue=0;

        //if we have a ROM, download it immediately if it runs silent (still in progress)
        if (actions_to_do.rom_info.size() == 1) {
            // The break above leaves at most one ROM here. A silent ROM that is still NEW starts
            // downloading now, the same way silent files do.
            if (actions_to_do.rom_info.get(0).silent && actions_to_do.rom_info.get(0).status==FileStatus.STATUS_NEW) {
                actions_to_do.rom_info.get(0).downloadId=Utilities.startDownload(context,actions_to_do.rom_info.get(0).title,actions_to_do.rom_info.get(0).url,actions_to_do.rom_info.get(0).silent, actions_to_do.rom_info.get(0).mobile);
                actions_to_do.rom_info.get(0).status=FileStatus.STATUS_PENDING;
                actions_to_do.rom_info.get(0).downloadedBytes=-1;
            }
            retValue |=1;
            // When the kept ROM is already downloaded or marked ready, the app is told through a
            // broadcast named after its own package that carries the download id. setPackage
            // limits delivery to this app, and a failure to send is only logged.
            if (actions_to_do.rom_info.get(0).status==FileStatus.STATUS_SUCCESSFUL || actions_to_do.rom_info.get(0).status==FileStatus.STATUS_READY) {
                String ACTION = context.getPackageName()+".ROM_DOWNLOAD_COMPLETE";
                Log.d(TAG,"Sending to UI: "+ACTION);
                Log.d(TAG,"Download ID = "+actions_to_do.rom_info.get(0).downloadId);
                Intent intent = new Intent(ACTION);
                intent.putExtra("action", "ROM_DOWNLOAD_COMPLETE");
                intent.putExtra("downloadID", actions_to_do.rom_info.get(0).downloadId);
                try {
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                } catch(Exception e) {
                    Log.e(TAG,"Error sending broadcast to "+context.getPackageName());
                }
            }
        }
        if (actions_to_do.file_info.size() > 0) {
            retValue |= 2;
        }
        if (actions_to_do.notification_info.size() > 0) {
            retValue |= 4;
        }

        // The new list replaces the saved results as a whole, which is why earlier statuses have
        // to be carried over by the Add*ToActions merges.
        if (Utilities.SaveResults(context, actions_to_do)!=0) {
            retValue=-4;
        }

        return retValue;
    }

    /**
     * Reads the response line by line, decoded with the platform default charset (UTF-8 on
     * Android), and appends "\n" after every line, the last included. An IOException stops the
     * reading and returns what was collected so far, and the stream is closed in every case.
     */
    private String readStream(InputStream is) {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException ex) {
            Log.e(getClass().getSimpleName(), "IOException", ex);
        } finally{
            try {
                is.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "IOException", e);
            }
        }
        return total.toString();
    }

    /**
     * Async class used to send the JSON object to the HANDSHAKE_SERVER
     *
     */
    private class DownloadAsyncTask extends AsyncTask<JSONObject, Void, String> {

        protected void onPreExecute() {

        }

        /**
         * POSTs the JSON to the current HANDSHAKE_SERVER with 10-second connect and read timeouts
         * and returns the body on HTTP 200. It returns "redirect" after saving a new Location from
         * a 301 or 302 that the connection did not follow itself. It returns null for any other
         * status, a 301 or 302 with no Location, a malformed URL or an I/O error.
         */
        protected String doInBackground(JSONObject... params) {
            Log.i(TAG,"Starting doInBackground");

            String toServerResponse = null;
            HttpURLConnection httpcon = null;
            JSONObject request=null;
            URL url;

            if ((params[0]) != null) {
                request = params[0];
                try {

                    //Connect
                    url = new URL(HANDSHAKE_SERVER);
                    Log.i(TAG,"opening connection");
                    // HANDSHAKE_SERVER is read on the background thread at this point, so the
                    // retry after a redirect uses the URL that the redirect stored.
                    httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                    httpcon.setRequestMethod("POST");
                    // HttpURLConnection follows redirects within the same protocol but not between
                    // http and https; such a redirect reaches the response-code check below as a
                    // 301 or 302.
                    httpcon.setInstanceFollowRedirects(true);
                    httpcon.setDoOutput(true);
                    httpcon.setConnectTimeout(10000);
                    httpcon.setReadTimeout(10000);

                    //Write

                    // Send JSONString to Server
                    OutputStream os = httpcon.getOutputStream();
                    if (os!=null) {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                        writer.write(request.toString());
                        writer.flush();
                        writer.close();
                        os.close();
                    }

                    //Read
                    int responseCode = httpcon.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Get the inputstream
                        InputStream inputStream = new BufferedInputStream(httpcon.getInputStream());
                        toServerResponse = readStream(inputStream);
                    }
                    else {
                        Log.e(getClass().getSimpleName(), "response code:" + String.valueOf(responseCode));
                        //redirects that were not followed are handled here
                        if (responseCode==HttpURLConnection.HTTP_MOVED_PERM || responseCode==HttpURLConnection.HTTP_MOVED_TEMP) {
                            String newLocation=httpcon.getHeaderField("Location");
                            if (newLocation!=null && !newLocation.isEmpty()) {
                                // The new URL replaces the field for this Engine and is also
                                // stored with setLastEngineUrl.
                                Log.e(TAG, "Redirecting to: " + newLocation);

                                //Overwrite URL
                                HANDSHAKE_SERVER = newLocation;
                                //Save and return
                                Utilities.setLastEngineUrl(context, HANDSHAKE_SERVER);
                                return "redirect";
                            } else {
                                Log.e(TAG, "Redirect not found!");
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // disconnect runs in finally, after the body has been read or after an error.
                    if (httpcon!=null) {
                        httpcon.disconnect();
                    }
                }
            }
            return toServerResponse;
        }

        protected void onPostExecute(String realResponse) {

        }

        protected void onCancelled() {

        }
    }

    /**
     * Sets the status of every saved notification with this id and saves after each change. It
     * returns 0 on success, -1 when nothing is saved, -2 when the stored JSON parses to null, -3
     * when no notifications are stored and -4 when the id is not found.
     */
    public static int updateNotificationStatus(Context context, int id, int status) {
        Log.i(TAG,"updateNotificationStatus with id: "+String.valueOf(id));
        int result=-1;
        String resultsJson=Utilities.LoadResults(context);
        if(resultsJson!=null && !resultsJson.isEmpty()) {
            result=-2;
            ActionsToDo actions_to_do = new Gson().fromJson(resultsJson, ActionsToDo.class);
            if (actions_to_do != null) {
                result=-3;
                if (actions_to_do.notification_info != null && actions_to_do.notification_info.size()>0) {
                    result=-4;
                    for (local_notification notify:actions_to_do.notification_info) {
                        if (notify.id==id) {
                            notify.status=status;
                            Log.i(TAG,"Notification found, updating status: "+status);
                            result=0;
                            //update saved results
                            Utilities.SaveResults(context, actions_to_do);
                        }
                    }
                    if (result!=0) {
                        Log.e(TAG,"Notification not found");
                    }
                }
            }
        }
        return result;
    }
}
