/*
 * Runs a two-step exchange with a legacy update server and turns the reply into a `ServerResponse`
 * serialized with Gson. A handshake POST sends the requested update level, device info and kernel
 * version. The server answers with lists of packages, file paths, notifications and a ROM request
 * that it wants reported. The client collects installed versions with signature hashes, file sizes
 * and the ROM version, then POSTs them to a fetch server. That reply becomes file, APK,
 * notification and ROM entries, and any "malicious" lists in it are saved to local files. Every
 * request goes to whatever URL the shared `ServerURL` field holds when the background task runs,
 * and an HTTP redirect rewrites that field.
 */
package com.obvotix.updaterengine.OldServer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.obvotix.updaterengine.Defines.FileType;
import com.obvotix.updaterengine.Defines.NotificationType;
import com.obvotix.updaterengine.Models.ServerResponse;
import com.obvotix.updaterengine.Models.updater_file;
import com.obvotix.updaterengine.Models.updater_notification;
import com.obvotix.updaterengine.Models.updater_rom;
import com.alex.utilities.general.JSON;
import com.obvotix.updaterengine.Utils.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerLegacySupport {
    /**
     * Name of the file that receives the "folders" array from the fetch reply's "malicious"
     * object, written through `Utilities.saveJSONArrayToFile`.
     */
    public static final String MALICIOUS_FOLDERS = "malicious_folders.json";
    /**
     * Name of the file that receives the "packages" array from the same "malicious" object.
     */
    public static final String MALICIOUS_PACKAGES = "malicious_packages.json";
    private static final String TAG = "ServerLegacySupport";
    /**
     * Target of the next `DownloadAsyncTask`. `getServerResultsOld` assigns it before each
     * request, and the task reads it on its background thread and overwrites it when the server
     * answers 301 or 302.
     */
    private String ServerURL;
    private Context context;
    /**
     * Device info as JSON text, built once in the constructor. It is parsed into a fresh
     * `JSONObject` for each request body; if it is not a valid JSON object, the `JSONException`
     * ends `getServerResultsOld` with -3.
     */
    private String requestDeviceInfo;

    /**
     * Holds the three values `parseXML` reads from a downloaded rom_info.xml. `parseXML` sets each
     * to "" first, so a missing tag leaves "" here. An empty md5 later keeps the ROM entry out of
     * the response.
     */
    public class romInfoXML {
        String destination_path;
        String md5;
        String version;
    }

    /**
     * Its ordinals 0, 1 and 2 line up with the integers `getJSONStabilityLevel` returns for
     * "stable", other values and "internal".
     */
    public enum StabilityLevel {
        STABLE,
        BETA,
        EXPERIMENTAL
    }

    /**
     * Maps a stability attribute to an integer. An absent attribute gives `defaultLevel`.
     * Otherwise, matching case-insensitively, "internal" gives 2, "stable" gives 0, and any other
     * text gives 1; for example "beta" gives 1.
     */
    private static int getJSONStabilityLevel(JSONObject jsonObject, String attrName, int defaultLevel) {
        if (!jsonObject.has(attrName)) {
            return defaultLevel;
        }
        String stability = Utilities.getJSONString(jsonObject, attrName, "stable");
        if (stability.equalsIgnoreCase("internal")) {
            return 2;
        }
        if (stability.equalsIgnoreCase("stable")) {
            return 0;
        }
        return 1;
    }

    /**
     * Device info is gathered once here and reused unchanged for both the handshake and the fetch
     * request.
     */
    public ServerLegacySupport(Context ctx) {
        Log.i("ServerLegacySupport", "Legacy Engine started");
        this.context = ctx;
        this.requestDeviceInfo = new DeviceInfoLegacy().getDeviceInfo(this.context);
    }

    /**
     * Blocks the caller until each background request finishes. It returns `errorCode` 0 with the
     * Gson JSON in `serverResponse`, or -3 with `serverResponse` left null; -3 is the only failure
     * code set anywhere in this method. A failing handshake, fetch or JSON parse all lead to -3.
     */
    public ServerResults getServerResultsOld(int updateLevel) {
        // The URL comes from the debug file if present, else the default. It is copied so a later
        // redirect can be detected by comparing the two.
        this.ServerURL = getServerURL("handshake_server", "https://updates.example/legacy/handshake.php");
        String initialServerURL = this.ServerURL;
        ServerResults results = new ServerResults();
        results.errorCode = 0;
        results.serverResponse = null;
        JSONObject handshakeObj = new JSONObject();
        try {
            // Handshake body: the requested level, the device info parsed back into an object, and
            // the "os.version" system property as kernel info.
            handshakeObj.put("update_level", updateLevel);
            handshakeObj.put("device_info", new JSONObject(this.requestDeviceInfo));
            handshakeObj.put("kernel_info", System.getProperty("os.version"));
            String json = null;
            try {
                // `get()` waits for `doInBackground`. An `ExecutionException` or interruption is
                // only logged, leaving `json` null, which the next check turns into -3.
                json = new DownloadAsyncTask().execute(handshakeObj).get();
            } catch (ExecutionException e) {
                Log.e("ServerLegacySupport", "ExecutionException: " + e.toString());
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.e("ServerLegacySupport", "InterruptedException: " + e.toString());
                e.printStackTrace();
            }
            if (json == null) {
                results.errorCode = -3;
            } else {
                // "redirect" is the marker `doInBackground` returns after a 301 or 302 with a
                // Location header, once it has already stored the new URL in `ServerURL`. The same
                // body is sent once more to that URL. If the retry returns "redirect" again, that
                // text fails the JSON parse below and yields -3.
                if (json.equalsIgnoreCase("redirect")) {
                    // A redirect that did not change the server URL cannot be followed
                    if (initialServerURL.equalsIgnoreCase(this.ServerURL)) {
                        results.errorCode = -3;
                        return results;
                    } else {
                        try {
                            json = new DownloadAsyncTask().execute(handshakeObj).get();
                        } catch (ExecutionException e) {
                            Log.e("ServerLegacySupport", "ExecutionException: " + e.toString());
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            Log.e("ServerLegacySupport", "InterruptedException: " + e.toString());
                            e.printStackTrace();
                        }
                        if (json == null) {
                            results.errorCode = -3;
                            return results;
                        }
                    }
                }
                JSONObject jsonResult = null;
                try {
                    jsonResult = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonResult == null) {
                    results.errorCode = -3;
                } else {
                    // Any error that `Utilities.getErrorFromJSON` finds in the handshake reply
                    // ends the exchange with -3; the error text itself is not kept.
                    String error = Utilities.getErrorFromJSON(jsonResult);
                    if (error != null) {
                        results.errorCode = -3;
                    } else {
                        // These four arrays list what the server wants reported. An absent array
                        // leaves its map null, so the matching key is left out of the fetch body.
                        JSONArray app_info = Utilities.getJSONArray(jsonResult, "app_info");
                        JSONArray file_info = Utilities.getJSONArray(jsonResult, "file_info");
                        JSONArray notification_info = Utilities.getJSONArray(jsonResult, "notification_info");
                        JSONArray rom_info = Utilities.getJSONArray(jsonResult, "rom_info");
                        Log.i("ServerLegacySupport", "Retrieve info from the system");
                        Map<String, String> app_info_map = null;
                        if (app_info != null) {
                            app_info_map = getAppInfo(JSON.getList(app_info));
                        }
                        Map<String, String> file_info_map = null;
                        if (file_info != null) {
                            file_info_map = getFileInfo(JSON.getList(file_info));
                        }
                        Map<String, String> notification_info_map = null;
                        if (notification_info != null) {
                            notification_info_map = getNotificationInfo(JSON.getList(notification_info));
                        }
                        String rom_info_string = null;
                        String kernel_info_string = null;
                        // Only the presence of "rom_info" matters; its contents are never read.
                        // Its presence makes the fetch body carry the current ROM version and the
                        // kernel version.
                        if (rom_info != null) {
                            rom_info_string = getRomInfo();
                            kernel_info_string = System.getProperty("os.version");
                        }
                        // The fetch body always carries `update_level` and `device_info`; the
                        // other four keys appear only when the handshake asked for them.
                        JSONObject fetchObj = new JSONObject();
                        try {
                            fetchObj.put("update_level", updateLevel);
                            fetchObj.put("device_info", new JSONObject(this.requestDeviceInfo));
                            if (app_info_map != null) {
                                fetchObj.put("app_info", JSON.getJSONObject(app_info_map));
                            }
                            if (file_info_map != null) {
                                fetchObj.put("file_info", JSON.getJSONObject(file_info_map));
                            }
                            if (notification_info_map != null) {
                                fetchObj.put("notification_info", JSON.getJSONObject(notification_info_map));
                            }
                            if (rom_info_string != null) {
                                fetchObj.put("rom_info", rom_info_string);
                                fetchObj.put("kernel_info", kernel_info_string);
                            }
                            // `ServerURL` must be switched before `execute`, because the task
                            // reads the field when it runs. This also discards any URL a handshake
                            // redirect stored there.
                            this.ServerURL = getServerURL("fetch_server", "https://updates.example/legacy/fetch.php");
                            String res = null;
                            try {
                                res = new DownloadAsyncTask().execute(fetchObj).get();
                            } catch (ExecutionException e) {
                                Log.e("ServerLegacySupport", "ExecutionException: " + e.toString());
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                Log.e("ServerLegacySupport", "InterruptedException: " + e.toString());
                                e.printStackTrace();
                            }
                            if (res == null) {
                                results.errorCode = -3;
                            } else {
                                JSONObject jobjectRes = null;
                                try {
                                    jobjectRes = new JSONObject(res);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (jobjectRes == null) {
                                    results.errorCode = -3;
                                } else {
                                    error = Utilities.getErrorFromJSON(jobjectRes);
                                    if (error != null) {
                                        results.errorCode = -3;
                                    } else {
                                        try {
                                            // `getJSONObject` and `getJSONArray` throw when a key
                                            // is missing. A reply without "malicious" saves
                                            // nothing, and one without "packages" also skips
                                            // saving "folders". The catch lets parsing of the
                                            // actions continue either way.
                                            JSONObject malicious = jobjectRes.getJSONObject("malicious");
                                            JSONArray packages = malicious.getJSONArray("packages");
                                            if (packages != null) {
                                                Utilities.saveJSONArrayToFile(packages, MALICIOUS_PACKAGES, this.context);
                                            }
                                            JSONArray folders = malicious.getJSONArray("folders");
                                            if (folders != null) {
                                                Utilities.saveJSONArrayToFile(folders, MALICIOUS_FOLDERS, this.context);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // All three lists start empty, so the serialized response
                                        // always contains them, even when the reply has no action
                                        // arrays.
                                        ServerResponse response = new ServerResponse();
                                        response.file_info = new ArrayList();
                                        response.rom_info = new ArrayList();
                                        response.notification_info = new ArrayList();
                                        JSONArray download_actions = Utilities.getJSONArray(jobjectRes, "download_actions");
                                        if (download_actions != null) {
                                            Log.i("ServerLegacySupport", "Download actions: " + String.valueOf(download_actions.length()));
                                            // Each item of a download action becomes its own
                                            // `SIMPLE_FILE` entry. Items share the action's title,
                                            // subtitle, silent and mobile flags, use fixed
                                            // defaults (version 1, SDK bounds -1), and take the
                                            // requested `updateLevel` as their stability.
                                            for (int n = 0; n < download_actions.length(); n++) {
                                                try {
                                                    JSONObject download_action = download_actions.getJSONObject(n);
                                                    JSONArray items = Utilities.getJSONArray(download_action, "download_action_items");
                                                    for (int x = 0; items != null && x < items.length(); x++) {
                                                        try {
                                                            JSONObject item = items.getJSONObject(x);
                                                            updater_file updateInfo = new updater_file();
                                                            updateInfo.type = FileType.SIMPLE_FILE;
                                                            updateInfo.category = 0;
                                                            updateInfo.family = 0;
                                                            updateInfo.priority = 0;
                                                            updateInfo.version = 1;
                                                            updateInfo.minSDK = -1;
                                                            updateInfo.maxSDK = -1;
                                                            updateInfo.autorun = 0;
                                                            // Flags arrive as strings and are parsed to
                                                            // integers; a missing key falls back to "0".
                                                            updateInfo.silent = Integer.parseInt(Utilities.getJSONString(download_action, "silent", "0"));
                                                            updateInfo.mobile = Integer.parseInt(Utilities.getJSONString(download_action, "use_mobile_networks", "0"));
                                                            updateInfo.update_only = 0;
                                                            updateInfo.stability = updateLevel;
                                                            updateInfo.title = download_action.getString("title");
                                                            updateInfo.comment = download_action.getString("subtitle");
                                                            updateInfo.destination_path = item.getString("path");
                                                            updateInfo.icon = "";
                                                            updateInfo.package_name = "";
                                                            updateInfo.size = item.getLong("size");
                                                            updateInfo.url = item.getString("url");
                                                            updateInfo.operator = "";
                                                            updateInfo.imei = "";
                                                            response.file_info.add(updateInfo);
                                                        } catch (JSONException e) {
                                                            continue;
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                        Log.i("ServerLegacySupport", "Parse installation actions");
                                        JSONArray installation_actions = Utilities.getJSONArray(jobjectRes, "install_actions");
                                        if (installation_actions != null) {
                                            Log.i("ServerLegacySupport", "Installation actions: " + String.valueOf(installation_actions.length()));
                                            // Each install action yields exactly one APK entry.
                                            // Unlike download items, its stability comes from the
                                            // action's own "stability" attribute, defaulting to 0,
                                            // and not from `updateLevel`. A missing title,
                                            // subtitle or url drops the action.
                                            for (int n = 0; n < installation_actions.length(); n++) {
                                                try {
                                                    JSONObject installation_action = installation_actions.getJSONObject(n);
                                                    updater_file updateInfo = new updater_file();
                                                    updateInfo.type = FileType.APK;
                                                    updateInfo.category = 0;
                                                    updateInfo.family = 0;
                                                    updateInfo.priority = 0;
                                                    updateInfo.version = 100000000;
                                                    updateInfo.minSDK = -1;
                                                    updateInfo.maxSDK = -1;
                                                    updateInfo.autorun = Integer.parseInt(Utilities.getJSONString(installation_action, "autorun", "0"));
                                                    updateInfo.silent = Integer.parseInt(Utilities.getJSONString(installation_action, "silent", "0"));
                                                    updateInfo.mobile = Integer.parseInt(Utilities.getJSONString(installation_action, "use_mobile_networks", "0"));
                                                    updateInfo.update_only = 0;
                                                    // For example, "stability":"internal" gives 2 and no
                                                    // attribute gives 0.
                                                    updateInfo.stability = getJSONStabilityLevel(installation_action, "stability", 0);
                                                    updateInfo.title = installation_action.getString("title");
                                                    updateInfo.comment = installation_action.getString("subtitle");
                                                    updateInfo.destination_path = "";
                                                    // Package name and size are optional here,
                                                    // defaulting to "" and 0.
                                                    updateInfo.package_name = Utilities.getJSONString(installation_action, "package_name", "");
                                                    updateInfo.size = Utilities.getJSONLong(installation_action, "size", 0L);
                                                    updateInfo.url = installation_action.getString("url");
                                                    updateInfo.operator = "";
                                                    updateInfo.imei = "";
                                                    updateInfo.icon = "";
                                                    response.file_info.add(updateInfo);
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                        Log.i("ServerLegacySupport", "Parse notification actions");
                                        JSONArray notification_actions = Utilities.getJSONArray(jobjectRes, "notification_actions");
                                        if (notification_actions != null) {
                                            Log.i("ServerLegacySupport", "Notification actions: " + String.valueOf(notification_actions.length()));
                                            for (int n = 0; n < notification_actions.length(); n++) {
                                                try {
                                                    JSONObject notification_action = notification_actions.getJSONObject(n);
                                                    updater_notification updaterNotification = new updater_notification();
                                                    String url = Utilities.getJSONString(notification_action, "url", "");
                                                    if (url.isEmpty()) {
                                                        updaterNotification.type = NotificationType.SIMPLE_MESSAGE;
                                                    } else {
                                                        updaterNotification.type = NotificationType.SHOW_URL;
                                                    }
                                                    updaterNotification.operator = "";
                                                    updaterNotification.start_date = "";
                                                    updaterNotification.end_date = "";
                                                    updaterNotification.imei = "";
                                                    // The id is read as a string and parsed; a missing
                                                    // id becomes 0.
                                                    updaterNotification.id = Integer.parseInt(Utilities.getJSONString(notification_action, "id", "0"));
                                                    updaterNotification.title = Utilities.getJSONString(notification_action, "title", "");
                                                    if (updaterNotification.type == NotificationType.SIMPLE_MESSAGE) {
                                                        updaterNotification.text = Utilities.getJSONString(notification_action, "subtitle", "");
                                                    } else {
                                                        updaterNotification.text = url;
                                                    }
                                                    response.notification_info.add(updaterNotification);
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                        Log.i("ServerLegacySupport", "Parse rom actions");
                                        JSONArray rom_actions = Utilities.getJSONArray(jobjectRes, "rom_actions");
                                        if (rom_actions != null) {
                                            Log.i("ServerLegacySupport", "Rom actions: " + String.valueOf(rom_actions.length()));
                                            // ROM action items play two roles. The item whose url
                                            // ends in rom_info.xml is downloaded and parsed for
                                            // version, destination path and md5. Any other item
                                            // supplies the download url and size; when there are
                                            // several, the last one wins.
                                            for (int n = 0; n < rom_actions.length(); n++) {
                                                try {
                                                    JSONObject rom_action = rom_actions.getJSONObject(n);
                                                    JSONArray items = Utilities.getJSONArray(rom_action, "rom_action_items");
                                                    updater_rom updaterRom = new updater_rom();
                                                    // `required_version` is set to the ROM version
                                                    // currently on the device, as reported by
                                                    // `Utilities.getRomVersion()`.
                                                    updaterRom.required_version = Utilities.getRomVersion();
                                                    updaterRom.date = "20250101";
                                                    updaterRom.title = rom_action.getString("title");
                                                    updaterRom.comment = rom_action.getString("subtitle");
                                                    updaterRom.md5 = "";
                                                    updaterRom.url = "";
                                                    updaterRom.stability = 0;
                                                    updaterRom.silent = Integer.parseInt(Utilities.getJSONString(rom_action, "silent", "0"));
                                                    updaterRom.mobile = Integer.parseInt(Utilities.getJSONString(rom_action, "use_mobile_networks", "0"));
                                                    updaterRom.operator = "";
                                                    updaterRom.imei = "";
                                                    for (int i = 0; items != null && i < items.length(); i++) {
                                                        JSONObject item = items.getJSONObject(i);
                                                        // The item's path goes through
                                                        // `Utilities.getRealPath` before use, and
                                                        // rom_info.xml is saved at the resolved location.
                                                        String url_path = Utilities.getRealPath(this.context, item.getString("path"));
                                                        String url = item.getString("url");
                                                        long size = item.getLong("size");
                                                        // Compares the text after the last '/'. For example,
                                                        // ".../v2/rom_info.xml" gives "rom_info.xml". A url
                                                        // with no '/' makes `lastIndexOf` return -1, so the
                                                        // whole url is compared.
                                                        if (url.substring(url.lastIndexOf("/") + 1).equals("rom_info.xml")) {
                                                            romInfoXML romInfoXml = null;
                                                            // `downloadRomInfo` returns null on any failure.
                                                            // `md5` then stays "", and the entry is dropped
                                                            // below.
                                                            String path = downloadRomInfo(url, url_path);
                                                            if (path != null) {
                                                                try {
                                                                    romInfoXml = parseXML(path);
                                                                } catch (XmlPullParserException | IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                if (romInfoXml != null) {
                                                                    updaterRom.version = romInfoXml.version;
                                                                    updaterRom.destination_path = romInfoXml.destination_path;
                                                                    updaterRom.md5 = romInfoXml.md5;
                                                                }
                                                            }
                                                        } else {
                                                            updaterRom.url = url;
                                                            updaterRom.size = size;
                                                        }
                                                    }
                                                    // Both parts are needed: an md5 from rom_info.xml
                                                    // and a url from some other item. If either is
                                                    // missing, no ROM entry is produced.
                                                    if (!updaterRom.md5.isEmpty() && !updaterRom.url.isEmpty()) {
                                                        response.rom_info.add(updaterRom);
                                                    }
                                                    // Only the first fully parsed rom action is handled
                                                    break;
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                        results.errorCode = 0;
                                        // Callers receive the response as JSON text, not as the
                                        // `ServerResponse` object.
                                        results.serverResponse = new Gson().toJson(response);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            results.errorCode = -3;
                            return results;
                        }
                    }
                }
            }
            return results;
        } catch (JSONException e) {
            e.printStackTrace();
            results.errorCode = -3;
            return results;
        }
    }

    /**
     * The server URL, unless <app files>/<package name>.debug.json names another under
     * "update_manager" (as UpdateManager_v3 reads it).
     */
    private String getServerURL(String key, String url) {
        // The debug file is read and parsed on every call. A missing "update_manager" object or
        // unreadable JSON is only logged, and the default URL is returned.
        File debugFile = new File(this.context.getFilesDir(), this.context.getPackageName() + ".debug.json");
        if (debugFile.exists()) {
            try {
                JSONObject updateManagerJson = new JSONObject(readStream(new FileInputStream(debugFile))).getJSONObject("update_manager");
                if (updateManagerJson.has(key)) {
                    return updateManagerJson.getString(key);
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Builds a map from package name to "versionName@signatureHash", or "-1" when no version can
     * be read. An installed but disabled package is left out, except for "com.obvotix.safe". The
     * blank-name check runs only after `getApplicationInfo` succeeds, and a null `PackageManager`
     * silently skips the name.
     */
    private Map<String, String> getAppInfo(List<String> pkgList) {
        if (pkgList == null) {
            return null;
        }
        Map<String, String> appInfo = new HashMap();
        for (String name : pkgList) {
            PackageManager pm = this.context.getPackageManager();
            if (pm != null) {
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(name, 0);
                    if (!name.trim().isEmpty() && (applicationInfo.enabled || name.equalsIgnoreCase("com.obvotix.safe"))) {
                        String result = getAppInfo(name);
                        boolean changeSignature = false;
                        // For this one package name, every signing certificate is checked. If any
                        // has the fixed subject DN below, the package is reported with the fixed
                        // value "1.0@00000000" instead of its real version.
                        if (name.equalsIgnoreCase("dp.ws.popcorntime")) {
                            try {
                                PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(name, PackageManager.GET_SIGNATURES);
                                if (packageInfo != null && packageInfo.signatures != null) {
                                    Signature[] signature = packageInfo.signatures;
                                    int i = 0;
                                    int len = signature.length;
                                    while (true) {
                                        if (i >= len) {
                                            break;
                                        }
                                        Signature sig = signature[i];
                                        // Each signature's bytes are parsed as an X.509
                                        // certificate. A certificate that fails to parse is logged
                                        // and the loop moves on to the next one.
                                        ByteArrayInputStream input = new ByteArrayInputStream(sig.toByteArray());
                                        try {
                                            if (((X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(input)).getSubjectDN().toString().equalsIgnoreCase("CN=pop corn, OU=pop corn")) {
                                                Log.e("ServerLegacySupport", "Found different signature. Changing version number");
                                                changeSignature = true;
                                            }
                                        } catch (CertificateException e) {
                                            e.printStackTrace();
                                        }
                                        i++;
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("ServerLegacySupport", name + " not installed. Ignored");
                                e.printStackTrace();
                            }
                            // `changeSignature` stays false when the package lookup fails or no
                            // certificate matches, so the normal version string, or "-1", is
                            // reported.
                            if (changeSignature) {
                                appInfo.put(name, "1.0@00000000");
                            } else {
                                if (result == null) {
                                    result = "-1";
                                }
                                appInfo.put(name, result);
                            }
                        } else {
                            if (result == null) {
                                result = "-1";
                            }
                            appInfo.put(name, result);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // For a package that is not installed, the second lookup fails as well and
                    // gives null, stored as "-1". This way the server gets an entry for every name
                    // it asked about.
                    String result = getAppInfo(name);
                    if (result == null) {
                        result = "-1";
                    }
                    appInfo.put(name, result);
                    Log.i("ServerLegacySupport", "Package Name Not Found. Available to install it.", e);
                }
            }
        }
        return appInfo;
    }

    /**
     * Returns `versionName`, plus "@" and the `hashCode()` of the first signature when there is
     * one; for example "2.3.1@123456". With no signatures it returns the version name alone. A
     * null `versionName` becomes the text "null" through string concatenation. It returns null
     * only when the package is not found.
     */
    private String getAppInfo(String pkgName) {
        PackageManager mPackageManager = this.context.getPackageManager();
        try {
            PackageInfo pi = mPackageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            String version = pi.versionName;
            Signature[] signatures = pi.signatures;
            if (signatures.length > 0) {
                version = version + "@" + String.valueOf(signatures[0].hashCode());
            }
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Maps each requested path to its file length as a decimal string, or "-1" when the file does
     * not exist. Keys are the paths exactly as the server sent them, not the resolved ones. Only
     * "" and a single space are skipped.
     */
    private Map<String, String> getFileInfo(List<String> filepathCSV) {
        if (filepathCSV == null) {
            return null;
        }
        Map<String, String> fileInfo = new HashMap();
        for (String filepath : filepathCSV) {
            if (!filepath.equalsIgnoreCase("") && !filepath.equalsIgnoreCase(" ")) {
                String result = getFileInfo(filepath);
                if (result == null) {
                    result = "-1";
                }
                fileInfo.put(filepath, result);
            }
        }
        return fileInfo;
    }

    /**
     * The path is resolved with `Utilities.getRealPath` first; a 2048-byte file gives "2048", and
     * a missing file gives null.
     */
    private String getFileInfo(String filepath) {
        filepath = Utilities.getRealPath(this.context, filepath);
        File file = new File(filepath);
        return !file.exists() ? null : String.valueOf(file.length());
    }

    private String getRomInfo() {
        return Utilities.getRomVersion();
    }

    /**
     * Any non-null list gives an empty map. The fetch body therefore carries an empty
     * "notification_info" object whenever the handshake included that array.
     */
    private Map<String, String> getNotificationInfo(List<String> pkgList) {
        if (pkgList == null) {
            return null;
        }
        return new HashMap();
    }

    /**
     * POSTs its first argument as JSON to the outer `ServerURL`. It returns the body on HTTP 200,
     * and "redirect" on 301 or 302 with a Location header, after storing the new URL in
     * `ServerURL` and passing it to `Utilities.setLastEngineUrl`. In every other case, including
     * I/O failures, it returns null.
     */
    private class DownloadAsyncTask extends AsyncTask<JSONObject, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(JSONObject... jsonObject) {
            JSONObject json = jsonObject[0];
            if (json == null) {
                return null;
            }
            String result = null;
            HttpURLConnection urlConnection = null;
            try {
                // The outer field is read here, when the task runs, so the caller must assign it
                // before calling `execute`.
                urlConnection = (HttpURLConnection) new URL(ServerLegacySupport.this.ServerURL).openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestMethod("POST");
                // Automatic following settles most redirects. The 301/302 branch below covers
                // those the connection hands back unresolved, for example a switch between http
                // and https.
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                // The body is encoded as UTF-8 to match the Content-Type charset. Streams are
                // closed before `getResponseCode` so the whole request is sent first.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                writer.write(json.toString());
                writer.flush();
                writer.close();
                os.close();
                int response = urlConnection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    result = ServerLegacySupport.this.readStream(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    Log.e(getClass().getSimpleName(), "response code:" + String.valueOf(response));
                    if (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String newUrl = urlConnection.getHeaderField("Location");
                        if (newUrl == null || newUrl.isEmpty()) {
                            Log.e("ServerLegacySupport", "Redirect not found!");
                        } else {
                            Log.e("ServerLegacySupport", "Redirecting to: " + newUrl);
                            ServerLegacySupport.this.ServerURL = newUrl;
                            // `ServerURL` is updated here, on the background thread, before
                            // "redirect" is returned; the caller compares it against the URL it
                            // saved.
                            Utilities.setLastEngineUrl(ServerLegacySupport.this.context, newUrl);
                            result = "redirect";
                        }
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Throwable th) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                throw th;
            }
            return result;
        }

        protected void onPostExecute(String aURL) {
        }

        protected void onCancelled() {
        }
    }

    /**
     * Reads line by line and appends "\n" after each, so "\r\n" endings become "\n" and non-empty
     * output always ends with a newline. An `IOException` keeps the text read so far. The stream
     * is closed in every case, and the reader uses the platform default charset.
     */
    private String readStream(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String line = rd.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "IOException", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "IOException", e);
            }
        }
        return sb.toString();
    }

    /**
     * Downloads `url` into `filepath` and returns that path, or null on any failure. It first
     * relaxes the calling thread's StrictMode policy, so the blocking network and disk work below
     * is not flagged on whatever thread calls it.
     */
    public String downloadRomInfo(String url, String filepath) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Log.d("ServerLegacySupport", "Downloading ROM info xml");
        try {
            // Creates the parent directories. The `i > 0` test skips a path with no '/' and a file
            // directly under the root, such as "/x".
            int i = filepath.lastIndexOf('/');
            if (i > 0) {
                new File(filepath.substring(0, i)).mkdirs();
            }
            Log.i("ServerLegacySupport", "URL: " + url);
            Log.i("ServerLegacySupport", "File: " + filepath);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();
            // While the server gives no Content-Length, the request is repeated up to 31 more
            // times, with `redirects` running from 0 to 30. After that the download goes ahead
            // anyway. For example, a server that never sends the header is contacted 32 times in
            // total.
            int contentLength = urlConnection.getContentLength();
            int redirects = 0;
            while (contentLength == -1 && redirects <= 30) {
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(30000);
                urlConnection.connect();
                contentLength = urlConnection.getContentLength();
                redirects++;
            }
            File file = new File(filepath);
            // An existing file is removed first; the output stream then creates it anew.
            if (file.exists()) {
                file.delete();
            }
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                 InputStream input = urlConnection.getInputStream()) {
                // Copies in 8 KB chunks. `read` returns -1 at the end of the stream, which the
                // `count <= 0` test ends on, and the connection is released even if copying fails.
                byte[] data = new byte[8192];
                while (true) {
                    int count = input.read(data);
                    if (count <= 0) {
                        break;
                    }
                    output.write(data, 0, count);
                }
            } finally {
                urlConnection.disconnect();
            }
            Log.d("ServerLegacySupport", "Finished");
            return filepath;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ServerLegacySupport", e.toString());
            return null;
        }
    }

    /**
     * Pull-parses the file. For each start tag "version", "md5" or "rom_recovery_path", if the
     * very next event is text, that text is stored unchanged, whitespace included. For example,
     * `<md5>abc</md5>` gives md5 "abc", while `<md5/>` leaves "". A later tag of the same name
     * overwrites an earlier value, and malformed XML throws to the caller.
     */
    public romInfoXML parseXML(String filepath) throws XmlPullParserException, IOException {
        romInfoXML updateinfo = new romInfoXML();
        updateinfo.destination_path = "";
        updateinfo.md5 = "";
        updateinfo.version = "";
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();
        File file = new File(filepath);
        try (FileInputStream fStream = new FileInputStream(file)) {
            parser.setInput(new InputStreamReader(fStream));
            // Text and end events have no tag name, so the null check lets only start tags reach
            // the switch.
            for (int state = parser.getEventType(); state != XmlPullParser.END_DOCUMENT; state = parser.next()) {
                String tagName = parser.getName();
                if (tagName != null) {
                    switch (state) {
                        case XmlPullParser.START_TAG:
                            if (!tagName.equals("version")) {
                                if (!tagName.equals("md5")) {
                                    if (!tagName.equals("rom_recovery_path")) {
                                        break;
                                    } else if (parser.next() != XmlPullParser.TEXT) {
                                        break;
                                    } else {
                                        updateinfo.destination_path = parser.getText();
                                        break;
                                    }
                                } else if (parser.next() != XmlPullParser.TEXT) {
                                    break;
                                } else {
                                    updateinfo.md5 = parser.getText();
                                    break;
                                }
                            } else if (parser.next() != XmlPullParser.TEXT) {
                                break;
                            } else {
                                updateinfo.version = parser.getText();
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
        return updateinfo;
    }
}
