/*
 * Stand-ins for the app's four servers, for this machine only (the real ones can't be had here).
 * One HTTPS server on 127.0.0.1:443 answers for activate.collectorpro.example, server.example,
 * portal.example and app-services.example; stubs/hosts points those names at this machine, and
 * every host answers every path:
 *   POST /api.php              licence server stand-in: always refuses (ok false, a message,
 *                              trial_used false, never a token)
 *   GET  /app-control-api.php  App Control: the operator's settings in <data>/app-control.json
 *   GET  /app-release.php      the published release in <data>/app-release.json
 *   GET  /app-announcement.php the announcements in <data>/app-announcement.json
 *   POST /car-recognize.php    car recognition stand-in: recognition itself is not rebuilt; it
 *                              answers the uploaded image's size and SHA-256
 * The files are read at each request, so an edit shows at once; a missing file answers 404.
 * Each request is printed on standard output, POST bodies too (uploads only by size).
 * Run: java stubs/Servers.java [data folder, default stubs] [key store, default target/stubs/server.p12]
 * The key store (password changeit) is made by keytool when Maven builds (pom.xml).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    static final Map<String, String> REFUSALS = Map.of(
            "status", "No active trial or subscription for this device.",
            "start_trial", "Free trials cannot be started from this licence server.",
            "activate", "This license key could not be activated on this device.",
            "verify", "This license key is not valid for this device.",
            "deactivate", "No license is active on this device.",
            "portal_session", "The customer portal is not available for this device.",
            "collection_count", "Collection count received; no license is active.");

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args.length > 1 ? args[1] : "target/stubs/server.p12"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", x -> {
            try { handle(x, data); }
            catch (Exception e) { reply(x, 500, "{\"ok\":false,\"error\":" + quote(String.valueOf(e.getMessage())) + "}"); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub servers on https://127.0.0.1:443, data from " + data.toAbsolutePath());
    }

    static void handle(HttpExchange x, Path data) throws Exception {
        String path = x.getRequestURI().getPath(), type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = x.getRequestBody().readAllBytes();
        boolean upload = type.startsWith("multipart/");
        System.out.println(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + path
                + (body.length == 0 ? "" : upload ? " (" + body.length + " bytes)" : " " + new String(body, StandardCharsets.UTF_8)));
        switch (path) {
            case "/api.php" -> {
                String action = field(new String(body, StandardCharsets.UTF_8), "action");
                reply(x, 200, "{\"ok\":false,\"trial_used\":false,\"message\":"
                        + quote(REFUSALS.getOrDefault(action, "Unknown action.")) + "}");
            }
            case "/app-control-api.php" -> file(x, data.resolve("app-control.json"));
            case "/app-release.php" -> file(x, data.resolve("app-release.json"));
            case "/app-announcement.php" -> file(x, data.resolve("app-announcement.json"));
            case "/car-recognize.php" -> recognize(x, type, body);
            default -> reply(x, 404, "{\"ok\":false,\"error\":\"Not found\"}");
        }
    }

    static void file(HttpExchange x, Path file) throws Exception {
        if (Files.isRegularFile(file)) reply(x, 200, Files.readString(file));
        else reply(x, 404, "{\"ok\":false,\"error\":" + quote(file.getFileName() + " is missing") + "}");
    }

    /** Finds the multipart part named image and answers its size and SHA-256. */
    static void recognize(HttpExchange x, String type, byte[] body) throws Exception {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        byte[] image = null;
        if (b.find()) {
            String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + b.group(1);
            for (String part : text.split(Pattern.quote(delimiter))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0 || !part.substring(0, head).contains("name=\"image\"")) continue;
                String content = part.substring(head + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (image == null || image.length == 0) { reply(x, 400, "{\"ok\":false,\"error\":\"No image was uploaded.\"}"); return; }
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(image));
        reply(x, 200, "{\"ok\":true,\"size\":" + image.length + ",\"sha256\":\"" + sha + "\"}");
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static void reply(HttpExchange x, int code, String json) throws java.io.IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }
}
