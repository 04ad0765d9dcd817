/*
 * Stands in for the mod's cloud store, a realtime-database-style REST host: ModCloud's profiles and
 * grants (setting mod.url.RTDB_BASE) and HerBadgesV3's cloud badges (mod.url.RTDB_CLOUD_BADGES).
 * It keeps one JSON tree in memory: GET {path}.json answers the value at that path, or the literal
 * null when there is none; PUT {path}.json replaces it with the request's JSON and answers it back.
 * Run: java stubs/JsonStore.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonStore {
    private final Map<String, Object> root = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("cloud store on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    /** Starts an empty store on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port) throws IOException {
        JsonStore store = new JsonStore();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", store::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        int status = 200;
        String out;
        if (!path.endsWith(".json")) {
            status = 404;
            out = "{\"error\":\"path must end in .json\"}";
        } else if (method.equals("GET")) {
            out = write(get(keys(path)));
        } else if (method.equals("PUT")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                Object value = new Parser(body).parse();
                put(keys(path), value);
                out = write(value);
            } catch (RuntimeException e) {
                status = 400;
                out = "{\"error\":\"invalid JSON\"}";
            }
        } else {
            status = 405;
            out = "{\"error\":\"method not allowed\"}";
        }
        byte[] data = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String k : path.substring(0, path.length() - ".json".length()).split("/")) if (!k.isEmpty()) keys.add(k);
        return keys;
    }

    private Object get(List<String> keys) {
        Object node = root;
        for (String k : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    /** A null value deletes the key; the root itself is replaced by an object's keys. */
    @SuppressWarnings("unchecked")
    private void put(List<String> keys, Object value) {
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        Map<String, Object> node = root;
        for (String k : keys.subList(0, keys.size() - 1)) {
            Object next = node.get(k);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(k, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) node.remove(last); else node.put(last, value);
    }

    private static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                quote(sb, (String) e.getKey());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) { sb.append(sep); write(sb, o); sep = ","; }
            sb.append(']');
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else {
            sb.append(v); // numbers, booleans and null
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** Reads JSON text into maps, lists, strings, BigDecimals, booleans and null. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip('}')) return m;
                do {
                    ws();
                    String k = string();
                    if (!skip(':')) throw new IllegalArgumentException("':' expected");
                    m.put(k, value());
                } while (skip(','));
                if (!skip('}')) throw new IllegalArgumentException("'}' expected");
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (skip(']')) return l;
                do l.add(value()); while (skip(','));
                if (!skip(']')) throw new IllegalArgumentException("']' expected");
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("string expected");
            i++;
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        private boolean skip(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
