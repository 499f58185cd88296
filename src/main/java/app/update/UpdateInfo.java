package app.update;

/**
 * The cloud's answer to an update check. versionCode is 0 when versionMode compares version
 * names; the download fields are empty when there is no update.
 */
public final class UpdateInfo {
    public final boolean hasUpdate;
    public final long versionCode;
    public final String version, downloadUrl, checksum, changelog;

    public UpdateInfo(boolean hasUpdate, long versionCode, String version, String downloadUrl,
                      String checksum, String changelog) {
        this.hasUpdate = hasUpdate;
        this.versionCode = versionCode;
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.checksum = checksum;
        this.changelog = changelog;
    }
}
