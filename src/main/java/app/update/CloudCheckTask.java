/*
 * Runs the cloud update check off the main thread and reports back through the main handler by
 * posting either a passed task or a failed task. It reads the installed app's version in the
 * configured mode and asks the cloud client whether an update exists. When there is no update, it
 * fetches a notice text instead. Any exception along the way becomes a failure message trimmed for
 * display.
 */
package app.update;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class CloudCheckTask implements Runnable {
    public final int requestId;

    public CloudCheckTask(int requestId) { this.requestId = requestId; }

    @Override public void run() {
        try {
            CloudClient client = new CloudClient(CloudUpdate.config);
            PackageInfo p = CloudUpdate.appContext.getPackageManager().getPackageInfo(
                    CloudUpdate.appContext.getPackageName(), 0);
            // In "versionCode" mode the numeric code is compared, using the long form on Android P
            // and later. Any other mode compares the version name, since the config only accepts
            // these two modes.
            String localVersion = CloudUpdate.config.versionMode.equals("versionCode")
                    ? String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? p.getLongVersionCode() : p.versionCode) : p.versionName;
            UpdateInfo info = client.checkUpdate(localVersion);
            String notice = "";
            // The notice is fetched only when there is no update, so on the update path the notice
            // stays empty.
            if (!info.hasUpdate) {
                JSONObject response = (JSONObject) client.request(client.config.noticeUrl,
                        new LinkedHashMap<>()).body;
                // The notice endpoint must answer with a "code" field equal to "200". Any other
                // answer has the response itself turned into the thrown error, so the whole check
                // fails.
                if (!"200".equals(CloudClient.getStringField(response, "code", 16, true))) {
                    throw CloudClient.errorFromJson(response);
                }
                notice = CloudClient.getStringField(response, "msg", 100000, false);
            }
            // A release object exists only when an update was found; otherwise null is passed on
            // to the passed task.
            UpdateRelease release = info.hasUpdate ? new UpdateRelease(info.versionCode, info.version,
                    info.downloadUrl, info.checksum, 0L, Collections.emptySet()) : null;
            CloudUpdate.mainHandler.post(new CloudCheckPassedTask(requestId, info, release, notice));
        } catch (Exception e) {
            String message = e.getMessage();
            // A null or blank message gets a generic fallback text. Longer messages are cut, so a
            // 450-character message keeps its first 300 characters.
            if (message == null || message.trim().length() == 0) message = "云服务暂不可用，请稍后重试";
            if (message.length() > 300) message = message.substring(0, 300);
            CloudUpdate.mainHandler.post(new CloudCheckFailedTask(requestId, message));
        }
    }
}
