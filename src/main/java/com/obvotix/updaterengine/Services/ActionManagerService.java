/*
 * Moves the stored update plan forward one step when scheduled with an action extra. It loads the
 * saved ActionsToDo and picks the ROM entry and then the file entry that match the given download
 * id, or the first of each when the id is -1. Each chosen entry advances by its status: start a
 * download, install the ROM through recovery, hand a finished download to the success handlers, or
 * clean up a failed one. Every change is written back with SaveResults, and the job is finished
 * synchronously before onStartJob returns.
 */
package com.obvotix.updaterengine.Services;

import android.app.DownloadManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.RecoverySystem;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.Defines.FileStatus;
import com.obvotix.updaterengine.Defines.FileType;
import com.obvotix.updaterengine.Engine;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Utils.Utilities;

import java.io.File;
import java.io.IOException;

public class ActionManagerService extends JobService {

	private static final String TAG = "ActionManagerService";
	/**
	 * job_params and isWorking are shared with onDownloadRomSuccess, which finishes the job itself
	 * through job_params.
	 */
	JobParameters job_params;
	boolean isWorking = false;

	@Override
	public boolean onStartJob(JobParameters params) {
		job_params = params;
		isWorking = true;

		// DOWNLOAD_RESULT comes from DownloadManagerService. A downloadId of -1 means no specific
		// download, so every entry qualifies.
		String action = params.getExtras().getString("action", "");
		long downloadId = params.getExtras().getLong("downloadId", -1);

		if(action.equalsIgnoreCase("DOWNLOAD_RESULT")){
			doWork(job_params, downloadId);
		}else if(action.equalsIgnoreCase("APPLY_UPDATE")){
			doWork(job_params, downloadId);
		}

		// For both recognised actions, doWork has already cleared isWorking and called
		// jobFinished, so false is returned then.
		return isWorking;
	}

	@Override
	public boolean onStopJob(JobParameters params) {

		// Returning true asks the scheduler to reschedule the job if it is stopped while still
		// marked as working.
		return isWorking;
	}


