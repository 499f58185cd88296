/*
 * Holds the cloud update settings read from JSON and validates them once, in the constructor. The
 * first broken rule is stored as a message instead of being thrown, and callers use isAvailable
 * before relying on the settings. The no-argument constructor gives a disabled config that already
 * carries a not-configured message. The static HTTPS check is shared with other callers.
 */
package app.update;

import java.net.URI;

import org.json.JSONObject;

public final class CloudConfig {
    public final boolean enabled;
    public final String updateUrl, noticeUrl, rsaPublicKey, appKey;
    public final String versionMode;
    // Validation message; empty when the configuration is usable.
    public final String error;

    public CloudConfig() {
        enabled = false;
        updateUrl = noticeUrl = rsaPublicKey = appKey = "";
        versionMode = "versionCode";
        error = "尚未完成 T3 云服务配置";
    }

    /**
     * Every field is read first, so fields are set even when validation fails. All are trimmed
     * except versionMode. The checks then run in order and stop at the first failure.
     */
    public CloudConfig(JSONObject o) {
        enabled = o.optBoolean("enabled", false);
        appKey = o.optString("appkey", "").trim();
        rsaPublicKey = o.optString("rsaPublicKey", "").trim();
        noticeUrl = o.optString("noticeUrl", "").trim();
        updateUrl = o.optString("updateUrl", "").trim();
        versionMode = o.optString("versionMode", "versionCode");
        String message = "";
        try {
            if (!enabled) {
                throw new IllegalArgumentException("尚未完成 T3 云服务配置");
            }
            // The length is checked after trimming, so a 15-character key fails and a 16-character
            // one passes.
            if (appKey.length() < 16 || appKey.length() > 256) {
                throw new IllegalArgumentException("T3 程序 APPKEY 配置不完整");
            }
            // A value whose length falls between 128 and 8192 is accepted only if it does not
            // contain a private-key marker.
            if (rsaPublicKey.length() < 128
                    || rsaPublicKey.length() > 8192 || rsaPublicKey.contains("PRIVATE KEY")) {
                throw new IllegalArgumentException("请配置 T3 程序 RSA 公钥");
            }
            parseHttpsUri(noticeUrl);
            parseHttpsUri(updateUrl);
            if (!versionMode.equals("versionCode") && !versionMode.equals("versionName")) {
                throw new IllegalArgumentException("云版本比较模式无效");
            }
        } catch (Exception ex) {
            // An exception without a message gets a generic text, so error is non-empty whenever
            // any check failed.
            message = ex.getMessage() == null ? "T3 云配置无效" : ex.getMessage();
        }
        error = message;
    }

    public boolean isAvailable() { return enabled && error.length() == 0; }

    /**
     * Accepts only strings of 1 to 4096 characters that parse as a URI with an https scheme in any
     * letter case, a non-empty host, no user info and no fragment. Every failure, including a
     * syntax error, becomes the same IllegalArgumentException.
     */
    public static URI parseHttpsUri(String s) {
        try {
            if (s == null || s.length() == 0 || s.length() > 4096) {
                throw new Exception();
            }
            URI u = new URI(s);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                    || u.getHost().length() == 0 || u.getUserInfo() != null
                    || u.getFragment() != null) {
                throw new Exception();
            }
            return u;
        } catch (Exception e) {
            throw new IllegalArgumentException("请使用有效的 HTTPS 接口或下载地址");
        }
    }
}
