/*
 * Watches the directory passed to the constructor and, when a changed file matches a
 * DownloadManager entry, broadcasts that download's downloaded and total byte counts to receivers
 * in this package. Every event goes through onEvent, which throttles events using a per-path
 * timestamp kept in SharedPreferences. Open, close-write and delete events always pass the
 * throttle. The same preferences also keep each matched file's download id, so a later delete of a
 * file no longer in DownloadManager can be reported under that id with sizes of -1.
 */
package com.obvotix.updater;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

/**
 * FileObserver that detects file access in the downloads directory and broadcasts
 * the download progress
 */
public class DownloadObserver extends FileObserver {
    final static public String TAG = "DownloadObserver";
    final static public String ACTION_DOWNLOAD_PROGRESS = "com.obvotix.updater.action.DOWNLOAD_PROGRESS";
    final static public String ACTION_DOWNLOAD_CURRENT = "com.obvotix.updater.action.DOWNLOAD_CURRENT";
    final static public String ACTION_DOWNLOAD_MAX = "com.obvotix.updater.action.DOWNLOAD_MAX";
    final static public String ACTION_DOWNLOAD_ID = "com.obvotix.updater.action.DOWNLOAD_ID";
    final static public String ACTION_DELETED = "com.obvotix.updater.action.ACTION_DELETED";
    /**
     * MOVED_FROM and MODIFY fall into the throttled branch of onEvent; OPEN, CLOSE_WRITE and
     * DELETE are always handled.
     */
    final static private int flags = FileObserver.MODIFY | FileObserver.CLOSE_WRITE |
            FileObserver.OPEN | FileObserver.MOVED_FROM | FileObserver.DELETE;

    /**
     * Used on every event for preferences, the download service and broadcasts, so it must be
     * non-null before the observer starts watching.
     */
    Context context = null;

    public DownloadObserver(String path, Context context) {
        super(path, flags);
        this.context = context;
    }

    @Override
    public void onEvent(int event, String path) {
        // Without a file name there is nothing to build a downloads path from or store a timestamp
        // under.
        if (path == null)
            return;
        // 1501 exceeds waitPeriod, so an event that keeps this value always passes the check
        // below: 1501 - 0 > 1500.
        long eventTime = 1501;
        long waitPeriod = 1500;
        boolean deleted = false;

        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
        // Defaults to 0 for a path never seen before, so its first event always passes.
        long fileClosed = sPref.getLong(path, 0);

        // Open/close and delete events are always handled; other events are throttled by waitPeriod
        if ((event == FileObserver.OPEN) || (event == FileObserver.CLOSE_WRITE)) {
            fileClosed = 0;
            Log.d(TAG, "File open/close:" + path);
        } else
            if (event == FileObserver.DELETE) {
                deleted = true;
                fileClosed = 0;
                Log.d(TAG, "File delete:" + path);
            } else
                eventTime = System.currentTimeMillis();

        if (eventTime - fileClosed > waitPeriod) {
            SharedPreferences.Editor ed = sPref.edit();
            // Stores the event time even when no download matches, so throttling also applies to
            // files unknown to DownloadManager.
            ed.putLong(path, eventTime);
            ed.commit();

            // Look up total and downloaded bytes of the file in DownloadManager
            String filePath = ("file://" + Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + path).toLowerCase();
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null)
                return;
            DownloadManager.Query q = new DownloadManager.Query();
            // Failed downloads are left out of the query, so only paused, pending, running or
            // finished rows are compared.
            q.setFilterByStatus(
                    DownloadManager.STATUS_PAUSED |
                            DownloadManager.STATUS_PENDING |
                            DownloadManager.STATUS_RUNNING |
                            DownloadManager.STATUS_SUCCESSFUL);
            Cursor c = downloadManager.query(q);
            int columnIndex;
            // On N and later the local URI column is read, which carries a "file:" scheme. Earlier
            // versions read the plain local filename instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            else
                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            boolean found = false;
            while (c.moveToNext()) {
                // Compare paths case-insensitively
                String name = c.getString(columnIndex);
                if (name != null)
                    name = name.toLowerCase();
                if (name != null)
                    if (name.startsWith("file:"))
                        name = name.substring(5);
                Log.d(TAG, "Checking file:" + name);
                Log.d(TAG, "Checking with:" + filePath);
                if ((name != null) && (filePath.endsWith(name))) {
                        found = true;
                        long max = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long current = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long downloadId = c.getLong(c.getColumnIndex("_id"));
                        ed = sPref.edit();
                        // Saves the id so a later DELETE can still be reported after the row is
                        // gone from the query.
                        ed.putLong(filePath + "_id", downloadId);
                        ed.commit();
                        Intent intent = new Intent();
                        intent.setAction(DownloadObserver.ACTION_DOWNLOAD_PROGRESS);
                        intent.putExtra(DownloadObserver.ACTION_DOWNLOAD_CURRENT, current);
                        intent.putExtra(DownloadObserver.ACTION_DOWNLOAD_MAX, max);
                        intent.putExtra(DownloadObserver.ACTION_DOWNLOAD_ID, downloadId);
                        intent.putExtra(DownloadObserver.ACTION_DELETED, false);
                        try {
                            // setPackage limits delivery to receivers in com.obvotix.updater.
                            intent.setPackage("com.obvotix.updater");
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Error: " + e.toString());
                        }
                        // Stops at the first matching row, so only one broadcast is sent per
                        // event.
                        break;
                    }
                }
                c.close();
                if (!found) {
                    // -1 means no id was ever saved for this file.
                    long downloadId = sPref.getLong(filePath + "_id", -1);
                    // The removal broadcast requires both a saved id and a DELETE event; any other
                    // case is only logged.
                    if ((downloadId == -1) || !deleted) {
                        Log.e(TAG, "File '" + filePath + "' not found in DownloadManager database");
                    } else {
                        Log.d(TAG, "File '" + filePath + "' with id:" + downloadId + " has removed from notification bar");
                        Intent intent = new Intent();
                        intent.setAction(DownloadObserver.ACTION_DOWNLOAD_PROGRESS);
                        intent.putExtra(DownloadObserver.ACTION_DOWNLOAD_CURRENT, -1L);
                        intent.putExtra(DownloadObserver.ACTION_DOWNLOAD_MAX, -1L);
                        intent.putExtra(DownloadObserver.ACTION_DOWNLOAD_ID, downloadId);
                        intent.putExtra(DownloadObserver.ACTION_DELETED, true);
                        try {
                            intent.setPackage("com.obvotix.updater");
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Error: " + e.toString());
                        }
                    }
                }
            }
        }
    }