	private void doWork(JobParameters params, long downloadId) {

		Log.i(TAG, "Loading results...");
		String last_answer = Utilities.LoadResults(this);
		// Gson yields null for null or empty input, and the check below keeps that null from being
		// dereferenced.
		ActionsToDo atd = new Gson().fromJson(last_answer, ActionsToDo.class);
		if (last_answer != null && !last_answer.isEmpty()) {

			if (atd.rom_info != null && atd.rom_info.size() > 0) {

				Log.i(TAG, "Parsing ROM actions...");
				for (int i = 0; i < atd.rom_info.size(); i++) {

					// Entries tied to another download are skipped. With -1 every entry passes, so
					// the first ROM entry is the one handled.
					if (downloadId != -1 && atd.rom_info.get(i).downloadId != downloadId)
						continue;

					if (atd.rom_info.get(i).status == FileStatus.STATUS_NEW) { // need to download
						// The id returned by startDownload is stored so the later DownloadManager
						// broadcast can be matched back to this entry. The status becomes PENDING
						// and downloadedBytes -1 until DownloadManagerService updates them.
						atd.rom_info.get(i).downloadId = Utilities.startDownload(this, atd.rom_info.get(i).title, atd.rom_info.get(i).url, atd.rom_info.get(i).silent, atd.rom_info.get(i).mobile);
						atd.rom_info.get(i).status = DownloadManager.STATUS_PENDING;
						atd.rom_info.get(i).downloadedBytes = -1;

						Utilities.SaveResults(this, atd);
						break;
					} else if (atd.rom_info.get(i).status == FileStatus.STATUS_INSTALLED) {
						Log.i(TAG, "Executing ROM update now!");
						File zip_file = new File(atd.rom_info.get(i).destination_path);
						try {
							// installPackage writes the recovery command and reboots the device.
							// An IOException is only logged, and the entry keeps its status.
							RecoverySystem.installPackage(this, zip_file);
						} catch (IOException e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
						break;
					} else if (atd.rom_info.get(i).status == FileStatus.STATUS_READY) {
						// STATUS_READY and a successful download both go through
						// onDownloadRomSuccess, which tells them apart by status.
						onDownloadRomSuccess(atd, i);
						break;
					} else if (atd.rom_info.get(i).status == DownloadManager.STATUS_SUCCESSFUL) {
						onDownloadRomSuccess(atd, i);
						break;
					} else if (atd.rom_info.get(i).status == DownloadManager.STATUS_FAILED) {
						Log.i(TAG, "Downloaded rom is marked as FAILED. Deleting...");
						if (atd.rom_info.get(i).downloadId != -1) {
							Log.i(TAG, "Removing id from Download Manager");
							DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
							if (dm != null)
								dm.remove(atd.rom_info.get(i).downloadId);
							else
								Log.e(TAG, "Download manager is null");

						}

						File dest_file = new File(atd.rom_info.get(i).destination_path);
						if (dest_file.exists()) {
							if (dest_file.delete())
								Log.i(TAG, "Deleted");
							else
								Log.e(TAG, "Error deleting file");
						} else
							Log.i(TAG, "Already deleted");

						// Once the failed entry is removed and saved, the engine is asked again
						// with the last stored URL and level, so a new ROM entry can be offered.
						atd.rom_info.remove(i);
						Utilities.SaveResults(this, atd);

						//check for results again
						new Engine(this, Utilities.getLastEngineUrl(this)).checkForUpdates(Utilities.getLastEngineLevel(this));
						break;
					}
					// only the first matching entry is handled
					break;
				}

			}

			// File entries are checked even when a ROM entry was handled in this same run, because
			// the two lists are processed independently.
			if (atd.file_info != null && atd.file_info.size() > 0) {
				Log.i(TAG, "Parsing file actions...");

				for (int i = 0; i < atd.file_info.size(); i++) {

					if (downloadId != -1 && atd.file_info.get(i).downloadId != downloadId)
						continue;
					Log.i(TAG, "Found id");

					if (atd.file_info.get(i).status == FileStatus.STATUS_NEW) { // need to download
						atd.file_info.get(i).downloadId = Utilities.startDownload(this, atd.file_info.get(i).title, atd.file_info.get(i).url, atd.file_info.get(i).silent, atd.file_info.get(i).mobile);
						atd.file_info.get(i).status = DownloadManager.STATUS_PENDING;
						atd.file_info.get(i).downloadedBytes = -1;
						Utilities.SaveResults(this, atd);
						break;
					} else if (atd.file_info.get(i).status == DownloadManager.STATUS_SUCCESSFUL) {
						// The entry is not removed here; PackageAddedReceiver removes it once the
						// package appears as installed.
						onDownloadApkSuccess(atd.file_info.get(i));
						break;
					} else if (atd.file_info.get(i).status == DownloadManager.STATUS_FAILED) {
						File dest_file = new File(atd.file_info.get(i).destination_path);
						if (dest_file.exists()) {
							Log.i(TAG, "Downloaded file is marked as FAILED. Deleting...");
							if (dest_file.delete())
								Log.i(TAG, "Deleted");
							else
								Log.e(TAG, "Error deleting file");
						}

						// The DownloadManager id is removed even when the file was already gone.
						// The entry is then dropped, so a later run will not retry it.
						DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						if (dm != null)
							dm.remove(atd.file_info.get(i).downloadId);

						atd.file_info.remove(i);
						Utilities.SaveResults(this, atd);
						break;
					}
					// only the first matching entry is handled
					break;
				}
			}
		}


		// Signals completion without a reschedule. The work above runs synchronously, so this
		// happens before onStartJob returns.
		isWorking = false;
		jobFinished(params, false);

	}

	private void lowBattery() {
		Log.e(TAG, "Warning! Battery level is too low to apply ROM update. Aborting");
	}

	/**
	 * Decides what to do with a ROM download ready for use. If its version matches the running
	 * ROM, there is nothing to install, so the download and file are removed and the entry
	 * dropped. Otherwise, with enough battery, a READY entry is installed at once and any other
	 * entry is announced to the app through a ROM_DOWNLOAD_COMPLETE broadcast.
	 */
	private void onDownloadRomSuccess(ActionsToDo atd, int i) {

		Log.i(TAG, "onDownloadRomZipSuccess");
		boolean needs_update = !atd.rom_info.get(i).version.equalsIgnoreCase(Utilities.getRomVersion());
		// The battery level is cast to int, so 19.9 counts as 19 and aborts while 20 continues.
		// The entry stays unchanged, so a later run can try again.
		if (needs_update && (int) Utilities.getBatteryCapacity(this) < 20) {
			lowBattery();
			isWorking = false;
			jobFinished(job_params, isWorking);
			return;
		}

		if (!needs_update) {
			Log.i(TAG, "Needs update = false");

			if (atd.rom_info.get(i).downloadId != -1) {
				Log.i(TAG, "Removing id from Download Manager");
				DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				if (dm != null)
					dm.remove(atd.rom_info.get(i).downloadId);
				else
					Log.e(TAG, "Download manager is null");
			}

			//delete downloaded file

			Log.i(TAG, "Deleting temp file: " + atd.rom_info.get(i).destination_path);
			File dest_file = new File(atd.rom_info.get(i).destination_path);
			if (dest_file.exists()) {
				if (dest_file.delete())
					Log.i(TAG, "Deleted");
				else
					Log.e(TAG, "Error deleting file");
			} else
				Log.i(TAG, "Already deleted");

			atd.rom_info.remove(i);
			Utilities.SaveResults(this, atd);
			isWorking = false;

			jobFinished(job_params, isWorking);


		} else {
			Log.i(TAG, "is_box = false, show ROM notification");

			if (atd.rom_info.get(i).status == FileStatus.STATUS_READY) {
				File zip_file = new File(atd.rom_info.get(i).destination_path);
				try {
					RecoverySystem.installPackage(this, zip_file);
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			} else {
				String myAction = this.getPackageName() + ".ROM_DOWNLOAD_COMPLETE";
				Log.d(TAG, "Sending to UI: " + myAction);
				Log.d(TAG, "Download ID = " + atd.rom_info.get(i).downloadId);


				Intent in = new Intent(myAction);
				in.putExtra("action", "ROM_DOWNLOAD_COMPLETE");
				// The extra key here is downloadID with a capital D, unlike the downloadId used in
				// job extras.
				in.putExtra("downloadID", atd.rom_info.get(i).downloadId);
				try {
					in.setPackage(this.getPackageName());
					this.sendBroadcast(in);
				} catch (Exception e) {
					Log.e(TAG, "Error sending broadcast to " + this.getPackageName());
				}
			}

			isWorking = false;
			jobFinished(job_params, isWorking);
		}


	}

	private void onDownloadApkSuccess(local_file new_file) {
		// files of type 1 and 2 are already moved or unzipped by DownloadManagerService
		if (new_file.type != FileType.APK)
			return;
		// Without this permission nothing is installed, and the entry keeps its status.
		if (!Utilities.hasInstallPackagesPermission(this)) {
			Log.e(TAG, "No INSTALL_PACKAGES permission, cannot install " + new_file.package_name);
			return;
		}
		Log.i(TAG, "Installing " + new_file.destination_path);
		// A failure to change the file's permissions is only logged, and installation is still
		// attempted.
		if (!Utilities.chmodFile(new File(new_file.destination_path)))
			Log.w(TAG, "Cannot make the APK readable");
		Utilities.installWithOutUserInteraction(this, new_file.destination_path, false, true);
	}

}
