// Stand-in for the app maker's servers (licence, definitions, inventory), used by the tests only.
package com.quavitec.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test stand-in for the app maker's servers (activation portal, tracker/profile definition hosts,
 * inventory backend), which cannot be reached from here. HTTPS on 127.0.0.1:443; the test JVM maps
 * every placeholder host to it (stubs/server/hosts) and trusts its certificate (make-cert.sh).
 * Paths (the hosts do not matter; relative paths are those of ActivationPortalInterface):
 * <ul>
 * <li>POST /prod_api/activateFreemiumDevice/activate, POST /prod_api/freemiumTrialing/activate:
 * licence side, always refused: {"meta":{"result":"FAILED","failed-reason":..,"error_code":..}}.</li>
 * <li>POST /api/trafficControllerAttribute (body: TrafficControllerAttributes) and
 * GET /prod_api/trafficControllerAttributeForType?packageName=..: for the app package the unpaid
 * state (FREEMIUM, trial EXPIRED, no subscription) plus the served tracker definition's version and
 * URL; for the profile-definition package the served profile version and URL. The POST answers a
 * JSON string holding that object (the callers use Call&lt;String&gt; and parse the text again).</li>
 * <li>GET /definitions/tracker_list.json, GET /definitions/app_profile_definition.json: the
 * payloads {"data": Base64(AES/ECB/PKCS5(plain JSON))}, made at request time from data/trackers.json
 * (the ten keys RMHelper.convertTrackerLibJsonToString reads) and data/profiles.json (the form
 * ProfileHelper reads), with the key the app's RMUtil derives from its placeholder secret.</li>
 * <li>POST /api/scannedPackages (body: InstalledPackagesOnTheDevice): answers
 * {"result":"SUCCESS","packagesReceived":n}; the last upload is kept for tests.</li>
 * </ul>
 * Settings (system properties): stubserver.dir (the stubs/server folder, for data/),
 * stubserver.keystore (the PKCS12 key store made by make-cert.sh, password "stubserver").
 */
public class StubServer {

    public static final String APP_PACKAGE = "com.quavitec.intelligent.privacy.firewall";
    public static final String PROFILE_PACKAGE = "com.quavitec.intelligent.privacy.firewall.profile.definition";
    /** The placeholder secret of sentinel/helpers/profile/RMUtil, which every payload caller uses. */
    public static final String SECRET = "YOUR_PROFILE_SECRET";
    /** The app's own versionCode (manifest): the server offers no newer app. */
    public static final String APK_VERSION_CODE = "10180863";

    /** Key in System.getProperties() of the running server's parts (JDK objects only, so every
     * class loader's copy of this class, e.g. each Robolectric sandbox, finds the one server). */
    private static final String RUNNING = "stubserver.running";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<String> requests;
    private final AtomicReference<String> lastScannedPackages;
    private File dataDir;

    private StubServer(Object[] parts) {
        server = (HttpsServer) parts[0];
        executor = (ExecutorService) parts[1];
        requests = castList(parts[2]);
        lastScannedPackages = castReference(parts[3]);
    }

