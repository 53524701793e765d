/*
 * Runs when a package is installed or replaced. If that package is listed among the stored file
 * actions, it finishes the bookkeeping for it: an optional launch, removal of the finished
 * download, a broadcast to this app unless the entry is silent, and removal of the entry from the
 * saved results. Packages that are not in the list are ignored.
 */
package com.obvotix.updaterengine.Receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Utils.Utilities;

public class PackageAddedReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageAddedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null || intent.getData() == null)
			return;

		// The data URI has the form package:<name>, so the scheme-specific part is the package
		// name itself.
		String packageName = intent.getData().getSchemeSpecificPart();

		Log.i(TAG, "Package added: " + packageName);

		Log.i(TAG, "Loading results...");
		String last_answer = Utilities.LoadResults(context);
		if (last_answer == null || last_answer.isEmpty())
			return;
		ActionsToDo atd = new Gson().fromJson(last_answer, ActionsToDo.class);
		if (atd.file_info == null || atd.file_info.size() <= 0) {
			Log.i(TAG, "Nothing to do with this package");
			return;
		}

		// Only the first entry whose package name matches, ignoring case, is handled. The return
		// after saving means removing index i never disturbs the loop.
		for (int i = 0; i < atd.file_info.size(); i++) {
			if (atd.file_info.get(i).package_name.equalsIgnoreCase(packageName)) {
				//load launch intent
				if (atd.file_info.get(i).autorun) {
					Log.i(TAG, "AutoRun requested");
					Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
					if (launchIntent != null) {
						// The launched activity receives the boolean extra autorun set to true.
						launchIntent.putExtra("autorun", true);
						context.startActivity(launchIntent);
					} else
						Log.e(TAG, "Cannot found LaunchIntent, aborting!");
				}
				//remove this item
				Log.i(TAG, "Found package in list, removing...");
				// A value of -1 marks an entry with no DownloadManager record. A real id is
				// removed from DownloadManager together with its record.
				if (atd.file_info.get(i).downloadId != -1) {
					DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					if(dm!=null){
						dm.remove(atd.file_info.get(i).downloadId);
					}
				}
				if(!atd.file_info.get(i).silent){
					String myAction = context.getPackageName()+".PACKAGE_UPDATED";
					Intent in = new Intent(myAction);
					in.putExtra("packageName",packageName);
					try{
						// setPackage limits delivery of PACKAGE_UPDATED to receivers inside this
						// same app.
						in.setPackage(context.getPackageName());
						context.sendBroadcast(in);
					}catch (Exception e){
						Log.e(TAG, "Error sending broadcast to " + context.getPackageName());
					}
				}

				atd.file_info.remove(i);
				Utilities.SaveResults(context, atd);

				return;
			}
		}

	}
}
