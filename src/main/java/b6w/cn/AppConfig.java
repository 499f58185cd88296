package b6w.cn;

public final class AppConfig {
    private static String _apiKey = "YOUR_API_KEY";
    private static String _keyId = "YOUR_KEY_ID";
    private static String _shareA = "YOUR_SHARE_A";

    private AppConfig() {}

    /**
     * A null field reads as an empty string, so callers of these accessors never receive null.
     */
    static String apiKey() {
        String s = _apiKey;
        return s == null ? "" : s;
    }

    static String keyId() {
        String s = _keyId;
        return s == null ? "" : s;
    }

    static String shareA() {
        String s = _shareA;
        return s == null ? "" : s;
    }
}
