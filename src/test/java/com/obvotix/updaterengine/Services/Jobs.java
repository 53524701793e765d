/*
 * Stands in for the system in engine tests. complete writes a download's bytes to the destination
 * its shadow request holds, marks the request successful and delivers DOWNLOAD_COMPLETE. run then
 * executes the jobs that broadcast led to. Both use the current Robolectric application and idle
 * the main looper after acting, so callers see all follow-up work done.
 */
package com.obvotix.updaterengine.Services;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper: what the system does for the engine's jobs and downloads. */
public final class Jobs {
    /** Runs, once, each job JobScheduler recorded for the given service; returns how many ran. */
    public static int run(Class<? extends JobService> service) {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler js = context.getSystemService(JobScheduler.class);
        int ran = 0;
        // Iterates a snapshot of pending jobs, so jobs scheduled while these run are not run in
        // this call.
        for (JobInfo job : js.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(service.getName()))
                continue;
            // Cancelled first so that, if the service schedules the same id again, that job stays
            // pending for a later run call.
            js.cancel(job.getId());
            // onStartJob's return value is ignored, and the job counts as done once the call
            // returns.
            Robolectric.buildService(service).create().get().onStartJob(new JobParameters(null, null,
                    job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            ran++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** DownloadManager finishes download id: the file in place, the record successful, DOWNLOAD_COMPLETE sent. */
    public static File complete(long id, byte[] content) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Writes to the destination the engine set on its request.
        File file = new File(shadowOf(request).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The status is set before the broadcast, so a query made by the receiver already sees the
        // download as successful.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }
}
