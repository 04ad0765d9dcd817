/*
 * Stands in for the third-party music search endpoint that HerDialogs and ModMusicV2 call
 * (setting mod.url.SEARCH_URL). GET ?term=&limit= searches its own catalogue file (lines of
 * "title<TAB>artist", stubs/music.tsv) for tracks whose title and artist hold every word of the
 * term and answers {"resultCount":n,"results":[{trackName, artistName, previewUrl}]}; each preview,
 * GET /preview/N.wav, is a short generated tone (one pitch per track).
 * Run: java stubs/MusicSearch.java PORT [CATALOGUE]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public final class MusicSearch {
    private static final int RATE = 8000;
    private final List<String> catalogue;

    private MusicSearch(List<String> catalogue) { this.catalogue = catalogue; }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/music.tsv"));
        System.out.println("music search on http://127.0.0.1:" + s.getAddress().getPort() + "/search");
    }

    /** Starts the search on 127.0.0.1 (port 0: any free port) over a catalogue file. */
    public static HttpServer start(int port, Path catalogue) throws IOException {
        MusicSearch search = new MusicSearch(Files.readAllLines(catalogue, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", search::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/preview/") && path.endsWith(".wav")) {
            int n;
            try {
                n = Integer.parseInt(path.substring("/preview/".length(), path.length() - ".wav".length()));
            } catch (NumberFormatException e) {
                n = -1;
            }
            if (n < 0 || n >= catalogue.size()) send(ex, 404, "text/plain", "no such preview".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "audio/wav", tone(220 + 55 * n));
            return;
        }
        String term = "";
        int limit = 50;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("term")) term = value.toLowerCase(Locale.ROOT).trim();
            if (key.equals("limit")) limit = Integer.parseInt(value);
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (int n = 0; n < catalogue.size() && count < limit && !term.isEmpty(); n++) {
            String[] track = catalogue.get(n).split("\t");
            if (track.length < 2 || !matches((track[0] + " " + track[1]).toLowerCase(Locale.ROOT), term)) continue;
            results.append(count++ == 0 ? "" : ",")
                    .append("{\"trackName\":\"").append(escape(track[0]))
                    .append("\",\"artistName\":\"").append(escape(track[1]))
                    .append("\",\"previewUrl\":\"").append(base).append("/preview/").append(n).append(".wav\"}");
        }
        String body = "{\"resultCount\":" + count + ",\"results\":[" + results + "]}";
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String text, String term) {
        for (String word : term.split("\\s+")) if (!text.contains(word)) return false;
        return true;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** One second of a sine tone as an 8-bit mono WAV file. */
    private static byte[] tone(int hz) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int samples = RATE;
        writeAscii(out, "RIFF");
        writeLe(out, 36 + samples, 4);
        writeAscii(out, "WAVEfmt ");
        writeLe(out, 16, 4);
        writeLe(out, 1, 2); // PCM
        writeLe(out, 1, 2); // mono
        writeLe(out, RATE, 4);
        writeLe(out, RATE, 4); // bytes per second
        writeLe(out, 1, 2); // block align
        writeLe(out, 8, 2); // bits per sample
        writeAscii(out, "data");
        writeLe(out, samples, 4);
        for (int i = 0; i < samples; i++) out.write(128 + (int) Math.round(90 * Math.sin(2 * Math.PI * hz * i / RATE)));
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }
}
