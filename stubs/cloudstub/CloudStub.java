/*
 * Stand-in for the cloud the app talks to, which is not here: the customer registry
 * (customer lookup), the customer's login service, the SDK API gateway (generate-sas,
 * gw-whitelist), the IoT hub's device-to-cloud messages endpoint (TLS), the gateway
 * parameter service (d2c/version), the tag-position service (qtag/tagpos), the MD's
 * gwmdlogin, and a port for the app's connectivity check.
 * One small server (JDK com.sun.net.httpserver), plain HTTP and TLS (test certificate
 * stubs/cloudstub/cloudstub.p12, password "cloudstub", for 127.0.0.1), serving every
 * endpoint on both ports. Every answer is computed from the data file it is given and
 * the request; what it receives is kept (received(), or GET /stub/received).
 * Run: CloudStub <data.json> [httpPort] [httpsPort]; tests: CloudStub.start(dataFile).
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the device-to-cloud messages endpoint with narrower checks than Azure IoT Hub. It
 * accepts only device-scoped SAS tokens that it signed itself. It asks for no api-version query
 * parameter. It turns away any body that is not a JSON object, where the hub stores any bytes.
 */
public class CloudStub {

    public static final String KEYSTORE = System.getProperty("cloudstub.keystore", "stubs/cloudstub/cloudstub.p12");
    public static final String KEYSTORE_PASSWORD = "cloudstub";
    /** The IoT hub's limit on one device-to-cloud message. */
    static final int MAX_MESSAGE_BYTES = 256 * 1024;

    /** One request as received, with the status it was answered with. */
    public static class Received {
        public final String method, path, query, body;
        public final Map<String, String> headers;
        public int status;

        Received(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        public String header(String name) { return headers.get(name.toLowerCase()); }
    }

    private final JSONObject data;
    private final HttpServer http;
    private final HttpsServer https;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> devices = ConcurrentHashMap.newKeySet();

    public CloudStub(File dataFile, int httpPort, int httpsPort) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray known = data.optJSONArray("devices");
        for (int i = 0; known != null && i < known.length(); i++) devices.add(known.getString(i));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Both servers bind only to loopback, and every route is also served on plain HTTP,
        // whereas Azure IoT Hub takes device traffic over TLS only.
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
    }

    /** Starts on free ports of 127.0.0.1. */
    public static CloudStub start(File dataFile) throws Exception {
        CloudStub stub = new CloudStub(dataFile, 0, 0);
        stub.http.start();
        stub.https.start();
        return stub;
    }

