package app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Talks to the T3 cloud service. Every request is a form POST carrying the config's appkey and a
 * timestamp; every answer is {"data": "<json text>", "sign": "<base64 SHA256withRSA over data>"},
 * signed with the key matching the config's RSA public key. An answer whose signature does not
 * verify, or whose data does not echo the request's timestamp, is refused.
 */
public final class CloudClient {
    public final CloudConfig config;

    public CloudClient(CloudConfig config) { this.config = config; }

    /**
     * A verified answer; body is the signed data parsed as a JSONObject.
     */
    public static final class Response {
        public final Object body;

        public Response(Object body) { this.body = body; }
    }

    public Response request(String url, Map<String, String> params) throws Exception {
        // Each request carries a timestamp above the last one, so an answer can be tied to it.
        long timestamp;
        synchronized (CloudClient.class) {
            timestamp = Math.max(System.currentTimeMillis(), CloudUpdate.lastTimestamp + 1);
            CloudUpdate.lastTimestamp = timestamp;
        }
        StringBuilder form = new StringBuilder();
        form.append("appkey=").append(URLEncoder.encode(config.appKey, "UTF-8"));
        form.append("&t=").append(timestamp);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) CloudConfig.parseHttpsUri(url).toURL().openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setRequestProperty("Accept", "application/json");
            int code;
            try {
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = c.getResponseCode();
            } catch (IOException e) {
                throw new IOException("无法连接云服务，请检查网络后重试", e);
            }
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new IOException("云服务返回 HTTP " + code + "，请稍后重试");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            JSONObject envelope = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            String data = getStringField(envelope, "data", 1048576, true);
            String sign = getStringField(envelope, "sign", 4096, true);
            if (!verify(data, sign)) {
                throw new IOException("云服务响应签名校验失败");
            }
            JSONObject body = new JSONObject(data);
            if (!String.valueOf(timestamp).equals(getStringField(body, "t", 32, true))) {
                throw new IOException("云服务响应与请求不匹配");
            }
            return new Response(body);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Asks the update URL for the newest release. The cloud version is compared with the local
     * one as a version code or a version name, as versionMode says.
     */
    public UpdateInfo checkUpdate(String localVersion) throws Exception {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("version", localVersion);
        JSONObject response = (JSONObject) request(config.updateUrl, params).body;
        if (!"200".equals(getStringField(response, "code", 16, true))) {
            throw errorFromJson(response);
        }
        JSONObject msg = response.optJSONObject("msg");
        if (msg == null) throw new IOException("云端版本信息缺失");
        String version = getStringField(msg, "version", 64, true).trim();
        boolean versionCodeMode = config.versionMode.equals("versionCode");
        long versionCode;
        boolean hasUpdate;
        if (versionCodeMode) {
            try {
                versionCode = Long.parseLong(version);
                hasUpdate = versionCode > Long.parseLong(localVersion);
            } catch (NumberFormatException e) {
                throw new IOException("云端版本号格式错误");
            }
        } else {
            versionCode = 0L;
            hasUpdate = DownloadSecurity.compareVersions(version, localVersion) > 0;
        }
        if (!hasUpdate) {
            return new UpdateInfo(false, versionCode, version, "", "", "");
        }
        return new UpdateInfo(true, versionCode, version,
                getStringField(msg, "downloadUrl", 4096, true),
                getStringField(msg, "sha256", 64, false),
                getStringField(msg, "changelog", 100000, false));
    }

    private boolean verify(String data, String sign) {
        try {
            String key = config.rsaPublicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(sign.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads key as text (numbers as their decimal form). A missing or null value is "" unless
     * required; a required missing value, or a value over maxLength characters, throws.
     */
    public static String getStringField(JSONObject o, String key, int maxLength, boolean required)
            throws IOException {
        Object value = o == null || o.isNull(key) ? null : o.opt(key);
        if (value == null) {
            if (required) throw new IOException("云服务响应缺少字段 " + key);
            return "";
        }
        String text = String.valueOf(value);
        if (text.length() > maxLength) throw new IOException("云服务响应字段过长：" + key);
        return text;
    }

    /**
     * The cloud's own message when it sent one, otherwise the code it answered with.
     */
    public static IOException errorFromJson(JSONObject o) {
        String code = o == null ? "" : o.optString("code", "");
        Object msg = o == null ? null : o.opt("msg");
        String message = msg instanceof String ? ((String) msg).trim() : "";
        return new IOException(message.length() > 0 ? message : "云服务返回错误 " + code);
    }
}
