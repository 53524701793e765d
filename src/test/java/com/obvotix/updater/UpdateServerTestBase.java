/*
 * Base class for tests that need the update server. Before each test it copies the sample catalog
 * into a temporary folder, starts UpdateServer on that copy and writes a settings file that sets
 * the app's handshake and fetch URLs. After each test it stops the server. Subclasses may edit
 * catalog and call saveCatalog, call pointAt with other URLs, or install packages for the exchange
 * to report.
 */
package com.obvotix.updater;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import updateserver.UpdateServer;

/**
 * Runs the update-server stand-in on the sample catalog (stubs/server/catalog), points the app at
 * it through <app files>/com.obvotix.updater.debug.json and grants the storage permissions.
 */
public abstract class UpdateServerTestBase {
    protected Application app;
    protected UpdateServer server;
    /**
     * The parsed copy that tests edit; the server reads catalogFile instead, so an edit takes
     * effect only after saveCatalog.
     */
    protected JsonObject catalog;
    private File catalogFile;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so storage access is not refused.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Path dir = Files.createTempDirectory("catalog");
        // A relative path, so the tests must run from the folder that holds stubs.
        File sample = new File("stubs/server/catalog");
        // The files folder must exist before the copy. If the sample's files folder is missing,
        // listFiles returns null and the loop throws a NullPointerException.
        Files.createDirectory(dir.resolve("files"));
        for (File f : new File(sample, "files").listFiles())
            Files.copy(f.toPath(), dir.resolve("files").resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        catalogFile = dir.resolve("catalog.json").toFile();
        catalog = JsonParser.parseString(new String(Files.readAllBytes(new File(sample, "catalog.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Written before the server is created, so the catalog file exists when the server reads
        // it.
        saveCatalog();
        server = new UpdateServer(0, catalogFile);
        pointAt(server.url("/legacy/handshake"), server.url("/legacy/fetch"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Writes the catalog the stand-in serves (after a test changed it). */
    protected void saveCatalog() throws Exception {
        Files.write(catalogFile.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes {"update_manager":{"handshake_server":...,"fetch_server":...}} into the app's files
     * folder, replacing any earlier settings.
     */
    protected void pointAt(String handshake, String fetch) throws Exception {
        JsonObject settings = new JsonObject(), updateManager = new JsonObject();
        updateManager.addProperty("handshake_server", handshake);
        updateManager.addProperty("fetch_server", fetch);
        settings.add("update_manager", updateManager);
        Files.write(new File(app.getFilesDir(), "com.obvotix.updater.debug.json").toPath(),
                settings.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Installs a package at a version, as the legacy exchange reports it (with a signature). */
    protected void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // The version name follows the code, so 4 becomes "4.0".
        info.versionName = versionCode + ".0";
        // Every installed package gets the same signature bytes.
        info.signatures = new Signature[]{new Signature("0102")};
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }
}
