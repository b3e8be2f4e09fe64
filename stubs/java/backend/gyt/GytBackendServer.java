// Stand-in for the Gyt login backend (api.platform.example) and its download host, on 127.0.0.1.
// The Gyt SDK's plain http:// requests reach it through the JVM's http.proxyHost/http.proxyPort,
// so each request line carries an absolute URL. It checks each request's MD5 signature
// (MD5(path + "?" + sorted params + app key)) for the app ids it knows, answers the verify request
// from the app_version/sdk_version it carries, hands out a download URL on the requested host
// and serves the app package there.
package backend.gyt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class GytBackendServer {
    private final HttpServer server;
    private final Map<String, String> appKeys = new TreeMap<>();
    private final String minAppVersion;
    private final String minSdkVersion;
    private final byte[] apk;
    /** Paths of the requests received, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /** Parameters of the last API request received. */
    public volatile Map<String, String> lastParams;

    /**
     * @param appId         the one app id it knows
     * @param appKey        that app's signing key
     * @param minAppVersion lowest Gyt app version that may authorise (else AppNeedUpgrade)
     * @param minSdkVersion lowest SDK version it supports (else SDKNonsupport)
     */
    public GytBackendServer(String appId, String appKey, String minAppVersion, String minSdkVersion) throws IOException {
        appKeys.put(appId, appKey);
        this.minAppVersion = minAppVersion;
        this.minSdkVersion = minSdkVersion;
        apk = new byte[100 * 1024];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public byte[] apk() {
        return apk;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        paths.add(path);
        ex.getRequestBody().readAllBytes();
        if (path.startsWith("/download/")) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        Map<String, String> params = parse(uri.getRawQuery());
        lastParams = params;
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String answer;
        if (!path.startsWith("/oauth2/")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (!signatureValid(path, params)) {
            answer = fail("InvalidSign", "签名错误");
        } else if (path.equals("/oauth2/GyyxAppVerify")) {
            if (compare(params.get("sdk_version"), minSdkVersion) < 0) {
                answer = fail("SDKNonsupport", "SDK版本" + params.get("sdk_version") + "已不支持，请升级游戏");
            } else if (compare(params.get("app_version"), minAppVersion) < 0) {
                answer = fail("AppNeedUpgrade", "请升级客户端应用");
            } else {
                answer = "{\"is_success\":true}";
            }
        } else if (path.equals("/oauth2/downloadInfo")) {
            answer = "{\"is_success\":true,\"data\":\"http://" + host + "/download/gyt-app.apk\"}";
        } else if (path.equals("/oauth2/upgrade")) {
            answer = "{\"is_success\":true,\"download_url\":\"http://" + host + "/download/gyt-app-"
                    + params.get("os_type") + ".apk\"}";
        } else if (path.equals("/oauth2/appverify")) {
            answer = "{\"is_success\":true}";
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String fail(String error, String message) {
        return "{\"is_success\":false,\"error\":\"" + error + "\",\"error_message\":\"" + message + "\"}";
    }

    private boolean signatureValid(String path, Map<String, String> params) {
        String key = appKeys.get(params.get("app_id"));
        String sign = params.get("sign");
        if (key == null || sign == null || !"MD5".equals(params.get("sign_type"))) return false;
        StringBuilder text = new StringBuilder(path).append('?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equals("sign") || e.getKey().equals("sign_type")) continue;
            if (!first) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        text.append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new TreeMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Compares dotted numeric versions; a missing or empty version is the lowest. */
    private static int compare(String a, String b) {
        if (a == null || a.isEmpty()) return -1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
