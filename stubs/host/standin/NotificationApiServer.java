// Stand-in for the app's notifications API server (api.service.example): an HTTPS server on 127.0.0.1:443
// that keeps preferences and notifications in memory and answers each route of NotificationApi in the
// JSON shapes the app's data classes read. start() makes the server's key and certificate with keytool and
// a trust store for the run holding that certificate (javax.net.ssl.trustStore); the run's hosts file
// (jdk.net.hosts.file, see pom.xml) points the API host at this machine.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NotificationApiServer {
    public static final String HOST = "api.service.example";

    public static JsonElement preferences;
    public static JsonElement defaultPreferences;
    public static String fcmToken;
    public static final List<JsonObject> notifications = new ArrayList<>();

    private static File keys;
    private static HttpsServer server;
    private static int nextId = 1;

    /** Starts the server (if not running) with no preferences and no notifications. */
    public static synchronized void start() throws Exception {
        preferences = null;
        defaultPreferences = null;
        fcmToken = null;
        notifications.clear();
        if (server != null) return;
        if (keys == null) {
            File dir = Files.createTempDirectory("api-standin").toFile();
            keys = new File(dir, "server.p12");
            Keytool.genkeypair(keys, "server", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("server", Keytool.load(keys).getCertificate("server"));
            File trustFile = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, Keytool.PASS.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", Keytool.PASS);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(Keytool.load(keys), Keytool.PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", NotificationApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Adds an unread notification; returns its id. */
    public static synchronized int add(String title, String category, String actionUrl) {
        JsonObject n = new JsonObject();
        int id = nextId++;
        n.addProperty("id", id);
        n.addProperty("notification_id", id);
        n.addProperty("title", title);
        n.addProperty("message", title);
        n.addProperty("notification_type", category);
        n.addProperty("category", category);
        n.addProperty("action_url", actionUrl);
        n.addProperty("status", "sent");
        n.addProperty("is_read", false);
        n.addProperty("created_at", Instant.now().toString());
        notifications.add(n);
        return id;
    }

    public static synchronized int unreadCount() {
        int count = 0;
        for (JsonObject n : notifications) {
            if (!n.get("is_read").getAsBoolean()) count++;
        }
        return count;
    }

    private static JsonObject find(String id) {
        for (JsonObject n : notifications) {
            if (n.get("id").getAsString().equals(id)) return n;
        }
        return null;
    }

    private static void markRead(JsonObject n) {
        n.addProperty("is_read", true);
        n.addProperty("status", "read");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.replaceAll("\\D", "");
        String route = ex.getRequestMethod() + " " + path.replaceAll("/\\d+", "/{id}");
        JsonObject out = new JsonObject();
        boolean ok = true;
        synchronized (NotificationApiServer.class) {
            switch (route) {
                case "GET /user/notifications/default-preferences":
                    out.add("data", defaultPreferences);
                    break;
                case "GET /user/notifications/preferences":
                    out.add("data", preferences);
                    break;
                case "PUT /user/notifications/preferences":
                    preferences = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
                    out.add("data", preferences);
                    break;
                case "POST /user/notifications/preferences/fcm-token":
                    fcmToken = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("fcm_token").getAsString();
                    break;
                case "GET /user/notifications": {
                    int perPage = 20, page = 1;
                    String query = ex.getRequestURI().getQuery();
                    for (String kv : query == null ? new String[0] : query.split("&")) {
                        String[] p = kv.split("=");
                        if (p[0].equals("per_page")) perPage = Integer.parseInt(p[1]);
                        if (p[0].equals("page")) page = Integer.parseInt(p[1]);
                    }
                    JsonArray data = new JsonArray();
                    for (int i = (page - 1) * perPage; i < Math.min(page * perPage, notifications.size()); i++) {
                        data.add(notifications.get(i));
                    }
                    out.add("data", data);
                    out.addProperty("unread_count", unreadCount());
                    break;
                }
                case "POST /user/notifications/{id}/read": {
                    JsonObject n = find(id);
                    if (n != null) markRead(n);
                    ok = n != null;
                    break;
                }
                case "POST /user/notifications/mark-all-read":
                    for (JsonObject n : notifications) markRead(n);
                    break;
                case "DELETE /user/notifications/{id}":
                    ok = notifications.remove(find(id));
                    break;
                case "GET /user/notifications/unread-count": {
                    JsonObject data = new JsonObject();
                    data.addProperty("unread_count", unreadCount());
                    out.add("data", data);
                    break;
                }
                default:
                    ok = false;
            }
        }
        out.addProperty("success", ok);
        if (!ok) out.addProperty("message", "not found");
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(ok ? 200 : 404, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
