/*
 * Stands in for the badge-code redeem API that HerBadgesV3 calls (setting mod.url.REDEEM_API_URL).
 * Codes grant badges, so it stands for a licence server and refuses every code: a redeem
 * (POST {code, peerId, kind}) and a lookup (GET ?code=) are read and answered with the error shape
 * the mod reads, {"ok":false,"error":...}: INVALID_CODE without a code, INVALID_PEER for a redeem
 * without a peer id or with an unknown kind, CODE_NOT_FOUND otherwise.
 * Run: java stubs/RedeemServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RedeemServer {
    public static void main(String[] args) throws IOException {
        System.out.println("redeem API on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    /** Starts the API on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", RedeemServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String error;
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String code = field(body, "\"code\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
            String peer = field(body, "\"peerId\"\\s*:\\s*(-?\\d+)");
            String kind = field(body, "\"kind\"\\s*:\\s*\"(\\w*)\"");
            if (code.trim().isEmpty()) error = "INVALID_CODE";
            else if (peer.isEmpty() || Long.parseLong(peer) == 0L || !(kind.equals("user") || kind.equals("chat"))) error = "INVALID_PEER";
            else error = "CODE_NOT_FOUND";
        } else if (ex.getRequestMethod().equals("GET")) {
            String query = ex.getRequestURI().getRawQuery();
            String code = field(query == null ? "" : query, "(?:^|&)code=([^&]*)");
            error = URLDecoder.decode(code, StandardCharsets.UTF_8).trim().isEmpty() ? "INVALID_CODE" : "CODE_NOT_FOUND";
        } else {
            error = "METHOD_NOT_ALLOWED";
        }
        byte[] data = ("{\"ok\":false,\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(error.equals("CODE_NOT_FOUND") ? 404 : error.equals("METHOD_NOT_ALLOWED") ? 405 : 400, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    private static String field(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }
}
