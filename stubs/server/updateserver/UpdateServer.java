package updateserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the update server (a server that commands devices is not rebuilt here): serves
 * the updates of a catalog JSON file (see catalog/catalog.json) on 127.0.0.1, through the legacy
 * protocol (POST /legacy/handshake and /legacy/fetch, GET /files/rom_info.xml and
 * /files/NAME) and the newer one (POST /updater). The files the catalog names lie in files/
 * beside it. A catalog with an "error" text makes every POST answer that error.
 *
 * Run: UpdateServer PORT CATALOG
 */
public class UpdateServer {
    private final HttpServer server;
    private final File catalogFile;

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server stand-in on " + server.url(""));
    }

    public UpdateServer(int port, File catalog) throws IOException {
        catalogFile = catalog;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/legacy/handshake", exchange -> post(exchange, this::handshake));
        server.createContext("/legacy/fetch", exchange -> post(exchange, this::fetch));
        server.createContext("/updater", exchange -> post(exchange, request -> updates()));
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        JsonObject answer(JsonObject request) throws IOException;
    }

    private JsonObject catalog() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private File payload(String name) {
        return new File(new File(catalogFile.getParentFile(), "files"), name);
    }

    private void post(HttpExchange exchange, Handler handler) throws IOException {
        try {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject catalog = catalog();
            JsonObject answer = catalog.has("error") ? new JsonObject() : handler.answer(request);
            if (catalog.has("error"))
                answer.addProperty("error", catalog.get("error").getAsString());
            send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Legacy handshake: names what the device must report: the catalog's packages and files. */
    private JsonObject handshake(JsonObject request) throws IOException {
        JsonObject catalog = catalog(), answer = new JsonObject();
        JsonArray apps = new JsonArray(), files = new JsonArray();
        for (JsonElement app : array(catalog, "apps"))
            apps.add(app.getAsJsonObject().get("package_name"));
        for (JsonElement file : array(catalog, "files"))
            files.add(file.getAsJsonObject().get("destination_path"));
        answer.add("app_info", apps);
        answer.add("file_info", files);
        answer.add("notification_info", new JsonArray());
        if (catalog.has("rom"))
            answer.add("rom_info", new JsonArray());
        return answer;
    }

    /** Legacy fetch: offers what the device reported as missing or different from the catalog. */
    private JsonObject fetch(JsonObject request) throws IOException {
        JsonObject catalog = catalog(), answer = new JsonObject(), malicious = new JsonObject();
        malicious.add("packages", new JsonArray());
        malicious.add("folders", new JsonArray());
        answer.add("malicious", malicious);

        JsonArray installs = new JsonArray();
        JsonObject reportedApps = request.has("app_info") ? request.getAsJsonObject("app_info") : new JsonObject();
        for (JsonElement element : array(catalog, "apps")) {
            JsonObject app = element.getAsJsonObject();
            String reported = reportedApps.has(text(app, "package_name")) ? reportedApps.get(text(app, "package_name")).getAsString() : "-1";
            if (reported.split("@")[0].equals(text(app, "version_name")))
                continue;
            JsonObject install = action(app);
            install.addProperty("package_name", text(app, "package_name"));
            install.addProperty("size", payload(text(app, "file")).length());
            install.addProperty("url", url("/files/" + text(app, "file")));
            install.addProperty("autorun", app.has("autorun") ? app.get("autorun").getAsInt() : 0);
            install.addProperty("stability", new String[]{"stable", "beta", "internal"}[number(app, "stability")]);
            installs.add(install);
        }
        answer.add("install_actions", installs);

        JsonArray downloads = new JsonArray();
        JsonObject reportedFiles = request.has("file_info") ? request.getAsJsonObject("file_info") : new JsonObject();
        for (JsonElement element : array(catalog, "files")) {
            JsonObject file = element.getAsJsonObject();
            long size = payload(text(file, "file")).length();
            String path = text(file, "destination_path");
            if (reportedFiles.has(path) && reportedFiles.get(path).getAsString().equals(String.valueOf(size)))
                continue;
            JsonObject download = action(file);
            download.add("download_action_items", items(item(path, text(file, "file"), size)));
            downloads.add(download);
        }
        answer.add("download_actions", downloads);

        JsonArray notifications = new JsonArray();
        for (JsonElement element : array(catalog, "notifications")) {
            JsonObject notification = element.getAsJsonObject(), action = new JsonObject();
            action.add("id", notification.get("id"));
            action.add("title", notification.get("title"));
            action.add("subtitle", notification.get("text"));
            action.addProperty("url", notification.has("url") ? text(notification, "url") : "");
            notifications.add(action);
        }
        answer.add("notification_actions", notifications);

        JsonArray roms = new JsonArray();
        if (catalog.has("rom") && !text(catalog.getAsJsonObject("rom"), "version").equals(text(request, "rom_info"))) {
            JsonObject rom = catalog.getAsJsonObject("rom"), action = action(rom);
            action.add("rom_action_items", items(item("{sdcard}/rom_info.xml", "rom_info.xml", romInfo(rom).length),
                    item(text(rom, "recovery_path"), text(rom, "file"), payload(text(rom, "file")).length())));
            roms.add(action);
        }
        answer.add("rom_actions", roms);
        return answer;
    }

    /** Newer protocol: the whole catalog in the engine's ServerResponse shape; the engine filters. */
    private JsonObject updates() throws IOException {
        JsonObject catalog = catalog(), answer = new JsonObject();
        JsonArray roms = new JsonArray(), files = new JsonArray(), notifications = new JsonArray();
        if (catalog.has("rom")) {
            JsonObject rom = catalog.getAsJsonObject("rom"), item = entry(rom);
            item.addProperty("version", text(rom, "version"));
            item.addProperty("md5", md5(payload(text(rom, "file"))));
            item.addProperty("destination_path", text(rom, "recovery_path"));
            item.addProperty("date", text(rom, "date"));
            item.addProperty("required_version", "");
            roms.add(item);
        }
        for (JsonElement element : array(catalog, "apps")) {
            JsonObject app = element.getAsJsonObject(), item = entry(app);
            item.addProperty("type", 0);
            item.addProperty("version", number(app, "version"));
            item.addProperty("package_name", text(app, "package_name"));
            item.addProperty("destination_path", "");
            files.add(item);
        }
        for (JsonElement element : array(catalog, "files")) {
            JsonObject file = element.getAsJsonObject(), item = entry(file);
            item.addProperty("type", file.has("type") ? number(file, "type") : 1);
            item.addProperty("version", 1);
            item.addProperty("package_name", "");
            item.addProperty("destination_path", text(file, "destination_path"));
            files.add(item);
        }
        for (JsonElement element : array(catalog, "notifications")) {
            JsonObject notification = element.getAsJsonObject(), item = new JsonObject();
            boolean link = notification.has("url") && !text(notification, "url").isEmpty();
            item.add("id", notification.get("id"));
            item.addProperty("type", link ? 2 : 0);
            item.add("title", notification.get("title"));
            item.addProperty("text", link ? text(notification, "url") : text(notification, "text"));
            for (String key : new String[]{"operator", "imei", "start_date", "end_date"})
                item.addProperty(key, "");
            notifications.add(item);
        }
        answer.add("rom_info", roms);
        answer.add("file_info", files);
        answer.add("notification_info", notifications);
        return answer;
    }

    /** GET of a catalog file, or of the ROM's rom_info.xml, with its Content-Length. */
    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = payload(name);
        JsonObject catalog = catalog();
        if (name.equals("rom_info.xml") && catalog.has("rom")) {
            send(exchange, romInfo(catalog.getAsJsonObject("rom")));
        } else if (!name.contains("/") && file.isFile()) {
            send(exchange, Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private byte[] romInfo(JsonObject rom) throws IOException {
        return ("<rom_info><version>" + text(rom, "version") + "</version><md5>" + md5(payload(text(rom, "file"))) + "</md5><rom_recovery_path>"
                + text(rom, "recovery_path") + "</rom_recovery_path></rom_info>").getBytes(StandardCharsets.UTF_8);
    }

    /** The title, subtitle and flags of a legacy action. */
    private static JsonObject action(JsonObject entry) {
        JsonObject action = new JsonObject();
        action.addProperty("title", text(entry, "title"));
        action.addProperty("subtitle", text(entry, "comment"));
        action.addProperty("silent", entry.has("silent") ? number(entry, "silent") : 0);
        action.addProperty("use_mobile_networks", entry.has("mobile") ? number(entry, "mobile") : 0);
        return action;
    }

    /** The fields that the newer protocol's ROMs and files share. */
    private JsonObject entry(JsonObject entry) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"title", "comment", "operator", "imei"})
            item.addProperty(key, entry.has(key) ? text(entry, key) : "");
        for (String key : new String[]{"stability", "silent", "mobile", "autorun", "minSDK", "maxSDK"})
            item.addProperty(key, entry.has(key) ? number(entry, key) : (key.endsWith("SDK") ? -1 : 0));
        item.addProperty("url", url("/files/" + text(entry, "file")));
        item.addProperty("size", payload(text(entry, "file")).length());
        return item;
    }

    private JsonObject item(String path, String file, long size) {
        JsonObject item = new JsonObject();
        item.addProperty("path", path);
        item.addProperty("url", url("/files/" + file));
        item.addProperty("size", size);
        return item;
    }

    private static JsonArray items(JsonObject... items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items)
            array.add(item);
        return array;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static int number(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
