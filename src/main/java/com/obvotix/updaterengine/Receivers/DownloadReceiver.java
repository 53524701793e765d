/*
 * Reacts to DownloadManager broadcasts. A click on a download notification removes that download
 * through EngineInterface. A completed download passes its id to DownloadManagerService as a
 * short-deadline job, so checking the status and handling the file happen in a JobService and not
 * inside the receiver.
 */
package com.obvotix.updaterengine.Receivers;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Services.DownloadManagerService;

public class DownloadReceiver extends BroadcastReceiver {

	private static final String TAG = "DownloadReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");

		long downloadId = -1;

		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (action == null)
			return;

		Log.i(TAG, "action: " + action);

		if (action.contentEquals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			Bundle intentExtras = intent.getExtras();
			if (intentExtras != null) {
				// getLong returns 0, not -1, when the extra is absent, so the -1 test below only
				// filters an explicit -1 id.
				downloadId = intentExtras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
				if (downloadId != -1)
					new EngineInterface().removeDownload(context, downloadId);
			}

		} else if (action.contentEquals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			Bundle intentExtras = intent.getExtras();
			if (intentExtras != null) {
				downloadId = intentExtras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
				if (downloadId != -1) {

					Log.i(TAG, "Download id:" + String.valueOf(downloadId));
					PersistableBundle bundle = new PersistableBundle();
					bundle.putLong("downloadId", downloadId);

					JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
					if (js != null) {

						// The job id is the download id plus 10000, so download 42 becomes job
						// 10042. This keeps it apart from the 20000-offset job
						// DownloadManagerService schedules for the same download, and scheduling
						// the same id again replaces a pending job. The job may run after 10 ms
						// and must run within 1 s.
						js.schedule(new JobInfo.Builder((int)downloadId + 10000, new ComponentName(context, DownloadManagerService.class))
								.setMinimumLatency(10)
								.setOverrideDeadline(1000)
								.setExtras(bundle)
								.build());
					}
				}
			}
		}
	}
}
