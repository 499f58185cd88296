/*
 * Stand-in for the T3 cloud service: the HTTPS notice and version-check API that the app's
 * src/main/assets/t3-config.json names (noticeUrl, updateUrl), and the host of the update APK.
 * It listens on the host, port and paths of that config (127.0.0.1:18443), answers from its own
 * data file stubs/cloud-data.json, checks the appkey, and signs every answer with the test RSA key
 * stubs/cloud-sign-key.pem, whose public half is the config's rsaPublicKey. Its TLS certificate
 * (stubs/cloud-tls.p12, trusted copy in stubs/cloud-trust.p12, password changeit) is trusted by
 * the run, not by the app: call trust(), or start the JVM with
 * -Djavax.net.ssl.trustStore=stubs/cloud-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Protocol (as the app's CloudClient speaks it): a form POST with appkey, t and the call's own
 * fields; the answer is {"data": "<json text>", "sign": "<base64 SHA256withRSA of data>"}, where
 * data carries code, msg and the request's t. The update answer's msg holds version,
 * downloadUrl, sha256 and changelog; the download is GET /download/update.apk.
 */
package stubs.cloud;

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
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class CloudServer {
    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));
    public static final File CONFIG = new File(System.getProperty("t3.config", "src/main/assets/t3-config.json"));

    // The service's own records, loaded from the data file; a test may change any of them while
    // the server runs.
    public volatile String appKey, notice, version, changelog, sha256, redirect;
    public volatile File apk;
    public volatile PrivateKey signingKey;
    // Milliseconds to wait between 4 KiB chunks of the download, so a test can cancel mid-way.
    public volatile int chunkDelayMillis;
    public final File keyStore;
    public final char[] keyStorePassword;
    public final String host, noticePath, updatePath;
    public final int port;
    public HttpsServer server;

    public CloudServer(File dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        File dir = dataFile.getAbsoluteFile().getParentFile();
        appKey = data.getString("appkey");
        notice = data.optString("notice", "");
        version = data.getString("version");
        changelog = data.optString("changelog", "");
        sha256 = data.optString("sha256", "");
        redirect = data.optString("redirect", "");
        apk = new File(dir, data.getString("apk"));
        signingKey = readPrivateKey(new File(dir, data.getString("signingKey")));
        keyStore = new File(dir, data.getString("tlsKeyStore"));
        keyStorePassword = data.getString("tlsPassword").toCharArray();
        JSONObject config = new JSONObject(new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8));
        URI noticeUrl = new URI(config.getString("noticeUrl"));
        URI updateUrl = new URI(config.getString("updateUrl"));
        host = noticeUrl.getHost();
        port = noticeUrl.getPort();
        noticePath = noticeUrl.getPath();
        updatePath = updateUrl.getPath();
    }

    /** Loads stubs/cloud-data.json and starts listening. */
    public static CloudServer start() throws Exception {
        CloudServer cloud = new CloudServer(new File(STUBS, "cloud-data.json"));
        cloud.listen();
        return cloud;
    }

    public void listen() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, keyStorePassword);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, keyStorePassword);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(noticePath, exchange -> answerCall(exchange, false));
        server.createContext(updatePath, exchange -> answerCall(exchange, true));
        server.createContext("/download/update.apk", this::serveApk);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Makes this JVM's HTTPS connections trust the stand-in's certificate (a run setting). */
    public static void trust() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUBS, "cloud-trust.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public String downloadUrl() {
        return "https://" + host + ":" + port + "/download/update.apk";
    }

    // Answers the notice call, or the update call when update is set.
    private void answerCall(HttpExchange exchange, boolean update) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) return;
        JSONObject data = new JSONObject();
        try {
            if (!appKey.equals(form.get("appkey"))) {
                data.put("code", 401).put("msg", "APPKEY 无效");
            } else if (!update) {
                data.put("code", 200).put("msg", notice);
            } else if (form.get("version") == null) {
                data.put("code", 400).put("msg", "缺少版本号");
            } else {
                String digest = sha256 == null || sha256.isEmpty() ? sha256Of(apk) : sha256;
                data.put("code", 200).put("msg", new JSONObject()
                        .put("version", version)
                        .put("downloadUrl", downloadUrl())
                        .put("sha256", digest)
                        .put("changelog", changelog));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        answer(exchange, data, form);
    }

    private void serveApk(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (redirect != null && !redirect.isEmpty()) {
                exchange.getResponseHeaders().set("Location", redirect);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            File file = apk;
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    out.flush();
                    if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } finally {
            exchange.close();
        }
    }

    // Returns null (after answering 405) for anything but a POST.
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    // Echoes the request's t inside the signed data and signs the data text.
    private void answer(HttpExchange exchange, JSONObject data, Map<String, String> form) throws IOException {
        try {
            data.put("t", form.getOrDefault("t", ""));
            String text = data.toString();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signingKey);
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            String sign = Base64.getEncoder().encodeToString(signer.sign());
            byte[] bytes = new JSONObject().put("data", text).put("sign", sign).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    public static PrivateKey readPrivateKey(File pem) throws Exception {
        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
    }

    public static String sha256Of(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
