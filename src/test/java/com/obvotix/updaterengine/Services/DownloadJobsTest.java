/*
 * Walks engine records through a simulated download pipeline. save stores the records,
 * startDownload enqueues a download, Jobs.complete fakes DownloadManager finishing and
 * broadcasting, and Jobs.run executes the scheduled DownloadManagerService and
 * ActionManagerService jobs in that order. The assertions then inspect files on disk, statuses
 * read through getActions, package installer sessions and DownloadManager requests. The record
 * builders are public and static.
 */
package com.obvotix.updaterengine.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.obvotix.updaterengine.Engine;
import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;
import com.obvotix.updaterengine.Models.local_rom;
import com.obvotix.updaterengine.Receivers.PackageAddedReceiver;
import com.obvotix.updaterengine.Utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** DownloadReceiver → DownloadManagerService → ActionManagerService for files, APKs and ROMs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * A fresh folder per test for destinations that must be real paths.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final EngineInterface engine = new EngineInterface();
    private final DownloadManager dm = context.getSystemService(DownloadManager.class);

    /** A record as a check saves it: not downloaded yet. */
    public static local_file file(int type, String name, String dest) {
        local_file f = new local_file();
        f.type = type;
        f.url = "http://127.0.0.1/files/" + name;
        f.destination_path = dest;
        // For example, app.apk yields the package name com.example.appapk.
        f.package_name = "com.example." + name.replace(".", "");
        f.title = f.comment = name;
        f.status = -1;
        f.downloadId = -1;
        return f;
    }

    public static local_rom rom(String name, String md5) {
        local_rom r = new local_rom();
        r.url = "http://127.0.0.1/roms/" + name;
        r.md5 = md5;
        r.version = "2.0";
        r.release_date = "20240101";
        // Empty destination path; the rom test sets one when it needs the copy to fail.
        r.destination_path = "";
        r.title = r.comment = name;
        r.status = -1;
        r.downloadId = -1;
        return r;
    }

    /**
     * Replaces the whole saved state with these roms and files and an empty notification list.
     */
    public static void save(Context context, local_rom[] roms, local_file... files) {
        ActionsToDo atd = new ActionsToDo();
        atd.rom_info = new ArrayList<>(Arrays.asList(roms));
        atd.file_info = new ArrayList<>(Arrays.asList(files));
        atd.notification_info = new ArrayList<>();
        Utilities.SaveResults(context, atd);
    }

    @Test
    public void fileMovedAndZipUnpacked() throws Exception {
        // The target lies under a docs folder that does not exist yet, and it is read back after
        // the jobs run.
        File moved = new File(tmp.getRoot(), "docs/a.txt");
        File unpacked = tmp.newFolder("unz");
        save(context, new local_rom[0], file(1, "a.txt", moved.getPath()), file(2, "b.zip", unpacked.getPath()));
        // startDownload gets a fresh record equal to the saved one, and the id it returns is the
        // one complete finishes.
        File downloaded = Jobs.complete(engine.startDownload(context, file(1, "a.txt", moved.getPath())).downloadId, "hello".getBytes());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("x/y.txt"));
            out.write("zipped".getBytes());
        }
        Jobs.complete(engine.startDownload(context, file(2, "b.zip", unpacked.getPath())).downloadId, zip.toByteArray());

        // Each of the two completed downloads leads to one job per service, so both counts are 2.
        assertEquals(2, Jobs.run(DownloadManagerService.class));
        assertEquals(2, Jobs.run(ActionManagerService.class));
        assertEquals("hello", new String(Files.readAllBytes(moved.toPath())));
        // The downloaded file is gone after the move, so it was moved rather than copied.
        assertFalse(downloaded.exists());
        assertEquals("zipped", new String(Files.readAllBytes(new File(unpacked, "x/y.txt").toPath())));
        for (local_file f : engine.getActions(context).file_info)
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, f.status);
    }

    @Test
    public void apkInstalledOnlyWithInstallPackagesThenFinishedByPackageAdded() throws Exception {
        // Verify apps is switched on before the install so its saving and restoring can be
        // checked.
        Settings.Global.putInt(context.getContentResolver(), "package_verifier_enable", 1);
        local_file apk = file(0, "app.apk", "");
        save(context, new local_rom[0], apk);
        long id = engine.startDownload(context, apk).downloadId;
        File downloaded = Jobs.complete(id, "apk".getBytes());
        Jobs.run(DownloadManagerService.class);
        Jobs.run(ActionManagerService.class);
        // Without INSTALL_PACKAGES, no installer session is created.
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // applyUpdate with the download id schedules the action job again, which the next line
        // runs once.
        engine.applyUpdate(context, id);
        assertEquals(1, Jobs.run(ActionManagerService.class));
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        // committed: the session reported its result
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obvotix.updater.INSTALL_RESULT".equals(i.getAction())));
        // The record's destination now points at the downloaded file.
        assertEquals(downloaded.getPath(), engine.getActions(context).file_info.get(0).destination_path);
        // "verify apps" saved, and put back after the install
        assertEquals("CHECKED", context.getSharedPreferences("mls_updater_engine", 0).getString("appVerificationEnabled", null));
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(), "package_verifier_enable"));

        // explicit: Robolectric drops the <data> of manifest receivers' filters
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + apk.package_name))
                .setClass(context, PackageAddedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // After the package-added broadcast, the record is removed and its download request is
        // gone.
        assertTrue(engine.getActions(context).file_info.isEmpty());
        assertNull(shadowOf(dm).getRequest(id));
    }

    @Test
    public void romWithBadMd5OrFailedCopyMarkedFailed() throws Exception {
        // The content written below is "rom", whose md5 differs from this one, so verification
        // fails and the downloaded file is deleted.
        local_rom rom = rom("rom.zip", "0123456789abcdef0123456789abcdef");
        save(context, new local_rom[]{rom});
        File downloaded = Jobs.complete(engine.startDownload(context, rom).downloadId, "rom".getBytes());
        assertEquals(1, Jobs.run(DownloadManagerService.class));
        assertEquals(DownloadManager.STATUS_FAILED, engine.getActions(context).rom_info.get(0).status);
        assertFalse(downloaded.exists());

        // its destination cannot be written: the copy fails
        local_rom blocked = rom("blocked.zip", "");
        // A path beneath a regular file cannot be created, so copying the rom there fails.
        blocked.destination_path = new File(tmp.newFile("full"), "update.zip").getPath();
        save(context, new local_rom[]{blocked});
        Jobs.complete(engine.startDownload(context, blocked).downloadId, "rom".getBytes());
        assertEquals(1, Jobs.run(DownloadManagerService.class));
        assertEquals(DownloadManager.STATUS_FAILED, engine.getActions(context).rom_info.get(0).status);
    }

    @Test
    public void progressCountsDownloadsPast2GB() {
        local_rom rom = rom("rom.zip", "");
        save(context, new local_rom[]{rom});
        DownloadManager.Request request = shadowOf(dm).getRequest(engine.startDownload(context, rom).downloadId);
        // Both sizes exceed the int range; 2,400,000,000 of 3,000,000,000 is 80 percent, which
        // needs long arithmetic to come out right.
        shadowOf(request).setTotalSize(3_000_000_000L);
        shadowOf(request).setBytesSoFar(2_400_000_000L);
        assertEquals(80, Engine.getTotalProgress(context));
    }

    @Test
    public void redownloadFetchesItsOwnRecord() {
        local_rom rom = rom("second.zip", "");
        local_file file = file(1, "second.txt", "/tmp/second.txt");
        // Only the second rom and file share id 7, while the first ones keep -1, so applyUpdate(7)
        // has to find records by id rather than by position.
        rom.downloadId = file.downloadId = 7;
        save(context, new local_rom[]{rom("first.zip", ""), rom}, file(1, "first.txt", "/tmp/first.txt"), file);
        engine.applyUpdate(context, 7);
        assertEquals(1, Jobs.run(ActionManagerService.class));
        ActionsToDo atd = engine.getActions(context);
        // The new requests at index 1 carry the second records' URLs, not the first records'.
        assertEquals(rom.url, shadowOf(shadowOf(dm).getRequest(atd.rom_info.get(1).downloadId)).getUri().toString());
        assertEquals(file.url, shadowOf(shadowOf(dm).getRequest(atd.file_info.get(1).downloadId)).getUri().toString());
    }
}
