package com.obvotix.updaterengine.Utils;

import android.Manifest;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.UsageStats;
import com.obvotix.updaterengine.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	private static String TAG = "Utilities";
	private static final String VERIFY_APPS = "package_verifier_enable";

	/**
	 * UNDEFINED is kept separate from UNCHECKED for when a setting's state cannot be determined.
	 */
	static public enum SettingsCheckStatus {
		CHECKED, UNCHECKED, UNDEFINED;
	}

	static public int getMyVersion(Context context) {
		int myVersion = 0;
		try {
			// Returns 0 when the package lookup fails.
			myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return myVersion;
	}

	static public boolean saveJSONArrayToFile(JSONArray array, String fileName, Context context){
		if (array == null || fileName == null || context == null)
			return false;

		String json = array.toString();
		// Writes to the app's private files directory, replacing any existing file of that name.
		File file = new File(context.getFilesDir(), fileName);

		try {
			Writer output = null;
			output = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			output.append(json);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	static public long getJSONLong(JSONObject j, String key, long defaultValue){
		// The default goes through String.valueOf so both paths end in parseLong. A non-numeric
		// stored value throws NumberFormatException.
		String value = getJSONString(j, key, String.valueOf(defaultValue));
		return Long.parseLong(value);
	}

	static public String getJSONString(JSONObject j, String key, String defaultValue){
		String ret = null;

		if(j != null) {
			try {
				// getString also converts numbers and booleans to text. A missing key falls back
				// to defaultValue.
				ret = j.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				ret = defaultValue;
			}
		} else {
			ret = defaultValue;
		}

		return ret;
	}

	static public JSONArray getJSONArray(JSONObject j, String key){
		JSONArray ret;
		if(j != null && key != null){
			// Returns null both for a missing key and for a value that is not an array.
			if(!j.has(key))
				return null;
			try {
				ret = j.getJSONArray(key);
			} catch (JSONException e) {
				ret = null;
				Log.e("getJSONArray", "getJSONArray failed on: " + key);
			}
			return ret;
		}
		else
			return null;
	}


	public static String getErrorFromJSON(JSONObject j){
		String value;
		// j must be non-null. A missing "error" key returns null.
		if(!j.has("error"))
			return null;
		try {
			value = j.getString("error");
		} catch (JSONException e) {
			value = null;
			e.printStackTrace();
		}
		return value;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}


	public static void saveMLSPAth(String path, Context context){
		if (context == null)
			return;

		// All engine settings share one preferences file named by this resource, so keys such as
		// "mlspath" and "results" must stay distinct. commit() writes synchronously before
		// returning.
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mlspath", path);
		editor.commit();
	}

	public static String getMLSPAth(Context context){
		if (context == null)
			return null;

		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		String path = settings.getString("mlspath", null);
		return path;
	}

	public static String getMLSFolderPath(File[] files, boolean recursive, Context context) {
		String out = null;

		if (context == null)
			return null;

		//try to read mspath from preferences:
		out = getMLSPAth(context);
		// A stored path is reused only while it still exists on disk. Otherwise the folders are
		// scanned again.
		if (out != null && new File(out).exists())
			return out;

		if (files == null)
			return out;

		for (File f : files) {
			if (!f.isDirectory())
				continue;

			// A folder named "mls" in any letter case counts only if it holds
			// asr/talkandcall/conf/classes.cfg. Other "mls" folders are skipped without descending
			// into them.
			if (f.getName().equalsIgnoreCase("mls")) {
				File file = null;
				// fall back to the absolute path when the canonical one can't be resolved
				try {
					file = new File(f.getCanonicalPath() + "/asr/talkandcall/conf/classes.cfg");
				} catch (IOException e) {
					file = new File(f.getAbsolutePath() + "/asr/talkandcall/conf/classes.cfg");
				}
				if (!file.exists())
					continue;

				System.out.println("found it : " + f.getAbsolutePath());

				try {
					out = f.getCanonicalPath();
					saveMLSPAth(out, context);
					return out;
				} catch (Exception e) {
				}
			} else if (recursive == false) {
				// The nested call passes false again, so with recursive false every non-mls
				// directory is searched at all depths. With recursive true only the given level is
				// checked.
				out = getMLSFolderPath(f.listFiles(), false, context);
				if (out != null) {
					saveMLSPAth(out, context);
					return out;
				}
			}
		}

		return out;

	}

	public static File[] getRootFolder(){

		// On this model storage is listed from /mnt regardless of SDK level.
		if (Build.MODEL.toLowerCase(Locale.US).equalsIgnoreCase("iq7030")) {
			return new File("/mnt").listFiles();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// listFiles returns null when the folder cannot be read, and getMLSFolderPath accepts
			// that.
			return new File("/storage/emulated/0").listFiles();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return new File("/storage").listFiles();
		}
		else {
			return new File("/mnt").listFiles();
		}

	}

	public static String getRealPath(Context context, String path){
		String out = null;
		if(path == null)
			return out;

		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		out = path;

		File[] rootFolder = getRootFolder();

		String mlsPath = getMLSFolderPath(rootFolder, false, context);
		// String.replace throws NullPointerException when mlsPath is null, and that exception is
		// what triggers the fallback to <sdcard>/mls below.
		try {
			out = out.replace("{mls}", mlsPath);
		} catch (NullPointerException e){
			if(mlsPath == null){
				// The fallback folder is created so later file operations on the returned path
				// have a parent.
				mlsPath = sdcard + "/mls";
				new File(mlsPath).mkdirs();
				try {
					out = out.replace("{mls}", mlsPath);
				} catch (NullPointerException e2){
					out = null;
				}
			}
		}
		// "{sdcard}" is replaced only after "{mls}", so a path may contain both placeholders.
		if(out != null)
			out = out.replace("{sdcard}", sdcard);
		return out;
	}

	public static String fileToMD5(String filename) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);
			byte[] buffer = new byte[8192];
			int read = 0;
			MessageDigest digest = MessageDigest.getInstance("MD5");
			while ((read = inputStream.read(buffer)) != -1) {
				// read() may return 0 on some streams, and only positive counts are hashed. Any
				// failure returns null instead of a partial hash.
				if (read > 0)
					digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			return convertHashToString(md5sum);
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static String convertHashToString(byte[] md5Bytes) {
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++) {
			// Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero.
			// For example, byte 0x0a gives 266, then "10a", then "0a", and byte -1 gives
			// 255+256=511, then "1ff", then "ff".
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal;
	}

	public static int SaveResults(Context context, ActionsToDo results){
		Log.i(TAG, "Saving results...");

		// Returns 0 on success, -1 when the preferences are missing and -2 when no editor is
		// available.
		int error = 0;
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				Gson gson = new Gson();
				editor.putString("results", gson.toJson(results));
				editor.commit();
				error = 0;
				Log.i(TAG, "Done");
			}
			else {
				error = -2;
				Log.e(TAG, "Error saving results");
			}
		}
		else {
			error = -1;
			Log.e(TAG, "Error saving results");
		}

		return error;
	}

	public static String LoadResults(Context context){
		String resultsJson = "";
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			resultsJson = preferences.getString("results", "");
		}

		return resultsJson;
	}

	public static String getLastEngineUrl (Context context){
		String lastEngineUrl = "";
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			lastEngineUrl = preferences.getString("lastEngineUrl", "");
		}

		return lastEngineUrl;
	}

	public static void setLastEngineUrl (Context context, String lastEngineUrl){
		Log.i(TAG, "Saving lastEngineUrl...");

		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("lastEngineUrl", lastEngineUrl);
			editor.commit();
		}
		else {
			Log.e(TAG, "Error saving data");
		}
	}

	public static int getLastEngineLevel (Context context){
		int lastEngineLevel = 0;
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			lastEngineLevel = preferences.getInt("lastEngineLevel", 0);
		}

		return lastEngineLevel;
	}

	public static void setLastEngineLevel (Context context, int lastEngineLevel){
		Log.i(TAG, "Saving lastEngineLevel...");

		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("lastEngineLevel", lastEngineLevel);
			editor.commit();
		}
		else {
			Log.e(TAG, "Error saving data");
		}
	}

	public static boolean getUseOldServer (Context context){
		boolean useOldServer = false;
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			useOldServer = preferences.getBoolean("useOldServer", false);
		}

		return useOldServer;
	}

	public static void setUseOldServer (Context context, boolean useOldServer){
		Log.i(TAG, "Saving UseOldServer...");

		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("useOldServer", useOldServer);
			editor.commit();
		}
		else {
			Log.e(TAG, "Error saving data");
		}
	}

	public static boolean isOnline(Context context){
		boolean retVal = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null){
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            retVal = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

		return retVal;
	}

	public static float getBatteryCapacity(Context context) {
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Returns a percentage, so level 45 with scale 50 gives 90.0. Passing a null receiver only
		// reads the last sticky battery intent.
		return ((float)(level * 100) / (float)scale);
	}

	public static int getBatteryLevel(Context context) {
		int batLevel = 0;
		BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		if(bm != null){
			batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		}

		return batLevel;
	}

	private static String extractFileNameFromFullPath(String fullPath) {
		return fullPath.substring(fullPath.lastIndexOf("/") + 1);
	}

	private static String getTempPath(String urlPath) {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		File f = new File(path);
		if(!f.exists())
			f.mkdir();
		String finalPath = path + "/" + extractFileNameFromFullPath(urlPath);
		Log.i("finalPath", "=" + finalPath);
		return finalPath;
	}

	public static long startDownload(Context context, String name, String url, boolean hidden, boolean mobile) {
		long lastDownload = -1L;

		// The destination is the public Downloads folder plus the last URL path segment, so two
		// URLs ending in the same name write the same file.
		Uri myUri = Uri.parse("file://" + getTempPath(url));

		int visibility = hidden ? DownloadManager.Request.VISIBILITY_HIDDEN : DownloadManager.Request.VISIBILITY_VISIBLE;
		// With mobile false the download waits for Wi-Fi. With mobile true either network is
		// allowed.
		int networkType = mobile ? DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI;

		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
				.setAllowedNetworkTypes(networkType)
				.setTitle(name)
				.setNotificationVisibility(visibility)
				.setVisibleInDownloadsUi(!hidden)
				.setDestinationUri(myUri);

		// Returns the DownloadManager id, which is needed to query or remove this download later.
		lastDownload =  dm.enqueue(request);
		return lastDownload;
	}

	public static boolean isDateInRange(String startDate, String endDate) {

		boolean out = false;

		// A null or empty start or end opens that side of the range by falling back to a distant
		// default.
		if(startDate == null)
			startDate = "20000101";

		if(endDate == null)
			endDate = "21001231";

		if(startDate.isEmpty())
			startDate = "20000101";

		if(endDate.isEmpty())
			endDate = "21001231";


		// An 8-character date covers the whole day, from 00:00:00 on the start day to 23:59:59 on
		// the end day.
		if(startDate.length() == 8){
			startDate += "-00:00:00";
		}

		if(endDate.length() == 8){
			endDate += "-23:59:59";
		}


		// Dates are parsed in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

		Date s,e,c;
		try {
			s = sdf.parse(startDate);
			e = sdf.parse(endDate);
			c = new Date();
			// Both bounds are exclusive. A parse error leaves out false, so the range counts as
			// not matched.
			out = ((c.getTime() > s.getTime()) && (c.getTime() < e.getTime()));
		} catch(ParseException pe) {
			Log.e(TAG, "Date conversion error. Use format: 'yyyyMMdd' or 'yyyyMMdd-HH:mm:ss'");
		}
		return out;
	}

	public static String getRomVersion(){
		String version = Build.DISPLAY;
		Log.i("Updater", "Try new versioning...");
		// Build.DISPLAY must be non-empty, because charAt(length - 1) is read first.
		if(Character.isDigit(version.charAt(version.length() - 1))){
			return version + getExtraVersionNumber();
		}
		else {
			// insert the extra number right after the last digit
			int i;
			// The loop stops at index 0, so when the string has no digit the number goes after the
			// first character. For example, with a qualifying build date, "V1.2-user" becomes
			// "V1.2.<yyyyMMdd>-user".
			for(i = version.length() - 1; i > 0 && !Character.isDigit(version.charAt(i)); i--) {
			}
			return (version.substring(0, i + 1) + getExtraVersionNumber() + version.substring(i + 1, version.length()));
		}
	}

	public static String getExtraVersionNumber(){
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMdd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The build time is formatted in UTC, so the digits do not depend on the device time zone.
		String date = dateFormat.format(Build.TIME);

		// The yyyyMMdd string is compared as an integer, which orders dates correctly because the
		// fields run from year to day.
		if(Integer.parseInt(date) > 20171112){
			Log.i("Updater", "Extra numbers added");
			return "." + date;
		}
		else {
			Log.i("Updater", "Extra numbers ignored");
			return "";
		}
	}

	public static void SaveUsageStats(Context context, String usageStats) {
		Log.i(TAG, "Saving UsageStats...");

		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("usageStats", usageStats);
			editor.commit();
		} else {
			Log.e(TAG, "Error saving data");
		}
	}

	public static UsageStats LoadUsageStats(Context context) {
		String usageStatsJson = "";
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		if(preferences != null){
			usageStatsJson = preferences.getString("usageStats", "");
		}

		// Gson returns null for the empty default, so callers must handle a null result when
		// nothing has been saved.
		UsageStats usageStats = new Gson().fromJson(usageStatsJson, UsageStats.class);
		return usageStats;
	}

	public static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		// Uses a linear scan over all installed applications, so cost grows with the number of
		// installed apps.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		boolean found = false;
		for (int i = 0; i < packages.size(); i++) {
			if (packages.get(i).packageName.equals(packagename)) {
				found = true;
				break;
			}
		}

		return found;
	}

	public static boolean hasInstallPackagesPermission(Context context) {
		return hasPermission(context, Manifest.permission.INSTALL_PACKAGES);
	}

	public static SettingsCheckStatus isVerifyAppsChecked(Context context){
		try {
			return Settings.Global.getInt(context.getContentResolver(), VERIFY_APPS) != 0 ? SettingsCheckStatus.CHECKED : SettingsCheckStatus.UNCHECKED;
		} catch (Settings.SettingNotFoundException e) {
			return SettingsCheckStatus.UNDEFINED;
		}
	}

	public static int getPackageVersion(Context context, String packageName){
		// Stays -1 when the package is not installed or its info cannot be read.
		int version = -1;
		if(isPackageInstalled(context, packageName)){
			//check package version
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				Log.i(TAG, "Found version: " + String.valueOf(packageInfo.versionCode));
				version = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "Package not installed");
				e.printStackTrace();
			}
		}

		return version;
	}

	public static boolean chmodFile(File file) {
		// The installer reads the APK as another user.
		return file.setReadable(true, false);
	}

	/**
	 * Installs the APK at path through the platform PackageInstaller without asking the user
	 * (needs INSTALL_PACKAGES). clear deletes the APK once the installer holds it; ignore turns
	 * "verify apps" off for the install and puts it back afterwards.
	 */
	public static void installWithOutUserInteraction(Context c, String path, boolean clear, boolean ignore) {
		SettingsCheckStatus verify = isVerifyAppsChecked(c);
		saveAppVerificationEnabled(verify.name(), c);
		boolean restore = ignore && verify == SettingsCheckStatus.CHECKED;
		if (restore)
			setVerifyAppsChecked(c, false);
		try {
			PackageInstaller installer = c.getPackageManager().getPackageInstaller();
			int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(id);
			InputStream in = new FileInputStream(path);
			OutputStream out = session.openWrite("package", 0, new File(path).length());
			byte[] buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			session.fsync(out);
			out.close();
			in.close();
			Intent result = new Intent(c.getPackageName() + ".INSTALL_RESULT").setPackage(c.getPackageName());
			session.commit(PendingIntent.getBroadcast(c, id, result, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
			session.close();
			Log.i(TAG, "Install committed: " + path);
			if (clear && !new File(path).delete())
				Log.e(TAG, "Cannot delete " + path);
		} catch (IOException e) {
			Log.e(TAG, "Install failed: " + e.toString());
		} finally {
			if (restore)
				setVerifyAppsChecked(c, true);
		}
	}

	public static void saveAppVerificationEnabled(String value, Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedPreferencesEngineFilename), Context.MODE_PRIVATE);
		settings.edit().putString("appVerificationEnabled", value).commit();
	}

	public static void setVerifyAppsChecked(Context context, boolean checked) {
		// Needs WRITE_SECURE_SETTINGS.
		Settings.Global.putInt(context.getContentResolver(), VERIFY_APPS, checked ? 1 : 0);
	}
}
