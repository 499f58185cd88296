/*
 * Downloads an update package over HTTPS, verifies it, and stores it as the ready APK. run follows
 * redirects by hand, checks the size and encoding headers, and streams the body into a partial
 * file while reporting progress at a throttled rate. It then verifies the APK and, under
 * UpdateManager.lock, renames the file into place and records the verified version code. On any
 * exception the outcome is classified as cancelled or failed and both files are deleted. The
 * finally block publishes the status and calls stopSelf with this task's start id.
 */
package app.update;

import android.content.Context;
import android.os.SystemClock;

import com.alsatec.luainstaller.AppUpdateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateDownloadTask implements Runnable {
    public final AppUpdateService updateService;
    public final UpdateRelease release;
    public final int startId;
    public UpdateDownloadTask(AppUpdateService updateService, UpdateRelease release, int startId) {
        this.updateService = updateService;
        this.release = release;
        this.startId = startId;
    }
    @Override
    public final void run() {
        var s = updateService; var uc = release; var id = startId;
        // total starts at the declared size, so a failure before the headers are read still
        // reports a meaningful total. downloaded counts the bytes read so far.
        long expected = uc.expectedBytes; long downloaded = 0L; long total = expected;
        // The success path and the catch both overwrite these values, so the defaults reach
        // finally only when a Throwable that isn't an Exception escapes.
        String message = "\u4e0b\u8f7d\u672a\u5b8c\u6210"; String status = "failed";
        try {
            // nextProgressAt starts at 0, so the first chunk reports progress at once. A
            // contentLength of -1 means the length is unknown.
            int redirects = 0; long nextProgressAt = 0L; long contentLength = -1L;
            URL original = DownloadSecurity.parseHttpsUrl(uc.downloadUrl);
            URL current = original;
            // Overall deadline for the whole download, checked between steps.
            long deadline = SystemClock.elapsedRealtime() + 600000L;
            HttpsURLConnection c;
            while (true) {
                s.checkActive(deadline);
                c = (HttpsURLConnection) current.openConnection();
                // The connection is kept on the service, where the finally block reads it back to
                // disconnect it.
                s.downloadConnection = c;
                c.setConnectTimeout(15000); c.setReadTimeout(15000);
                // Automatic redirects are off, so every hop passes through resolveRedirect. The
                // identity encoding keeps the byte count equal to the file size.
                c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream"); c.setRequestProperty("User-Agent", "VsTool-Android-Updater/2.0");
                c.connect(); s.checkActive(deadline); int code = c.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    // The post-increment lets five redirects through: counts 0 to 4 pass, and the
                    // sixth redirect response throws.
                    if (redirects++ >= 5) throw new IOException("\u4e0b\u8f7d\u670d\u52a1\u5668\u8df3\u8f6c\u6b21\u6570\u8fc7\u591a");
                    // Redirect targets are validated against the host of the original URL.
                    current = DownloadSecurity.resolveRedirect(current, c.getHeaderField("Location"), original.getHost(), uc.trustedRedirectHosts);
                    // The old connection is closed and the field is cleared before the loop opens
                    // the next hop.
                    c.disconnect(); s.downloadConnection = null; continue; }
                // Any other status aborts the download, including 206 and 304; only 200 leaves the
                // loop.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("\u4e0b\u8f7d\u670d\u52a1\u5668\u8fd4\u56de HTTP " + code + "\uff0c\u8bf7\u91cd\u8bd5");
                break;
            }
            contentLength = c.getContentLengthLong();
            // The limit is 104857600 bytes, which is 100 MiB. With expectedBytes at 5000000, a
            // Content-Length of 4999999 throws, while an unknown length (-1) skips the equality
            // check.
            if (contentLength > 104857600L || uc.expectedBytes > 0L && contentLength >= 0L && contentLength != uc.expectedBytes) throw new IOException("\u670d\u52a1\u5668\u63d0\u4f9b\u7684\u66f4\u65b0\u5305\u5927\u5c0f\u4e0e\u58f0\u660e\u4e0d\u4e00\u81f4\u6216\u8d85\u8fc7 100 MB");
            String encoding = c.getContentEncoding();
            // A null, empty or case-insensitive identity encoding passes; anything else, such as
            // gzip, throws.
            if (encoding != null && !encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding)) throw new IOException("\u4e0b\u8f7d\u670d\u52a1\u5668\u8fd4\u56de\u4e86\u4e0d\u652f\u6301\u7684\u538b\u7f29\u4f20\u8f93");
            // The declared size is preferred, then the header length. If both are unknown, total
            // is 0 and progress shows megabytes instead of a percentage.
            total = uc.expectedBytes > 0L ? uc.expectedBytes : Math.max(0L, contentLength);
            File temporary = UpdateManager.getPartialFile(s);
            // The partial file is truncated rather than appended to, and try-with-resources closes
            // both streams on every path.
            try (InputStream input = c.getInputStream(); FileOutputStream output = new FileOutputStream(temporary, false)) {
                var buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    s.checkActive(deadline); downloaded += read;
                    // The limit check runs on the running total before the chunk is written.
                    DownloadSecurity.checkPackageLimit(downloaded, uc.expectedBytes);
                    output.write(buffer, 0, read); long now = SystemClock.elapsedRealtime();
                    // Progress is reported at most every 650 ms and capped at 100 percent. For
                    // example, 3000000 of 12000000 bytes gives 25, and with no total 1572864 bytes
                    // shows 1.5 MB.
                    if (now >= nextProgressAt) { String progress = total > 0L ? "\u6b63\u5728\u4e0b\u8f7d \u00b7 " + Math.min(100L, downloaded * 100L / total) + '%' : "\u6b63\u5728\u4e0b\u8f7d \u00b7 " + String.format(Locale.ROOT, "%.1f MB", downloaded / 1024.0 / 1024.0);
                        // Flushing and syncing the descriptor puts the bytes on disk before the
                        // file is verified and renamed.
                        s.reportProgress("downloading", progress, downloaded, total); nextProgressAt = now + 650L; } } output.flush(); output.getFD().sync();
            }
            // The final size is checked against both the declared size and the header length once
            // the stream has ended.
            s.checkActive(deadline); DownloadSecurity.checkDownloadSize(downloaded, uc.expectedBytes, contentLength);
            s.reportProgress("verifying", "\u6b63\u5728\u6821\u9a8c\u66f4\u65b0\u5305\u7b7e\u540d\u4e0e\u7248\u672c", downloaded, total);
            // verifyApk yields the version code that is later persisted as verified.
            long versionCode = UpdateManager.verifyApk(s, temporary, uc); s.checkActive(deadline);
            synchronized (UpdateManager.lock) {
                // Any old APK is deleted first, so the rename has a free target.
                s.checkActive(deadline); File target = UpdateManager.getApkFile(s); UpdateManager.deleteFile(target);
                if (!temporary.renameTo(target)) throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u66f4\u65b0\u5305\uff0c\u8bf7\u91cd\u8bd5");
                s.checkActive(deadline);
                // commit writes synchronously and returns false on failure. The APK is already in
                // place at that point, so the catch removes it again.
                if (!s.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putLong("verifiedVersionCode", versionCode).commit()) throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5df2\u9a8c\u8bc1\u7248\u672c\uff0c\u8bf7\u91cd\u8bd5");
            }
            // Reached only after the rename and the preference write have both succeeded.
            status = "ready"; message = "\u4e0b\u8f7d\u53ca\u6821\u9a8c\u5b8c\u6210\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u5b89\u88c5";
        } catch (Exception e) {
            // Any exception counts as cancelled if either the in-memory flag or the persisted
            // cancel_requested preference is set.
            boolean cancelled = s.cancelled.get() || s.getSharedPreferences("app_update", Context.MODE_PRIVATE).getBoolean("cancel_requested", false);
            status = cancelled ? "cancelled" : "failed";
            message = "cancelled".equals(status) ? "\u5df2\u53d6\u6d88\u4e0b\u8f7d\uff0c\u53ef\u91cd\u65b0\u4e0b\u8f7d" : "\u4e0b\u8f7d\u5931\u8d25\uff1a" + UpdateManager.getErrorMessage(e);
            // Files are deleted only if this service's operation is still the recorded one.
            synchronized (UpdateManager.lock) { if (s.operation.equals(s.getSharedPreferences("app_update", Context.MODE_PRIVATE).getString("operation", ""))) { try { UpdateManager.deleteFile(UpdateManager.getPartialFile(s)); UpdateManager.deleteFile(UpdateManager.getApkFile(s)); } catch (Exception ignored) {} } }
        } finally {
            // The field is read and cleared before disconnecting, so the stored connection is
            // released once here.
            HttpURLConnection connection = s.downloadConnection; s.downloadConnection = null;
            if (connection != null) connection.disconnect();
            // On a match, stopForeground(true) removes the ongoing notification, and the final
            // message is then posted as a normal notification.
            synchronized (UpdateManager.lock) {
                // Only the still-current operation may publish its result.
                if (s.operation.equals(s.getSharedPreferences("app_update", Context.MODE_PRIVATE).getString("operation", ""))) { UpdateManager.saveProgress(s, status, message, downloaded, total); s.finished = true; s.stopForeground(true); try { s.notificationManager.notify(AppUpdateService.NOTIFICATION_ID, s.buildNotification(message, 0, false, false)); } catch (Exception ignored) {} }
                // stopSelf runs whether or not the operation matched. Passing this task's start id
                // leaves the service running if a newer start has arrived.
                s.stopSelf(id);
            } }
    }
}
