/*
 * Exercises EngineInterface.checkForUpdates against the base class's local update server, editing
 * its catalog JSON and saving it before each check, then reading back what the engine persisted
 * through getActions. The integer result is asserted as a bitwise OR of flags, with -99 and -3 as
 * the negative answers seen here. fixedAnswer adds a second server that returns one canned
 * response to every request. stopFixed shuts that server after each test, and the legacy test also
 * calls it between rounds because each round replaces the field.
 */
package com.obvotix.updaterengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.obvotix.updater.UpdateServerTestBase;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Utils.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineCheckTest extends UpdateServerTestBase {
    /**
     * Only the latest fixedAnswer server is held, so an earlier one still running must be stopped
     * before another is created.
     */
    private HttpServer fixed;

    /** A server on 127.0.0.1 that gives every request this status, Location and body; returns its URL. */
    private String fixedAnswer(int status, String location, String body) throws Exception {
        // Port 0 lets the OS choose a free port, which is read back to build the returned URL.
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            // Drains the request body before answering.
            exchange.getRequestBody().readAllBytes();
            if (location != null)
                exchange.getResponseHeaders().add("Location", location);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no response body follows, while 0 would mean a chunked
            // body; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        return "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
    }

    @After
    public void stopFixed() {
        if (fixed != null)
            fixed.stop(0);
    }

    /**
     * Always checks the base server's /updater URL, passing the given stability level through.
     */
    private int check(int level) {
        return new EngineInterface().checkForUpdates(app, server.url("/updater"), level);
    }

    private List<String> savedFiles() {
        List<String> titles = new ArrayList<>();
        // Each saved file as title@installedApkVersion; the tests expect -1 for apps not
        // installed.
        for (local_file file : new EngineInterface().getActions(app).file_info)
            titles.add(file.title + "@" + file.installedApkVersion);
        return titles;
    }

    private JsonObject app(int index) {
        // Edits to the returned object take effect on the server only after saveCatalog.
        return catalog.getAsJsonArray("apps").get(index).getAsJsonObject();
    }

    @Test
    public void newerProtocolCheckSavesTheRomFilesAndNotifications() {
        install("com.example.notes", 4);

        // With Notes installed at version 4 it is still offered; the next test installs version 5
        // and it drops out.
        assertEquals(1 | 2 | 4, check(0));

        ActionsToDo actions = new EngineInterface().getActions(app);
        assertEquals("MLS-2.0", actions.rom_info.get(0).version);
        // The expected md5 is computed from the same stub file the server hands out.
        assertEquals(Utilities.fileToMD5("stubs/server/catalog/files/rom.zip"), actions.rom_info.get(0).md5);
        assertEquals(List.of("Notes@4", "Weather@-1", "User guide@-1"), savedFiles());
        assertEquals("Welcome", actions.notification_info.get(0).title);
    }

    @Test
    public void withoutStoragePermissionsNothingIsChecked() {
        // Denying only write storage is enough for the engine to refuse with -99.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(-99, check(0));
    }

    @Test
    public void stabilityLevelAndInstalledVersionDecideWhatIsOffered() throws Exception {
        // The second app becomes stability 1: level 0 leaves it out and level 1 includes it, as
        // the two checks below show.
        app(1).addProperty("stability", 1);
        // Dropping the rom takes the 1 bit out of the expected result.
        catalog.remove("rom");
        saveCatalog();
        install("com.example.notes", 5);

        // Notes is installed at the offered version, Weather is beta
        assertEquals(2 | 4, check(0));
        assertEquals(List.of("User guide@-1"), savedFiles());

        // A second check replaces the saved file list rather than adding to it.
        assertEquals(2 | 4, check(1));
        assertEquals(List.of("Weather@-1", "User guide@-1"), savedFiles());
    }

    @Test
    public void imeiOperatorAndApiLevelTargetTheDevice() throws Exception {
        // The sensitive-data consent plus READ_PHONE_STATE let the engine read the IMEI set below.
        app.getSharedPreferences("mls_updater", Context.MODE_PRIVATE).edit().putBoolean("sensitiveData", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setImei("351234567890123");
        // In the first round operator 202 matches the start of 20205 and keeps Notes, the
        // mismatched IMEI drops Weather, and maxSDK 28 drops the guide.
        Shadows.shadowOf(telephony).setNetworkOperator("20205");
        app(0).addProperty("operator", "202");
        app(1).addProperty("imei", "359999999999999");
        JsonObject guide = catalog.getAsJsonArray("files").get(0).getAsJsonObject();
        guide.addProperty("maxSDK", 28);
        saveCatalog();

        check(0);
        assertEquals(List.of("Notes@-1"), savedFiles());

        app(0).addProperty("operator", "22201");
        app(1).addProperty("imei", "351234567890123");
        // In the second round the roles flip; maxSDK -1 with minSDK 21 keeps the guide, so -1 acts
        // as no upper bound.
        guide.addProperty("maxSDK", -1);
        guide.addProperty("minSDK", 21);
        saveCatalog();
        check(0);
        assertEquals(List.of("Weather@-1", "User guide@-1"), savedFiles());
    }

    @Test
    public void silentFileDownloadsAtOnceAndADownloadedApkKeepsItsDownload() throws Exception {
        // With silent set to 1 the check starts the guide's download itself, giving status 1 and a
        // real downloadId.
        catalog.getAsJsonArray("files").get(0).getAsJsonObject().addProperty("silent", 1);
        saveCatalog();
        check(0);
        local_file guide = new EngineInterface().getActions(app).file_info.get(2);
        assertEquals(1, guide.status);
        assertNotEquals(-1, guide.downloadId);

        // Notes was downloaded (its file is in place) but is not installed yet
        ActionsToDo actions = new EngineInterface().getActions(app);
        // Fakes a finished Notes download: a file at the destination, a successful DownloadManager
        // request, and the record saved with that id and status 8.
        File apk = new File(app.getExternalFilesDir(null), "notes.apk");
        assertTrue(apk.createNewFile());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(actions.file_info.get(0).url)).setDestinationUri(Uri.fromFile(apk)));
        Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        actions.file_info.get(0).downloadId = id;
        actions.file_info.get(0).status = 8;
        Utilities.SaveResults(app, actions);

        // While the file exists, the check keeps the record's download id and status instead of
        // resetting them.
        check(0);
        local_file notes = new EngineInterface().getActions(app).file_info.get(0);
        assertEquals(id, notes.downloadId);
        assertEquals(8, notes.status);

        // its file gone, it is offered anew
        assertTrue(apk.delete());
        check(0);
        // Once the file is gone, the record's status returns to -1, as for an item not yet
        // downloaded.
        assertEquals(-1, new EngineInterface().getActions(app).file_info.get(0).status);
    }

    @Test
    public void aRedirectThatLeadsNowhereIsNoAnswer() throws Exception {
        // the retried request to the new address fails: no answer, as for a failed request
        assertEquals(-3, new EngineInterface().checkForUpdates(app, fixedAnswer(301, "ftp://127.0.0.1/updater", ""), 0));
    }

    @Test
    public void legacyActionsWithoutItemsOfferNothing() throws Exception {
        // A legacy notification entry, combined in turn with each kind of action that has no
        // items.
        String welcome = "\"notification_actions\": [{\"id\": 7, \"title\": \"Welcome\", \"subtitle\": \"Hello\"}]";
        for (String actions : new String[]{"\"download_actions\": [{\"title\": \"Guide\", \"subtitle\": \"\"}]",
                "\"rom_actions\": [{\"title\": \"System update\", \"subtitle\": \"\"}]"}) {
            // Points the legacy handshake at the fixed server, which answers with the combined
            // JSON.
            pointAt(server.url("/legacy/handshake"), fixedAnswer(200, null, "{" + actions + ", " + welcome + "}"));
            // The extra true argument selects the legacy path; only the notification counts, so
            // the result is 4.
            assertEquals(4, new EngineInterface().checkForUpdates(app, server.url("/updater"), 0, true));
            // Stopped each round because the next fixedAnswer call replaces the field.
            stopFixed();
        }
    }
}
