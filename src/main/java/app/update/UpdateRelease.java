/*
 * An immutable, validated description of a cloud release: version, HTTPS download URL, optional
 * SHA-256, expected size and allowed redirect hosts. The constructor rejects bad input with
 * IOException, so any instance that exists already satisfies these limits. parse and fromJson
 * build an instance from JSON, and toJson writes the same fields back, which lets UpdateManager
 * store a release and reload it. sameAs compares releases while ignoring redirect hosts.
 */
package app.update;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateRelease {
    public final long versionCode;
    public final String versionName;
    public final String downloadUrl;
    public final String sha256;
    public final long expectedBytes;
    /**
     * Normalized through DownloadSecurity.normalizeHost, kept in insertion order, and read-only.
     */
    public final Set<String> trustedRedirectHosts;

    public UpdateRelease(long versionCode, String versionName, String downloadUrl, String sha256,
                         long expectedBytes, Set<String> trustedRedirectHosts) throws IOException {
        // Length is checked before trimming, so padding counts toward the limit of 64.
        if (versionCode < 0 || versionName == null || versionName.trim().isEmpty()
                || versionName.length() > 64) {
            throw new IOException("云端版本信息无效");
        }
        // The result is discarded, so the only possible effect of this call is an exception thrown
        // by compareVersions.
        if (versionCode == 0) DownloadSecurity.compareVersions(versionName.trim(), versionName.trim());
        URL url = DownloadSecurity.parseHttpsUrl(downloadUrl);
        // Size must be in the range 0 to 104,857,600 bytes; 0 is allowed and is the default from
        // fromJson.
        if (expectedBytes < 0 || expectedBytes > 100L * 1024 * 1024) {
            throw new IOException("更新包大小无效或超过 100 MB");
        }
        this.versionCode = versionCode;
        this.versionName = versionName.trim();
        this.downloadUrl = url.toExternalForm();
        // A null digest becomes "", and any other value is trimmed and lowercased. An uppercase
        // 64-character hex string is therefore accepted and stored in lowercase.
        String digest = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        if (!digest.isEmpty() && !digest.matches("[0-9a-f]{64}")) {
            throw new IOException("云端 APK 校验值必须是 64 位 SHA-256");
        }
        this.sha256 = digest;
        this.expectedBytes = expectedBytes;
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (trustedRedirectHosts != null) {
            // More than 12 entries are rejected. Entries that normalize to the same host collapse
            // into one.
            if (trustedRedirectHosts.size() > 12) throw new IOException("下载跳转域名过多");
            for (String host : trustedRedirectHosts) hosts.add(DownloadSecurity.normalizeHost(host));
        }
        this.trustedRedirectHosts = Collections.unmodifiableSet(hosts);
    }

    /**
     * Validation IOExceptions pass through unchanged; JSON syntax errors are wrapped.
     */
    public static UpdateRelease parse(String text) throws IOException {
        try {
            return fromJson(new JSONObject(text));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("更新信息格式错误", e);
        }
    }

    public static UpdateRelease fromJson(JSONObject object) throws IOException {
        try {
            LinkedHashSet<String> hosts = new LinkedHashSet<>();
            JSONArray hostArray = object.optJSONArray("trustedRedirectHosts");
            if (hostArray != null) {
                // The raw array length is checked, so 13 entries are rejected even if they would
                // collapse after normalization.
                if (hostArray.length() > 12) throw new IOException("下载跳转域名过多");
                for (int i = 0; i < hostArray.length(); i++) hosts.add(hostArray.getString(i));
            }
            // versionName and downloadUrl are required. versionCode, sha256 and expectedBytes
            // default to 0, "" and 0.
            return new UpdateRelease(
                    object.optLong("versionCode", 0),
                    object.getString("versionName"),
                    object.getString("downloadUrl"),
                    object.optString("sha256", ""),
                    object.optLong("expectedBytes", 0),
                    hosts);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("云端版本信息缺失或格式错误", e);
        }
    }

    /**
     * Writes every field, including redirect hosts, so parsing this output rebuilds an equal
     * release. Any checked exception is rethrown as IllegalStateException.
     */
    public final JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("versionCode", versionCode);
            object.put("versionName", versionName);
            object.put("downloadUrl", downloadUrl);
            object.put("sha256", sha256);
            object.put("expectedBytes", expectedBytes);
            JSONArray hosts = new JSONArray();
            for (String host : trustedRedirectHosts) hosts.put(host);
            object.put("trustedRedirectHosts", hosts);
            return object;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns false for null. Redirect hosts are not compared.
     */
    public final boolean sameAs(UpdateRelease other) {
        return other != null && versionCode == other.versionCode
                && versionName.equals(other.versionName)
                && downloadUrl.equals(other.downloadUrl)
                && sha256.equals(other.sha256)
                && expectedBytes == other.expectedBytes;
    }
}