    /** Starts the server once per JVM (later calls return the running one). */
    public static StubServer start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object[] parts = (Object[]) properties.get(RUNNING);
            if (parts == null) {
                try {
                    parts = open();
                } catch (Exception e) {
                    throw new IllegalStateException("stub server could not start", e);
                }
                properties.put(RUNNING, parts);
            }
            return new StubServer(parts);
        }
    }

    public static void stop() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object[] parts = (Object[]) properties.remove(RUNNING);
            if (parts != null) {
                ((HttpsServer) parts[0]).stop(0);
                ((ExecutorService) parts[1]).shutdownNow();
            }
        }
    }

    private static Object[] open() throws Exception {
        File dir = locate("stubserver.dir", "../stubs/server", "stubs/server");
        File keyStore = locate("stubserver.keystore", "target/stub-server/server.p12", "app/target/stub-server/server.p12");
        char[] pass = "stubserver".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.address", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        Object[] parts = {server, executor, Collections.synchronizedList(new ArrayList<String>()), new AtomicReference<String>()};
        StubServer handler = new StubServer(parts);
        handler.dataDir = new File(dir, "data");
        server.createContext("/", handler::handle);
        server.start();
        return parts;
    }

    /** The JSON body of the last inventory upload, or null. */
    public String lastScannedPackages() {
        return lastScannedPackages.get();
    }

    /** "METHOD host path" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> castList(Object list) {
        return (List<String>) list;
    }

    @SuppressWarnings("unchecked")
    private static AtomicReference<String> castReference(Object reference) {
        return (AtomicReference<String>) reference;
    }

    private static File locate(String property, String... candidates) throws IOException {
        String set = System.getProperty(property);
        if (set != null) {
            return new File(set);
        }
        for (String candidate : candidates) {
            if (new File(candidate).exists()) {
                return new File(candidate);
            }
        }
        throw new IOException("set -D" + property + " (tried " + Arrays.toString(candidates) + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        requests.add(method + " " + host + " " + path);
        int status = 200;
        String answer;
        try {
            String body = readBody(exchange.getRequestBody());
            JsonObject sent = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            if ("POST".equals(method) && path.endsWith("/prod_api/activateFreemiumDevice/activate")) {
                boolean withCode = sent.has("activationCode") && !sent.get("activationCode").getAsString().isEmpty();
                answer = refusal(withCode ? "Invalid activation code" : "Device is not eligible for activation",
                        withCode ? "INVALID_CODE" : "NOT_ELIGIBLE");
            } else if ("POST".equals(method) && path.endsWith("/prod_api/freemiumTrialing/activate")) {
                answer = refusal("Trial is not available for this device", "TRIAL_NOT_AVAILABLE");
            } else if ("POST".equals(method) && path.endsWith("/api/trafficControllerAttribute")) {
                JsonObject attributes = attributes(sent, host);
                answer = attributes == null ? null : new JsonPrimitive(attributes.toString()).toString();
            } else if ("GET".equals(method) && path.endsWith("/prod_api/trafficControllerAttributeForType")) {
                JsonObject attributes = attributes(query(exchange.getRequestURI().getRawQuery()), host);
                answer = attributes == null ? null : attributes.toString();
            } else if ("POST".equals(method) && path.endsWith("/api/scannedPackages")) {
                lastScannedPackages.set(body);
                JsonObject result = new JsonObject();
                if (sent.has("installedPackages") && sent.get("installedPackages").isJsonArray()) {
                    result.addProperty("result", "SUCCESS");
                    result.addProperty("packagesReceived", sent.getAsJsonArray("installedPackages").size());
                } else {
                    result.addProperty("result", "FAILED");
                    result.addProperty("errorCode", "400");
                    result.addProperty("errorReason", "no installedPackages in the upload");
                }
                answer = result.toString();
            } else if ("GET".equals(method) && path.equals("/definitions/tracker_list.json")) {
                answer = payload("trackers.json");
            } else if ("GET".equals(method) && path.equals("/definitions/app_profile_definition.json")) {
                answer = payload("profiles.json");
            } else {
                answer = null;
            }
            if (answer == null) {
                status = 404;
                answer = "{\"meta\":{\"result\":\"FAILED\",\"failed-reason\":\"Not found\"}}";
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"meta\":{\"result\":\"FAILED\",\"failed-reason\":\"Server error\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String refusal(String reason, String code) {
        JsonObject meta = new JsonObject();
        meta.addProperty("result", "FAILED");
        meta.addProperty("failed-reason", reason);
        meta.addProperty("error_code", code);
        JsonObject response = new JsonObject();
        response.add("meta", meta);
        return response.toString();
    }

    /** TrafficControllerAttributes for what was sent; null for an unknown package. */
    private JsonObject attributes(JsonObject sent, String host) throws Exception {
        String packageName = text(sent, "packageName");
        JsonObject attributes = new JsonObject();
        attributes.addProperty("packageName", packageName);
        attributes.addProperty("serialNumber", text(sent, "serialNumber"));
        attributes.addProperty("appVersionName", text(sent, "appVersionName"));
        attributes.addProperty("timeZoneId", text(sent, "timeZoneId"));
        if (PROFILE_PACKAGE.equals(packageName)) {
            attributes.addProperty("trackerVersion", plain("profiles.json").get("profileVersion").getAsString());
            attributes.addProperty("trackerUrl", "https://" + host + "/definitions/app_profile_definition.json");
            return attributes;
        }
        if (!APP_PACKAGE.equals(packageName)) {
            return null;
        }
        // unpaid: freemium phase, trial used up, no activation source, subscription or end date
        attributes.addProperty("validDevice", true);
        attributes.addProperty("devicePhase", "FREEMIUM");
        attributes.addProperty("trialStatus", "EXPIRED");
        attributes.addProperty("autoRenewalEnabled", false);
        attributes.addProperty("statusLastUpdated", System.currentTimeMillis());
        attributes.addProperty("trackerDefinitionVersion", text(sent, "trackerDefinitionVersion"));
        attributes.addProperty("apkVersionName", text(sent, "appVersionName"));
        attributes.addProperty("apkVersionCode", APK_VERSION_CODE);
        String trackerVersion = plain("trackers.json").getAsJsonObject("subscription").get("rmSettingVersion").getAsString();
        attributes.addProperty("trackerVersion", trackerVersion);
        attributes.addProperty("actualTrackerVersion", trackerVersion);
        attributes.addProperty("trackerUrl", "https://" + host + "/definitions/tracker_list.json");
        return attributes;
    }

    private JsonObject plain(String file) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, file).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** {"data": Base64(AES/ECB/PKCS5Padding(compact plain JSON))}, key: SHA-1(SECRET)[0..16). */
    private String payload(String file) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(SECRET.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] sealed = cipher.doFinal(plain(file).toString().getBytes(StandardCharsets.UTF_8));
        JsonObject payload = new JsonObject();
        payload.addProperty("data", Base64.getEncoder().encodeToString(sealed));
        return payload.toString();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject query(String rawQuery) throws IOException {
        JsonObject params = new JsonObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.addProperty(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Manual run: serves until stopped (needs the settings above, or the folders as in the repo). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on https://127.0.0.1:443 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
