/*
 * Runs after DownloadManager reports a finished download. It finds the ROM or file entry in the
 * saved ActionsToDo whose downloadId matches and stores the status DownloadManager reports. On
 * success it moves, unzips or verifies the file at the entry's destination; on failure it removes
 * the DownloadManager record. If the entry reached a final state and saving succeeded, it
 * schedules ActionManagerService with DOWNLOAD_RESULT. queryRequestParameters fills
 * local_file_name, which the next handleActionSuccess call reads, so the query must come first.
 */
package com.obvotix.updaterengine.Services;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.Defines.FileType;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Models.local_rom;
import me.caldetor.android.utilities.generalUtilities.Compression;
import com.obvotix.updaterengine.Utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadManagerService  extends JobService {

	private static final String TAG = "DownloadManagerService";
	/**
	 * Returned by handleActionSuccess when the MD5 cannot be computed or does not match.
	 */
	private static final int ERROR_END = -3;
	JobParameters job_params;
	boolean isWorking = false;
	/**
	 * Path of the downloaded file found by the last queryRequestParameters call. It stays empty
	 * when the download was not successful or had no path.
	 */
	String local_file_name = "";

	@Override
	public boolean onStartJob(JobParameters params) {
		job_params = params;
		isWorking = true;
		long downloadId = params.getExtras().getLong("downloadId", -1);
		doWork(job_params, downloadId);

		return isWorking;
	}

	@Override
	public boolean onStopJob(JobParameters params) {

		return isWorking;
	}

	private void doWork(JobParameters params, long downloadId) {

		// Stays -1 unless an entry matched. That skips the file list after a ROM match and signals
		// no match at the end.
		int status = -1;
		Log.i(TAG, "Loading results...");
		String last_answer = Utilities.LoadResults(this);
		ActionsToDo atd = new Gson().fromJson(last_answer, ActionsToDo.class);
		if (last_answer != null && !last_answer.isEmpty()) {

			if (atd.rom_info != null && atd.rom_info.size() > 0) {
				Log.i(TAG, "Parsing ROM actions...");
				for (local_rom rom: atd.rom_info) {
					if (rom.downloadId == downloadId) {
						Log.i(TAG, "Found id");

						rom.status = queryRequestParameters(downloadId);
						status = rom.status;

						// An entry without a destination keeps the file where DownloadManager put
						// it. Source and destination then compare equal, and handleActionSuccess
						// does not move anything.
						if(rom.destination_path== null || rom.destination_path.isEmpty())
							rom.destination_path = local_file_name;

						if(rom.status == DownloadManager.STATUS_SUCCESSFUL){
							// ROM entries pass type -1, so they are always copied and never
							// unzipped, and only they are checked against an MD5.
							if(handleActionSuccess(-1,local_file_name,rom.destination_path,rom.md5) < 0){
								Log.e(TAG, "ROM copy or verification failed, marking download as failed");
								rom.status = DownloadManager.STATUS_FAILED;
								status = rom.status;
							}

						}else if(rom.status == DownloadManager.STATUS_FAILED){
							// downloadId becomes -1 only when the DownloadManager record was
							// actually removed.
							if(handleActionFail(downloadId) ==0){
								rom.downloadId = -1;
							}
						}
						break;
					}
				}
			}

			if (status == -1 && atd.file_info != null && atd.file_info.size() > 0) {
				Log.i(TAG, "Parsing file actions...");
				for (local_file file_info: atd.file_info) {
					if (file_info.downloadId == downloadId) {
						Log.i(TAG, "Found id");
						file_info.status = queryRequestParameters(downloadId);
						status = file_info.status;

						if(file_info.destination_path== null || file_info.destination_path.isEmpty())
							file_info.destination_path = local_file_name;

						if(file_info.status == DownloadManager.STATUS_SUCCESSFUL){
							if(handleActionSuccess(file_info.type,local_file_name,file_info.destination_path,"") < 0){
								Log.e(TAG, "File copy failed, marking download as failed");
								file_info.status = DownloadManager.STATUS_FAILED;
								status = file_info.status;
							}

						}else if(file_info.status == DownloadManager.STATUS_FAILED){
							if(handleActionFail(downloadId) ==0){
								file_info.downloadId = -1;
							}
						}
						break;
					}
				}
			}

			if(status != -1){
				// Results are saved for any matched status. The follow-up job is scheduled only
				// for SUCCESSFUL or FAILED, and only when SaveResults returned 0. Its id is the
				// download id plus 20000, so 42 becomes 20042 and does not replace the 10042 job
				// from DownloadReceiver.
				if(Utilities.SaveResults(this,atd) == 0 && (status==DownloadManager.STATUS_SUCCESSFUL|| status==DownloadManager.STATUS_FAILED)){
					PersistableBundle bundle = new PersistableBundle();
					bundle.putString("action", "DOWNLOAD_RESULT");
					bundle.putLong("downloadId", downloadId);

					JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
					if (js != null) {
						js.schedule(new JobInfo.Builder((int)downloadId+20000, new ComponentName(this, ActionManagerService.class))
								.setMinimumLatency(10)
								.setOverrideDeadline(1000)
								.setExtras(bundle)
								.build());
					}
				}
			}else{
				Log.i(TAG,"ID does not match with our downloads, ignoring");
			}

		}

		isWorking = false;
		jobFinished(params, false);

	}

	/**
	 * Returns 0 after removing the download, or -1 when no DownloadManager is available.
	 */
	int handleActionFail(long downloadId){
		int ret = 0;

		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		if(dm!=null)
			dm.remove(downloadId);
		else {
			Log.e(TAG,"Download manager is null. Cannot remove file");
			ret = -1;
		}

		return  ret;
	}

	/**
	 * Places a finished download at dest_file and returns a code: 0 done, 1 placed but the
	 * temporary source not deleted, -2 source gone after placement, -3 MD5 missing or wrong, -4
	 * unzip, replace or copy failed. Callers treat only negative values as failure. An empty
	 * local_file_name returns 0 without touching anything. If the source is missing or already
	 * equals dest_file (case-insensitive), nothing is moved but the MD5 check still runs.
	 */
	int handleActionSuccess(int type, String local_file_name, String dest_file, String md5check){

		Log.i(TAG,"handleActionSuccess");
		int  ERROR = 0;

		if(!local_file_name.isEmpty()){

			boolean original_file_missing = false;
			File original_file = new File(local_file_name);
			if (!original_file.exists()) {
				original_file_missing = true;
				Log.i(TAG,"Original file is missing, nothing to do");
			}

			if(!original_file_missing && !dest_file.equalsIgnoreCase(local_file_name)){
				if(type == FileType.ZIP_FILE){
					Log.i(TAG,"File is ZIP, unzipping to "+ dest_file );

					try {
						Compression.DecompressZip(local_file_name, dest_file);
						Log.i(TAG,"Done");
					} catch (IOException e) {
						Log.e(TAG,"Error unzipping file");
						e.printStackTrace();
						ERROR = -1;
					}
				}else{
					Log.i(TAG,"File must moved to destination path: " +dest_file);

					File dest = new File(dest_file);
					if(dest.exists()){
						Log.i(TAG,"Destination file already exists. Deleting...");
						if(dest.delete()){
							Log.i(TAG,"Deleted");
						}else{
							Log.e(TAG,"Error deleting file");
							ERROR=-1;
						}
					}
					// The copy happens only once any old destination file is gone; a failed delete
					// leads to -4 below.
					if(ERROR == 0)
						ERROR =  copyFile(local_file_name,dest_file);
				}
				if(ERROR ==0){
					Log.i(TAG,"Try to delete source file: " + local_file_name);
					File temp_file = new File(local_file_name);
					if(temp_file.exists()){
						Log.i(TAG,"Deleting source file...");
						if(temp_file.delete()){
							Log.i(TAG,"Done");

						}else{
							Log.e(TAG,"Warning: Cannot deleting (temp) source file");
							ERROR = 1;
						}
					}else{
						Log.e(TAG,"Cannot locate source file!!!");
						ERROR = -2;
					}
				}else{
					// Any -1 from unzip, delete or copy is reported as -4.
					ERROR = -4;
				}

			}else{
				Log.i(TAG,"File is already to destination path");
			}

			// A code of 1 still counts as success, so a placed file whose temporary source stayed
			// behind is still verified.
			if(ERROR>=0 && md5check != null && !md5check.isEmpty()){

				Log.i(TAG,"Checking MD5...");
				String ret = Utilities.fileToMD5(dest_file);
				if(ret == null) {
					Log.e(TAG,"MD5 returns null!!!");
					ERROR = ERROR_END;
				} else{
					if(!ret.equalsIgnoreCase(md5check)){
						Log.e(TAG, "MD5 is wrong!!!");
						//delete dest file

						Log.i(TAG,"Try to delete destination file: " + dest_file);
						File temp_file = new File(dest_file);
						if(temp_file.exists()){
							Log.i(TAG,"Deleting...");
							if(temp_file.delete()){
								Log.i(TAG,"Done");
								// Every mismatch ends as ERROR_END, whether or not the bad file
								// could be deleted.
								ERROR = ERROR_END;
							}else{
								Log.e(TAG,"Error deleting destination file");
								ERROR = ERROR_END;
							}
						}else{
							Log.e(TAG,"Cannot locate destination file!!!");
							ERROR = ERROR_END;
						}
					}else
						Log.i(TAG, "MD5 is ok");
				}
			}
		}else{
			ERROR = 0;
		}

		Log.i(TAG,"Returning with error code: "+ String.valueOf(ERROR));
		return ERROR;
	}

	private int queryRequestParameters(long downloadId){

		int status = -1;
		// Reset first, so a path from an earlier query is never reported for this download.
		local_file_name = "";

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);

		DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor d = dManager.query(query);

		// With no row for the id, -1 is returned, and doWork then treats the download as unmatched
		// and saves nothing.
		if (d != null && d.moveToFirst()) {

			status = d.getInt(d.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					final String uriString = d.getString(d.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (uriString != null) {
						local_file_name = (new File(Uri.parse(uriString).getPath())).getAbsolutePath();
					}
				} else {
					local_file_name = d.getString(d.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				}
			}
		}
		if (d != null)
			d.close();

		Log.i(TAG, "Query returns local file: " + local_file_name);
		return  status;

	}

	/**
	 * Returns 0 after copying local_path to install_path, or -1 on any exception.
	 */
	int copyFile(String local_path, String install_path) {
		Log.i(TAG, "Copying file...");
		int ret = -1;
		try {
			// Creates the parent folders first, so /sdcard/apps/a.apk needs /sdcard/apps. A slash
			// at index 0, or no slash at all, leaves no folder to create. A failed mkdirs shows up
			// as an exception when the output is opened.
			int pos = install_path.lastIndexOf('/');
			if (pos > 0) {
				String folder = install_path.substring(0, pos);
				File folder_obj = new File(folder);
				folder_obj.mkdirs();
			}
			// try-with-resources closes both streams even when reading or writing throws. The copy
			// runs in 16 KB chunks until read returns -1.
			try (InputStream in = new FileInputStream(local_path);
				 OutputStream out = new FileOutputStream(install_path)) {
				byte[] buf = new byte[16384];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			}
			ret = 0;
			Log.i(getClass().getSimpleName(), "Done");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			ret = -1;
		}

		return ret;

	}
}