    public static void main(String[] args) throws Exception {
        CloudStub stub = new CloudStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        stub.http.start();
        stub.https.start();
        System.out.println("cloud stand-in: http " + stub.address() + ", https " + stub.tlsAddress());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int httpsPort() { return https.getAddress().getPort(); }

    /** host:port of the plain HTTP server. */
    public String address() { return "127.0.0.1:" + httpPort(); }

    /** host:port of the TLS server. */
    public String tlsAddress() { return "127.0.0.1:" + httpsPort(); }

    /** The requests received whose path contains pathPart, oldest first. */
    public List<Received> received(String pathPart) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) if (r.path.contains(pathPart)) out.add(r);
        return out;
    }

    /** TLS context holding the test certificate; clients trust it through the JVM's trust store (see README). */
    private static SSLContext tlsContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
        }
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = ex.getRequestURI().getPath();
        Received req = new Received(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), headers, body);
        if (!path.startsWith("/stub/")) received.add(req);
        Map<String, String> outHeaders = new HashMap<>();
        String answer;
        try {
            answer = route(req, outHeaders);
        } catch (Exception e) {
            req.status = 400;
            answer = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
        }
        for (Map.Entry<String, String> h : outHeaders.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(req.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(Received req, Map<String, String> outHeaders) throws Exception {
        String p = req.path;
        req.status = 200;
        if (req.method.equals("GET") && p.equals("/restservice/v1/master/customer")) return customer(req);
        if (req.method.equals("GET") && p.equals("/stub/received")) return receivedJson();
        if (!req.method.equals("POST")) return status(req, 405);
        if (p.equals("/restservice/v1/d2c/gwmdlogin")) return mdLogin();
        if (p.endsWith("login")) return login(req);
        if (p.equals("/external/sdk/v1/generate-sas")) return generateSas(req, outHeaders);
        if (p.equals("/external/sdk/v1/gw-whitelist")) return whitelist(req);
        if (p.startsWith("/devices/") && p.endsWith("/messages/events")) return message(req);
        if (p.equals("/gatewayparamservice/v1/d2c/version")) return version(req);
        if (p.equals("/restservice/v1/qtag/tagpos")) return tagPosition(req);
        return status(req, 404);
    }

    private static String status(Received req, int status) {
        req.status = status;
        return null;
    }

    private static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; list != null && value != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value.equals(o.optString(field, null))) return o;
        }
        return null;
    }

    private static String queryParam(Received req, String name) throws Exception {
        if (req.query == null) return null;
        for (String kv : req.query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    /** GET /restservice/v1/master/customer?name=… : the customer's virtual address ("{server}" is this server). */
    private String customer(Received req) throws Exception {
        JSONObject c = find(data.optJSONArray("customers"), "name", queryParam(req, "name"));
        if (c == null) return status(req, 404);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject()
                .put("customerVirtualAddress", c.getString("virtualAddress").replace("{server}", address()))
                .put("serverTimeUtc", utc.format(new Date())).toString();
    }

    /** POST …login {user, pwd, timestamp, loc}: isValid, and for a valid login the user's tags and hub credentials. */
    private String login(Received req) throws Exception {
        JSONObject body = new JSONObject(req.body);
        JSONObject user = find(data.optJSONArray("users"), "user", body.optString("user", null));
        boolean valid = user != null && user.getString("pwd").equals(body.optString("pwd"));
        JSONObject answer = new JSONObject().put("isValid", valid);
        if (valid) {
            answer.put("qtags", user.optJSONArray("qtags") == null ? new JSONArray() : user.getJSONArray("qtags"));
            answer.put("iothubCredentials", user.getJSONObject("iothubCredentials").toString());
        }
        return answer.toString();
    }

    /** POST /restservice/v1/d2c/gwmdlogin: the MD's tags with their record keys. */
    private String mdLogin() throws Exception {
        JSONObject md = data.optJSONObject("mdLogin");
        return new JSONObject().put("qtags", md == null ? new JSONArray() : md.getJSONArray("qtags")).toString();
    }

    private JSONObject subscription(Received req) {
        return find(data.optJSONArray("subscriptions"), "key", req.header("Ocp-Apim-Subscription-Key"));
    }

    /** POST /external/sdk/v1/generate-sas {deviceId}: a signed token for the device on this hub, in tbx-sas-token. */
    private String generateSas(Received req, Map<String, String> outHeaders) throws Exception {
        if (subscription(req) == null) return status(req, 401);
        String deviceId = new JSONObject(req.body).optString("deviceId");
        if (deviceId.isEmpty()) return status(req, 400);
        devices.add(deviceId);
        String sr = tlsAddress() + "%2Fdevices%2F" + deviceId;
        long se = System.currentTimeMillis() / 1000 + data.optLong("sasTtlSeconds", 3600);
        outHeaders.put("tbx-sas-token", "SharedAccessSignature sr=" + sr + "&sig="
                + URLEncoder.encode(sign(sr, se), "UTF-8") + "&se=" + se);
        return new JSONObject().put("deviceId", deviceId).toString();
    }

    /**
     * Signs with the UTF-8 bytes of hubKey as they stand. Azure IoT Hub Base64-decodes the shared
     * access key before computing the HMAC-SHA256, so a key copied from a real hub gives different
     * signatures here than the hub would.
     */
    private String sign(String sr, long se) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.getString("hubKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal((sr + "\n" + se).getBytes(StandardCharsets.UTF_8)));
    }

    /** The device a SAS token is good for now (signed by this hub, not expired), else null. */
    private String tokenDevice(String token) throws Exception {
        // Reads only sr, sig and se. Azure IoT Hub also accepts tokens that name a shared access
        // policy through skn. Here such a policy-scoped token, or any token whose resource has no
        // /devices/ part, gives null.
        String prefix = "SharedAccessSignature ";
        if (token == null || !token.startsWith(prefix)) return null;
        Map<String, String> f = new HashMap<>();
        for (String kv : token.substring(prefix.length()).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) f.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        String sr = f.get("sr"), sig = f.get("sig"), se = f.get("se");
        if (sr == null || sig == null || se == null || !se.matches("\\d+")) return null;
        if (Long.parseLong(se) < System.currentTimeMillis() / 1000) return null;
        if (!sign(sr, Long.parseLong(se)).equals(URLDecoder.decode(sig, "UTF-8"))) return null;
        String resource = sr.replace("%2F", "/");
        int at = resource.indexOf("/devices/");
        return at < 0 ? null : resource.substring(at + "/devices/".length());
    }

    /** POST /devices/{id}/messages/events: 404 unknown device, 401 bad or expired token, 413 too large, else 204 kept. */
    private String message(Received req) throws Exception {
        // The device id is cut from the path alone, and the query is never read, so the
        // api-version parameter that Azure IoT Hub's REST endpoint requires is neither checked nor
        // needed here.
        String device = req.path.substring("/devices/".length(), req.path.length() - "/messages/events".length());
        if (!devices.contains(device)) return status(req, 404);
        if (!device.equals(tokenDevice(req.header("Authorization")))) return status(req, 401);
        if (req.body.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) return status(req, 413);
        // Parsing the body as a JSON object makes any other payload throw, which handle answers
        // with 400. Azure IoT Hub keeps device-to-cloud messages whatever their bytes.
        new JSONObject(req.body);
        return status(req, 204);
    }

    /** POST /external/sdk/v1/gw-whitelist: by subscription key, or by {gw_id}; the tags (and shipments) registered. */
    private String whitelist(Received req) throws Exception {
        if (req.header("Ocp-Apim-Subscription-Key") != null) {
            JSONObject sub = subscription(req);
            if (sub == null) return status(req, 401);
            return new JSONObject().put("qtags", sub.getJSONArray("qtags")).toString();
        }
        JSONObject gw = find(data.optJSONArray("gateways"), "gw_id", new JSONObject(req.body).optString("gw_id", null));
        if (gw == null) return status(req, 404);
        return new JSONObject().put("qtags", gw.getJSONArray("qtags"))
                .put("gwShip", gw.optJSONArray("gwShip") == null ? new JSONArray() : gw.getJSONArray("gwShip")).toString();
    }

    /** POST /gatewayparamservice/v1/d2c/version: kept; answers how many version reports this gateway has sent. */
    private String version(Received req) throws Exception {
        String gwId = new JSONObject(req.body).optString("GwId");
        int count = 0;
        for (Received r : received("/d2c/version")) {
            if (r.body.contains(gwId)) count++;
        }
        return new JSONObject().put("GwId", gwId).put("reports", count).toString();
    }

    /** POST /restservice/v1/qtag/tagpos: needs a token this hub signed; kept. */
    private String tagPosition(Received req) throws Exception {
        if (tokenDevice(req.header("Authorization")) == null) return status(req, 401);
        new JSONObject(req.body);
        return new JSONObject().put("stored", true).toString();
    }

    private String receivedJson() throws Exception {
        JSONArray out = new JSONArray();
        for (Received r : received) {
            out.put(new JSONObject().put("method", r.method).put("path", r.path).put("query", r.query)
                    .put("headers", new JSONObject(r.headers)).put("body", r.body).put("status", r.status));
        }
        return out.toString();
    }
}
