/*
 * Stand-in for the app's backend (an ad and sign-in service that can't be had here), written for
 * this project. JDK only: run as `java stubs/backend/Backend.java [pid to exit with]`.
 * It answers every call the app makes, from a small in-memory data set, on 127.0.0.1 port 80 (http)
 * and 443 (https, with stubs/backend/backend.p12, which keytool makes when missing). The app reaches
 * it through the host names in stubs/backend/hosts.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String HOSTS = "api.service.example,api.adservice.example,api.beacon-ads.example,api.geo-ads.example";
    static final String PASSWORD = "changeit";

    record User(int id, String name, String email, String password, String virtualBeacon) {}
    record Beacon(String uuid, String major, String minor, String name) {}
    /** An ad placed at a beacon (beacon set) or at a latitude and longitude. */
    record Ad(int id, String name, String description, String imageUrl, int priority, Beacon beacon, double lat, double lng) {}
    record Feedback(int adId, int score, String deviceId, String userId) {}

    static final List<User> users = new ArrayList<>();
    static final List<Beacon> beacons = List.of(
            new Beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "1", "Entrance"),
            new Beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2", "Bakery"),
            new Beacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "2", "1", "Checkout"));
    static final List<Ad> ads = List.of(
            new Ad(1, "Fresh bread", "Baked this morning", "http://api.adservice.example/images/1.png", 2, beacons.get(0), 0, 0),
            new Ad(2, "Coffee 2x1", "Two coffees for the price of one", null, 5, beacons.get(0), 0, 0),
            new Ad(3, "Cheese cake", "Slice at half price", null, 3, beacons.get(1), 0, 0),
            new Ad(4, "Gift card", "Ask at the checkout", null, 1, beacons.get(2), 0, 0),
            new Ad(5, "Sneakers sale", "Up to 40% off", null, 4, null, -23.5505, -46.6333),
            new Ad(6, "Book fair", "All week long", null, 2, null, -23.5530, -46.6350),
            new Ad(7, "Beach hats", "Summer collection", null, 9, null, -22.9068, -43.1729));
    static final List<Feedback> feedbacks = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            ProcessHandle.of(Long.parseLong(args[0])).ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        }
        users.add(new User(1, "Ana Souza", "ana@example.com", "secret1", beacons.get(0).uuid()));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", Backend::handle);
            server.start();
        }
        System.out.println("Backend stand-in listening on 127.0.0.1:80 and :443");
    }

    static SSLContext sslContext() throws Exception {
        File store = new File("stubs/backend/backend.p12");
        if (!store.exists()) {
            StringJoiner san = new StringJoiner(",dns:", "SAN=dns:", "");
            for (String host : HOSTS.split(",")) san.add(host);
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", PASSWORD, "-alias", "backend", "-validity", "3650",
                    "-dname", "CN=api.service.example", "-ext", san.toString()).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
        try {
            switch (path[0]) {
                case "app-config" -> send(exchange, 200, "{\"BACKGROUND_BETWEEN_SCAN_PERIOD\":25000,\"BACKGROUND_SCAN_PERIOD\":2000,"
                        + "\"FOREGROUND_BETWEEN_SCAN_PERIOD\":1000,\"FOREGROUND_SCAN_PERIOD\":1100,\"NOTIFICATION_TIMEOUT_MIN\":10}");
                case "user" -> send(exchange, 200, "{\"user\":" + userJson(Integer.parseInt(path[1])) + "}");
                case "signup" -> send(exchange, 200, signup(form));
                case "login" -> send(exchange, 200, login(form));
                case "beacon" -> send(exchange, 200, beaconsJson());
                case "advertisements-per-beacon2" -> send(exchange, 200, beaconAds(path));
                case "adversiment" -> send(exchange, 200, geoAds(Double.parseDouble(path[3]), Double.parseDouble(path[4])));
                case "advertisement" -> send(exchange, 200, feedback(form));
                case "images" -> sendImage(exchange);
                default -> send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":" + quote(String.valueOf(e)) + "}");
        }
    }

    static String userJson(int id) {
        for (User u : users) {
            if (u.id() == id) {
                String beacon = u.virtualBeacon() == null ? "" : "{\"uuid\":" + quote(u.virtualBeacon()) + "}";
                return "{\"id\":" + u.id() + ",\"name\":" + quote(u.name()) + ",\"isMBZoneActive\":" + (u.virtualBeacon() != null)
                        + ",\"virtualBeacons\":[" + beacon + "]}";
            }
        }
        return "{}";
    }

    static String signup(Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", "");
        StringJoiner errors = new StringJoiner(",");
        for (User u : users) {
            if (u.email().equalsIgnoreCase(email)) errors.add("\"email\":[\"This e-mail is already registered.\"]");
        }
        if (password.length() < 6) errors.add("\"password\":[\"The password needs at least 6 characters.\"]");
        if (errors.length() > 0) return "{\"success\":false,\"errors\":{" + errors + "}}";
        User user = new User(users.size() + 1, form.getOrDefault("name", ""), email, password, null);
        users.add(user);
        return "{\"success\":true,\"user\":{\"id\":" + user.id() + "}}";
    }

    static String login(Map<String, String> form) {
        for (User u : users) {
            if (u.email().equalsIgnoreCase(form.getOrDefault("email", "")) && u.password().equals(form.get("password"))) {
                return "{\"success\":true,\"user\":{\"id\":" + u.id() + "}}";
            }
        }
        return "{\"success\":false,\"errors\":{\"password\":[\"Wrong e-mail or password.\"]}}";
    }

    static String beaconsJson() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (Beacon b : beacons) {
            out.add("{\"uuid\":" + quote(b.uuid()) + ",\"major\":" + quote(b.major()) + ",\"minor\":" + quote(b.minor())
                    + ",\"name\":" + quote(b.name()) + "}");
        }
        return out.toString();
    }

    /** Path: advertisements-per-beacon2/uuid/distance/os/androidId[/wifi mac][/major[/minor/userId]]. */
    static String beaconAds(String[] path) {
        List<String> rest = new ArrayList<>(List.of(path).subList(Math.min(5, path.length), path.length));
        if (!rest.isEmpty() && rest.get(0).contains(":")) rest.remove(0);
        String major = rest.size() > 0 ? rest.get(0) : null;
        String minor = rest.size() > 1 ? rest.get(1) : null;
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (Ad ad : ads) {
            Beacon b = ad.beacon();
            if (b != null && b.uuid().equalsIgnoreCase(path[1]) && (major == null || major.equals(b.major()))
                    && (minor == null || minor.equals(b.minor()))) {
                out.add(adJson(ad, ""));
            }
        }
        return out.toString();
    }

    /** The ads placed within a kilometre of the point, with their distance in metres. */
    static String geoAds(double lat, double lng) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (Ad ad : ads) {
            if (ad.beacon() != null) continue;
            double distance = metres(lat, lng, ad.lat(), ad.lng());
            if (distance <= 1000) out.add(adJson(ad, ",\"distance\":" + Math.round(distance * 10) / 10.0));
        }
        return out.toString();
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String adJson(Ad ad, String extra) {
        return "{\"id\":" + ad.id() + ",\"product_name\":" + quote(ad.name()) + ",\"product_image_url\":"
                + (ad.imageUrl() == null ? "null" : quote(ad.imageUrl())) + ",\"description\":" + quote(ad.description())
                + ",\"priority\":" + ad.priority() + extra + "}";
    }

    static String feedback(Map<String, String> form) {
        int adId = Integer.parseInt(form.getOrDefault("advertisement_id", "0"));
        int score = Integer.parseInt(form.getOrDefault("score", "0"));
        boolean known = ads.stream().anyMatch(ad -> ad.id() == adId);
        boolean ok = known && score >= 1 && score <= 5;
        if (ok) feedbacks.add(new Feedback(adId, score, form.get("device_id"), form.get("user_id")));
        return "{\"success\":" + ok + "}";
    }

    static void sendImage(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
