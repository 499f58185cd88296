/*
 * Runs MainActivity against CloudServer with version "2" so that a required-update dialog appears,
 * then drives CloudUpdate's dialog and AppUpdateService to check the download, the hand-off to the
 * system installer, cancelling on exit, the restore-first path and four kinds of refused download.
 * The update state lives in the "app_update" preferences, which status() reads; the dialog polls
 * this state, so waits move the main looper on by 800 ms in each round. setUp signs the installed
 * app with the cloud-apk-key.p12 certificate so that it matches the served APK, and the refusal
 * test signs it again with another key.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.update.CloudUpdate;
import app.update.UpdateManager;
import stubs.cloud.CloudServer;
import stubs.pm.ShadowArchivePackageManager;

/** A required update is downloaded, verified and handed to the system installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class AppUpdateTest {
    Application app;
    CloudServer cloud;
    MainActivity activity;
    /**
     * A temp file that a test can fill with its own APK bytes; tearDown deletes it.
     */
    File scratch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.resetCloud();
        cloud = TestDevice.startCloud();
        // The cloud announces version 2, which the dialog text checked in start() names as the
        // required update.
        cloud.version = "2";
        sign("cloud-apk-key.p12", "update");
        // Lets the app ask to install packages, which the install step needs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        scratch = File.createTempFile("update", ".apk");
    }

    @After
    public void tearDown() {
        cloud.stop();
        scratch.delete();
    }

    /** Gives Robolectric's installed app the certificate of a key store in stubs/. */
    void sign(String keyStore, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(CloudServer.STUBS, keyStore))) {
            // Password shared by the key stores in stubs/.
            store.load(in, "changeit".toCharArray());
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        // Replaces the app's signing info with the single certificate under the alias; the
        // signature refusal below shows that a downloaded APK's signer is compared with it.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(store.getCertificate(alias).getEncoded())});
    }

    /** Waits while the update dialog's 800 ms poller runs. */
    static boolean waitPolled(BooleanSupplier condition) throws InterruptedException {
        return TestDevice.waitFor(() -> {
            // Each round idles 800 ms of main-looper time, so the poller runs once before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            return condition.getAsBoolean();
        });
    }

    String status() {
        // Empty until the update flow writes a status.
        return app.getSharedPreferences("app_update", 0).getString("status", "");
    }

    /** Starts the app up to its update dialog. */
    void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // dialogTag becomes "update" once the cloud reply has been handled and the dialog is up.
        assertTrue(TestDevice.waitFor(() -> "update".equals(CloudUpdate.dialogTag)));
        assertNotNull(TestDevice.find(CloudUpdate.dialog.getWindow().getDecorView(), "发现新版本 2，更新后才能继续使用。"));
        // canProceed stays false while the required update is open, so game actions are refused.
        assertFalse(CloudUpdate.canProceed());
    }

    /** Presses the dialog's download button and runs the service it starts. */
    ServiceController<AppUpdateService> download() {
        CloudUpdate.actionButton.performClick();
        // The click only starts the service by intent; Robolectric records the intent without
        // running the service, so the test builds the service itself.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // startCommand(0, 1) means flags 0 and start id 1; the cancel later arrives as start id 2.
        return Robolectric.buildService(AppUpdateService.class, intent).create().startCommand(0, 1);
    }

    void clickDialog(String text) {
        TestDevice.find(CloudUpdate.dialog.getWindow().getDecorView(), text).performClick();
    }

    static String sha256(InputStream in) throws Exception {
        // Hex SHA-256 of every byte in the stream, which must match the format of
        // CloudServer.sha256Of for the assert to compare them.
        return UpdateManager.toHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
    }

    @Test
    public void downloadVerifyAndInstall() throws Exception {
        start();
        download();
        ShadowActivity shadow = shadowOf(activity);
        // status() is the failure message, so a failed download reports its last state.
        assertTrue(status(), waitPolled(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        // 2046 is the request code under which the installer's result returns to the activity.
        assertEquals(2046, install.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        Uri uri = Uri.parse("content://com.alsatec.luainstaller.download/update.apk");
        assertEquals(uri, install.intent.getData());
        // The installer must be granted read access to open the APK through this content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream served = app.getContentResolver().openInputStream(uri)) {
            // The bytes served by the provider have the same hash as the cloud APK, so the file
            // reached the installer unchanged.
            assertEquals(CloudServer.sha256Of(cloud.apk), sha256(served));
        }
        assertEquals("installing", status());
        // The installer came back without installing: the package can be confirmed again.
        shadow.receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        // A cancelled install moves the status from installing back to ready.
        assertEquals("ready", status());
        assertEquals("安装并更新", CloudUpdate.actionButton.getText().toString());
    }

    @Test
    public void exitMidDownloadCancelsIt() throws Exception {
        // 1 MiB (1 << 20 bytes) of random data; seed 1 gives the same bytes on every run.
        byte[] bytes = new byte[1 << 20];
        new Random(1).nextBytes(bytes);
        Files.write(scratch.toPath(), bytes);
        cloud.apk = scratch;
        // A 20 ms pause per chunk slows the transfer so that the exit lands mid-download.
        cloud.chunkDelayMillis = 20;
        start();
        ServiceController<AppUpdateService> service = download();
        SharedPreferences state = app.getSharedPreferences("app_update", 0);
        // Waiting for the first recorded bytes makes sure the cancel comes after the download has
        // started.
        assertTrue(TestDevice.waitFor(() -> state.getLong("downloaded", 0) > 0));
        // 28 is the id of the progress notification, and its first action is the cancel button.
        Notification progress = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(28);
        assertEquals("取消下载", progress.actions[0].title.toString());

        clickDialog("退出软件");
        assertTrue(activity.isFinishing());
        // Exiting stops the download by sending a cancel_update intent to the service.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("cancel_update", cancel.getAction());
        // The same service instance gets the cancel as start id 2.
        service.withIntent(cancel).startCommand(0, 2);
        assertTrue(TestDevice.waitFor(() -> service.get().finished));
        assertEquals("cancelled", status());
        assertEquals("已取消下载，可重新下载", state.getString("message", ""));
        // Fewer than all 1,048,576 bytes arrived, and the partial file was removed.
        assertTrue(state.getLong("downloaded", 0) < bytes.length);
        assertFalse(UpdateManager.getPartialFile(app).exists());
    }

    @Test
    public void restoreFirstOpensTheGamePage() throws Exception {
        // A saved game package gives the restore button a game to open.
        app.getSharedPreferences("state", 0).edit().putString("package", "com.tencent.tmgp.sgame").commit();
        start();
        clickDialog("先恢复游戏备份");
        assertNull(CloudUpdate.dialog);
        // The restore path opens screen 4 with that game at library index 2.
        assertEquals(4, activity.screen);
        assertEquals(2, activity.libraryGameIndex);
        // The poller does not bring the prompt back, and game actions stay refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(CloudUpdate.dialog);
        assertFalse(CloudUpdate.canProceed());
    }

    /** Downloads again and expects the app's own failure message, with nothing left on disk. */
    void expectRefused(String message) throws Exception {
        download();
        // The service marks the failure first; the dialog shows the message only after its next
        // poll.
        assertTrue(TestDevice.waitFor(() -> "failed".equals(status())));
        assertTrue(waitPolled(() -> message.equals(CloudUpdate.statusText.getText().toString())));
        // After a failure, the button offers to download again.
        assertEquals("重新下载", CloudUpdate.actionButton.getText().toString());
        assertFalse(UpdateManager.getPartialFile(app).exists());
        // Neither the partial file nor the finished APK is kept.
        assertFalse(UpdateManager.getApkFile(app).exists());
    }

    @Test
    public void refusedDownloadsAreDeleted() throws Exception {
        // The real APK is kept so it can be restored for the later cases.
        File apk = cloud.apk;
        start();
        // The stand-in serves another file than the one it declared.
        cloud.apk = new File(CloudServer.STUBS, "cloud-update.xml");
        // The dialog stays open between cases, so each expectRefused starts a new download from
        // it.
        expectRefused("下载失败：APK 的 SHA-256 与云端声明不一致");
        cloud.apk = apk;
        // The redirect goes to localhost on the server's own port, a host the download refuses to
        // follow.
        cloud.redirect = "https://localhost:" + cloud.port + "/download/update.apk";
        expectRefused("下载失败：下载跳转到未受信任的域名");
        // An empty redirect turns redirects off again.
        cloud.redirect = "";
        // After signing again with the cloud-tls key, the app's certificate no longer matches the
        // APK's signer.
        sign("cloud-tls.p12", "cloud");
        expectRefused("下载失败：更新包签名与当前 VsTool 不一致，拒绝安装");
        // Content-Length past 100 MB (a sparse file).
        try (RandomAccessFile file = new RandomAccessFile(scratch, "rw")) {
            // setLength grows the file without writing data; 100 × 1024 × 1024 + 1 = 104,857,601
            // bytes, one byte past the limit.
            file.setLength(100L * 1024 * 1024 + 1);
        }
        cloud.apk = scratch;
        expectRefused("下载失败：服务器提供的更新包大小与声明不一致或超过 100 MB");
    }
}
