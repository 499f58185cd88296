/*
 * Tracks an in-app self-update in a private preferences file plus two files, a partial download
 * and a finished APK, under the app's files directory. beginDownload checks that a release is
 * newer and resets the record to downloading. Progress and status changes go through saveProgress,
 * which stamps each write with this process's ownerId. loadUpdateState reconciles the record
 * whenever it is read, and startInstall moves ready to installing before handing work to a
 * background thread. verifyApk checks size, digest, package identity and signers before a version
 * code is accepted.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

public abstract class UpdateManager {
    /**
     * Shared monitor for preference read-modify-write sequences. Java monitors are reentrant, so
     * loadUpdateState can call saveStatus, which reaches saveProgress, while already holding this
     * lock.
     */
    public static final Object lock = new Object();
    // Identifies this process; state written by an earlier, killed process carries another owner.
    public static final String ownerId = UUID.randomUUID().toString();

    /**
     * Preference file name and keys. KEY_OPERATION gets a fresh UUID on every beginDownload, and
     * KEY_VERIFIED_VERSION_CODE, when present, overrides the release's own version code in
     * loadUpdateState.
     */
    private static final String PREFERENCES = "app_update";
    private static final String KEY_RELEASE = "release";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_VERIFIED_VERSION_CODE = "verifiedVersionCode";
    private static final String UPDATE_DIR = "updates";
    private static final String PARTIAL_FILE = "update.part";
    private static final String APK_FILE = "update.apk";
    /**
     * Request code passed to startActivityForResult, so the return from the settings screen can be
     * told apart from other results.
     */
    private static final int REQUEST_UNKNOWN_SOURCES = 2047;

    /**
     * Throws IOException if the release is not newer than the installed app. A positive
     * versionCode is checked through checkUpdateVersion; otherwise the version names are compared,
     * and a non-positive result is rejected. Both files are deleted before the record is
     * rewritten, so nothing from an earlier release survives.
     */
    public static void beginDownload(Context context, UpdateRelease release) throws IOException {
        synchronized (lock) {
            if (release.versionCode > 0) {
                DownloadSecurity.checkUpdateVersion(
                        release.versionCode, getInstalledVersionCode(context), release.versionCode);
            } else if (DownloadSecurity.compareVersions(release.versionName,
                    getInstalledVersionName(context)) <= 0) {
                throw new IOException("云端版本没有高于当前版本");
            }
            deleteFile(getPartialFile(context));
            deleteFile(getApkFile(context));
            // clear() drops any earlier downloaded count, progress and verified version code, so a
            // new download starts from zero with total set to expectedBytes. commit() writes
            // synchronously, and a false return becomes an IOException.
            boolean saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .putString(KEY_RELEASE, release.toJson().toString())
                    .putString(KEY_OPERATION, UUID.randomUUID().toString())
                    .putString(KEY_STATUS, "downloading")
                    .putString(KEY_MESSAGE, "正在准备下载")
                    .putString(KEY_OWNER, ownerId)
                    .putLong(KEY_TOTAL, release.expectedBytes)
                    .commit();
            if (!saved) throw new IOException("无法保存更新状态");
        }
    }

    /**
     * Only the partial file is removed. A deletion error is swallowed so the failed status is
     * still recorded. saveStatus keeps the stored downloaded and total counts, so progress shows
     * where the download stopped.
     */
    public static void failDownload(Context context, String message) {
        try {
            deleteFile(getPartialFile(context));
        } catch (Exception ignored) {
        }
        saveStatus(context, "failed", message);
    }

    // Reconciles the stored state with the installed version and files left on disk.
    public static UpdateState loadUpdateState(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String status = prefs.getString(KEY_STATUS, "idle");
            String message = prefs.getString(KEY_MESSAGE, "");
            UpdateRelease stored = null;
            try {
                String json = prefs.getString(KEY_RELEASE, "");
                stored = json.isEmpty() ? null : UpdateRelease.parse(json);
                // Falls back to the stored release's code, and 0 means the check below compares
                // names instead. For example, target 42 with installed code 42 counts as
                // installed.
                long targetVersion = prefs.getLong(KEY_VERIFIED_VERSION_CODE,
                        stored == null ? 0 : stored.versionCode);
                if (stored != null) {
                    boolean installed;
                    if (targetVersion > 0) {
                        installed = getInstalledVersionCode(appContext) >= targetVersion;
                    } else {
                        installed = DownloadSecurity.compareVersions(
                                getInstalledVersionName(appContext), stored.versionName) >= 0;
                    }
                    // Once the target is installed, both update files are deleted (errors ignored)
                    // and the status becomes installed. This happens only once, because the check
                    // skips a status that is already installed.
                    if (installed && !"installed".equals(status)) {
                        try {
                            deleteFile(getPartialFile(appContext));
                            deleteFile(getApkFile(appContext));
                        } catch (Exception ignored) {
                        }
                        status = "installed";
                        message = "已安装新版本";
                        saveStatus(appContext, status, message);
                    }
                }
                // ownerId is regenerated in every process. A downloading or verifying record owned
                // by another id therefore means the process that wrote it is gone, so its partial
                // file is discarded.
                boolean downloadInterrupted = ("downloading".equals(status)
                        || "verifying".equals(status))
                        && !ownerId.equals(prefs.getString(KEY_OWNER, ""));
                if (downloadInterrupted) {
                    try {
                        deleteFile(getPartialFile(appContext));
                    } catch (Exception ignored) {
                    }
                    status = "failed";
                    message = "上次下载被系统中断，请重新下载";
                    saveStatus(appContext, status, message);
                }
                // An install started by an earlier process gets an unknown outcome, so the record
                // goes back to ready for the user to confirm again.
                if ("installing".equals(status) && !ownerId.equals(prefs.getString(KEY_OWNER, ""))) {
                    status = "ready";
                    message = "安装尚未完成，请再次确认安装";
                    saveStatus(appContext, status, message);
                }
                // Runs after the step above, so a record just reset to ready is still checked. A
                // ready or installing state without a stored release or an APK file on disk
                // becomes failed.
                if (("ready".equals(status) || "installing".equals(status))
                        && (stored == null || !getApkFile(appContext).isFile())) {
                    status = "failed";
                    message = "已下载的更新包不存在，请重新下载";
                    saveStatus(appContext, status, message);
                }
            } catch (Exception e) {
                status = "failed";
                message = "更新状态异常，请重新下载";
                saveStatus(appContext, status, message);
            }
            // Read after reconciliation. The saveStatus calls above keep the downloaded and total
            // counts, so this value is recomputed unchanged.
            int progress = prefs.getInt(KEY_PROGRESS, 0);
            return new UpdateState(status, message, progress, stored);
        }
    }

    /**
     * Returns 2 when nothing is ready to install, 1 when the install permission is still needed,
     * and 0 once verification has been started.
     */
    public static int startInstall(Activity activity) {
        UpdateState state = loadUpdateState(activity);
        if (!"ready".equals(state.status) || state.release == null) return 2;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            saveStatus(activity, "ready", "请允许 VsTool 安装应用，然后返回确认安装");
            return 1;
        }
        Context appContext = activity.getApplicationContext();
        UpdateRelease release = state.release;
        // A weak reference lets the background thread run without keeping the activity alive.
        WeakReference<Activity> reference = new WeakReference<>(activity);
        synchronized (lock) {
            String status = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(KEY_STATUS, "idle");
            // loadUpdateState released the lock, so the status is checked again under it. A
            // concurrent second call then sees installing and returns 2, which means only one
            // verification thread is started.
            if (!"ready".equals(status)) return 2;
            saveStatus(appContext, "installing", "正在校验更新包");
        }
        new Thread(new DispatchTask(appContext, release, reference, 2), "verify-app-update").start();
        return 0;
    }

    /**
     * Opens the per-app install-from-unknown-sources screen. If no activity can handle the intent,
     * the state stays ready with a message telling the user to grant the permission by hand.
     */
    public static void openUnknownSourcesSettings(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())),
                    REQUEST_UNKNOWN_SOURCES);
        } catch (Exception e) {
            saveStatus(activity, "ready",
                    "无法打开安装来源设置，请在系统设置允许 VsTool 安装应用");
        }
    }

    public static File getUpdateDirectory(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), UPDATE_DIR);
        // isDirectory is tested first because mkdirs returns false for a directory that already
        // exists. If a plain file sits at that path, the call throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建更新目录");
        }
        return directory;
    }

    public static File getPartialFile(Context context) throws IOException {
        return new File(getUpdateDirectory(context), PARTIAL_FILE);
    }

    public static File getApkFile(Context context) throws IOException {
        return new File(getUpdateDirectory(context), APK_FILE);
    }

    /**
     * A missing file is a no-op; only a failed delete of an existing file throws.
     */
    public static void deleteFile(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("无法清理旧更新包");
    }

    /**
     * Keeps the stored downloaded and total counts, so changing the status leaves the progress
     * value as it was.
     */
    public static void saveStatus(Context context, String status, String message) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        saveProgress(context, status, message,
                prefs.getLong(KEY_DOWNLOADED, 0), prefs.getLong(KEY_TOTAL, 0));
    }

    public static void saveProgress(Context context, String status, String message,
                                    long downloaded, long total) {
        synchronized (lock) {
            // Example: 30,000,000 of 60,000,000 bytes gives 50. A downloaded count above total is
            // capped at 100, and a total of 0 or less gives 0. The multiplication is done in long.
            int progress = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_STATUS, status)
                    .putString(KEY_MESSAGE, message)
                    .putString(KEY_OWNER, ownerId)
                    .putLong(KEY_DOWNLOADED, downloaded)
                    .putLong(KEY_TOTAL, total)
                    .putInt(KEY_PROGRESS, progress)
                    .commit();
        }
    }

    /**
     * Checks run in a fixed order: size, SHA-256, package name, no splits, minSdk, version code,
     * version name (only when versionCode is 0), then signers. Returns the archive's version code;
     * any failure throws IOException.
     */
    public static long verifyApk(Context context, File apk, UpdateRelease release)
            throws IOException {
        DownloadSecurity.checkDownloadSize(apk.length(), release.expectedBytes, -1);
        String actualDigest;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            try (FileInputStream input = new FileInputStream(apk)) {
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            actualDigest = toHex(digest.digest());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("无法计算 APK 校验值", e);
        }
        // An empty declared digest skips this check. Both sides are lowercase hex, because toHex
        // emits lowercase and the release constructor lowercases its value. MessageDigest.isEqual
        // compares the byte arrays without stopping early.
        if (!release.sha256.isEmpty() && !MessageDigest.isEqual(
                actualDigest.getBytes(StandardCharsets.US_ASCII),
                release.sha256.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("APK 的 SHA-256 与云端声明不一致");
        }

        PackageManager packageManager = context.getPackageManager();
        // From API 28 the signing-certificates flag fills signingInfo; older releases use the
        // deprecated signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo;
        PackageInfo installedInfo;
        try {
            archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        } catch (Exception e) {
            throw new IOException("无法读取 APK 签名", e);
        }
        // The archive must parse, and its package must equal both the fixed name and this app's
        // own package name.
        if (archiveInfo == null || archiveInfo.applicationInfo == null
                || !"com.alsatec.luainstaller".equals(archiveInfo.packageName)
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            throw new IOException("更新包不是 VsTool 应用");
        }
        if (archiveInfo.splitNames != null && archiveInfo.splitNames.length > 0) {
            throw new IOException("更新地址必须提供完整的单一 APK");
        }
        if (archiveInfo.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("更新版本不支持当前 Android 系统");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archiveInfo.getLongVersionCode()
                : archiveInfo.versionCode;
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installedInfo.getLongVersionCode()
                : installedInfo.versionCode;
        DownloadSecurity.checkUpdateVersion(
                archiveVersion, installedVersion, release.versionCode);
        // Without a version code, the archive's versionName must match the declared name exactly.
        if (release.versionCode == 0 && DownloadSecurity.compareVersions(
                release.versionName, archiveInfo.versionName) != 0) {
            throw new IOException("下载包版本名称与 T3 云端版本不一致");
        }
        // The signers are compared as sorted hash arrays, so order does not matter. An archive
        // with no signers is rejected even if the installed app reports none.
        String[] archiveSigners = getSignatureHashes(archiveInfo);
        String[] installedSigners = getSignatureHashes(installedInfo);
        if (archiveSigners.length == 0 || !Arrays.equals(archiveSigners, installedSigners)) {
            throw new IOException("更新包签名与当前 VsTool 不一致，拒绝安装");
        }
        return archiveVersion;
    }

    public static long getInstalledVersionCode(Context context) throws IOException {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            throw new IOException("无法读取已安装版本", e);
        }
    }

    public static String getInstalledVersionName(Context context) throws IOException {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new IOException("无法读取已安装版本名称", e);
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] getRawSignatures(PackageInfo info) {
        // A null signingInfo yields null, which getSignatureHashes turns into an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Hashes each certificate with SHA-256 and sorts the results, so that Arrays.equals compares
     * signer sets rather than order.
     */
    public static String[] getSignatureHashes(PackageInfo info) throws IOException {
        Signature[] signatures = getRawSignatures(info);
        if (signatures == null || signatures.length == 0) return new String[0];
        String[] hashes = new String[signatures.length];
        try {
            for (int i = 0; i < signatures.length; i++) {
                hashes[i] = toHex(MessageDigest.getInstance("SHA-256")
                        .digest(signatures[i].toByteArray()));
            }
            Arrays.sort(hashes);
            return hashes;
        } catch (Exception e) {
            throw new IOException("无法检查 APK 签名证书", e);
        }
    }

    /**
     * Example: byte 0xAF is 175 after masking; 175>>>4 is 10 ('a') and 175&15 is 15 ('f'), giving
     * "af". An empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            text[i * 2] = alphabet[value >>> 4];
            text[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(text);
    }

    /**
     * A null or blank message becomes a generic retry hint; longer messages are cut to their first
     * 180 characters.
     */
    public static String getErrorMessage(Exception e) {
        String message = e.getMessage();
        if (message == null || message.trim().isEmpty()) return "请稍后重试";
        return message.length() > 180 ? message.substring(0, 180) : message;
    }
}
