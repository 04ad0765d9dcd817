/*
 * Stands in for the update servers ModUpdater reads (settings mod.url.CATALOG_URL, MANIFEST_URL,
 * GITHUB_API_URL, DEFAULT_APK_URL): the app store and the release host, served from a folder.
 * PUT /APP/FILE.apk?version=V publishes an APK: the store keeps the file and writes
 * APP/version.json (id, version, apkUrl, its real sha256 and size) and APP/release.json (the
 * release host's latest-release shape: tag_name, assets with browser_download_url and size).
 * GET /catalog.json lists the version.json of every published app; GET of any other path serves
 * that file from the folder.
 * Run: java stubs/UpdateStore.java PORT FOLDER, then publish with
 * curl -T some.apk "http://127.0.0.1:PORT/APP/app.apk?version=9.9.9"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Locale;

public final class UpdateStore {
    private final Path dir;

    private UpdateStore(Path dir) { this.dir = dir.toAbsolutePath().normalize(); }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("update store on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the store on 127.0.0.1 (port 0: any free port) over a folder. */
    public static HttpServer start(int port, Path dir) throws IOException {
        UpdateStore store = new UpdateStore(Files.createDirectories(dir));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", store::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = dir.resolve(path.substring(1)).normalize();
        String[] parts = path.substring(1).split("/");
        if (!file.startsWith(dir)) {
            send(ex, 403, "forbidden".getBytes(StandardCharsets.UTF_8));
        } else if (ex.getRequestMethod().equals("PUT")) {
            String query = ex.getRequestURI().getRawQuery();
            String version = query != null && query.startsWith("version=")
                    ? URLDecoder.decode(query.substring("version=".length()), StandardCharsets.UTF_8) : "";
            if (parts.length != 2 || !parts[1].endsWith(".apk") || version.isEmpty()) {
                send(ex, 400, "PUT /APP/FILE.apk?version=V".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] apk = ex.getRequestBody().readAllBytes();
            Files.createDirectories(file.getParent());
            Files.write(file, apk);
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
            String now = Instant.now().toString();
            String manifest = "{\"id\":\"" + parts[0] + "\",\"version\":\"" + version + "\",\"apkUrl\":\"" + url
                    + "\",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length
                    + ",\"sizeMb\":\"" + String.format(Locale.US, "%.1f MB", apk.length / 1048576f)
                    + "\",\"publishedAt\":\"" + now + "\"}";
            Files.write(file.resolveSibling("version.json"), manifest.getBytes(StandardCharsets.UTF_8));
            String release = "{\"tag_name\":\"v" + version + "\",\"published_at\":\"" + now + "\",\"assets\":[{\"name\":\""
                    + parts[1] + "\",\"size\":" + apk.length + ",\"browser_download_url\":\"" + url + "\"}]}";
            Files.write(file.resolveSibling("release.json"), release.getBytes(StandardCharsets.UTF_8));
            send(ex, 201, manifest.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/catalog.json")) {
            StringBuilder apps = new StringBuilder();
            File[] folders = dir.toFile().listFiles();
            for (File app : folders == null ? new File[0] : folders) {
                File manifest = new File(app, "version.json");
                if (!manifest.isFile()) continue;
                apps.append(apps.length() == 0 ? "" : ",").append(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            }
            send(ex, 200, ("{\"apps\":[" + apps + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (Files.isRegularFile(file)) {
            send(ex, 200, Files.readAllBytes(file));
        } else {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }
}
