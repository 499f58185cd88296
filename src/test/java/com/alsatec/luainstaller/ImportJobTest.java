/*
 * Runs import, restore and launch from MainActivity in each access mode, and cancels an import
 * while it is running. A CloudServer is started before every test. Clicks find views by their
 * text. The ImportService intent the activity starts is taken from the shadow application and
 * started by hand with buildService. Results are read from the "state" preferences, notification
 * 11, the backup's previous.sha record, and either the launches file under TestDevice.STATE or, in
 * mode 2, the next started activity. Each flow must call open first, because it chooses the mode,
 * installs the game, grants access and sets the activity field that click relies on.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.update.AccessModeInfo;
import app.update.DownloadSecurity;
import app.update.GameDirectory;
import app.update.SafImporter;
import app.update.StagedFiles;
import stubs.cloud.CloudServer;
import stubs.os.ShadowDeviceOs;
import stubs.saf.ExternalStorageProvider;
import stubs.shizuku.ShizukuServerStandIn;

/** From the main screen: import, restore and launch in each access mode, and a cancel mid-import. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceOs.class)
public class ImportJobTest {
    /**
     * CN is the region game used by the region-import and cancel tests.
     */
    static final String CODEV = "com.tencent.tmgp.codev", UAM = "com.tencent.mf.uam", SGAME = "com.tencent.tmgp.sgame", CN = "com.example.game.cn";
    /**
     * restore compares the file with this exact text after putting the backup back.
     */
    static final byte[] ORIGINAL = "original game file".getBytes(StandardCharsets.UTF_8);
    Application app;
    CloudServer cloud;
    ShizukuServerStandIn shizuku;
    MainActivity activity;
    ServiceController<ImportService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ImportService.importing = false; // an import a failed test left running does not block the next
        TestDevice.clean(CODEV, UAM, SGAME, CN);
        cloud = TestDevice.startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
        if (shizuku != null) shizuku.stop();
        TestDevice.clean(CODEV, UAM, SGAME, CN);
    }

    @Test
    public void rootImportsRestoresAndLaunches() throws Exception {
        // Each game's backup folder is named by its package with a "_0" suffix, for user 0.
        importRestoreLaunch(1, SGAME, "王者荣耀", 2, new File("/data/local/tmp/vstool_auto_root_v1/" + SGAME + "_0"));
    }

    @Test
    public void shizukuImportsRestoresAndLaunches() throws Exception {
        // The stand-in's shell runs as this machine's uid 0, so the bridge takes Shizuku's root base.
        importRestoreLaunch(0, UAM, "暗区突围", 4, new File("/data/local/tmp/vstool_auto_shizuku_root_v1/" + UAM + "_0"));
    }

    @Test
    public void dataDirectImportsRestoresAndLaunches() throws Exception {
        // In mode 2 the backup lives in the app's own files directory rather than under a device
        // path.
        importRestoreLaunch(2, CODEV, "无畏契约", 3, new File(app.getFilesDir(), "saf_backup/" + CODEV + "_0"));
    }

    @Test
    public void rootCancelMidImportKeepsTheBackup() throws Exception {
        cancelRegionImport(1, new File("/data/local/tmp/vstool_auto_root_v1/" + CN + "_0"));
    }

    @Test
    public void dataDirectCancelFromTheMainScreenKeepsTheBackup() throws Exception {
        cancelRegionImport(2, new File(app.getFilesDir(), "saf_backup/" + CN + "_0"));
    }

    /**
     * backup is the game's first-backup folder, and its previous.sha must hold the original's hash
     * after the import.
     */
    void importRestoreLaunch(int mode, String pkg, String title, int brand, File backup) throws Exception {
        File target = open(mode, pkg);
        startImport("选择游戏", title, "自动导入");
        SharedPreferences state = app.getSharedPreferences("state", 0);
        // "last" joins the brand's display name, the game title and the user number into one
        // status line.
        assertEquals("文件已导入 · " + DownloadSecurity.getDisplayName(brand) + " · " + title + " · 用户 0", state.getString("last", ""));
        // The four values are compared as one list, so a failure shows all of them together.
        assertEquals(Arrays.asList(true, brand, pkg, 0), Arrays.asList(state.getBoolean("verified", false), state.getInt("brand", -1),
                state.getString("package", ""), state.getInt("user", -1)));
        assertEquals(DownloadSecurity.getHash(brand), StagedFiles.sha256Hex(target));
        // The record is trimmed before comparison so that a trailing line break does not matter.
        assertEquals(sha(ORIGINAL), read(new File(backup, "previous.sha")).trim());
        assertEquals("正在导入" + title, notificationText());
        // Count 1: the import itself added the first line to the launches file.
        assertLaunched(mode, pkg, 1);

        restore(target);

        // Launch: without the game folder the app offers to start the game (ActivityTask kind 1).
        if (mode == 2) return; // Data direct offers a new grant instead; its launch is the import's own.
        // Deleting the game folder makes the next import click offer to launch the game instead of
        // importing.
        TestDevice.deleteTree(target.getParentFile());
        click("自动导入");
        assertTrue(TestDevice.waitFor(() -> dialogWith("启动游戏")));
        clickDialog();
        assertTrue(TestDevice.waitFor(() -> activity.statusText.getText().toString().startsWith("请完成游戏资源下载")));
        // Count 2: the launch from the dialog added the second line.
        assertLaunched(mode, pkg, 2);
    }

    @Test
    public void dataDirectRegionImportRunsItsMinute() throws Exception {
        File target = startRegionImport(2);
        // The region version's file is rewritten for a minute of the device clock while the game starts.
        assertTrue(TestDevice.waitFor(() -> {
            // Each poll advances the main looper by one second of clock, so the minute the import
            // runs for passes inside waitFor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !ImportService.importing;
        }));
        SharedPreferences state = app.getSharedPreferences("state", 0);
        // The region import's status line shows the display name of brand 0, used below in the
        // payload hash.
        assertEquals("文件已导入 · vstool · 国服 · 用户 0", state.getString("last", ""));
        // A positive writes count shows the rewrites ran before the import ended.
        assertTrue(state.getBoolean("verified", false) && state.getInt("writes", 0) > 0);
        assertEquals(DownloadSecurity.getHash(0), StagedFiles.sha256Hex(target));
        assertLaunched(2, CN, 1);
    }

    File startRegionImport(int mode) throws Exception {
        File target = open(mode, CN);
        click("选择游戏");
        // The region game is reached through a group entry and then the region.
        click("国服 · 国际服 · 亚服");
        click("国服");
        click("自动导入");
        service = Robolectric.buildService(ImportService.class, nextService()).create().startCommand(0, 1);
        // The prefix in the notification text shows that the import is running before the cancel
        // is sent.
        assertTrue(TestDevice.waitFor(() -> notificationText().startsWith("自动导入 · ")));
        return target;
    }

    void cancelRegionImport(int mode, File backup) throws Exception {
        File target = startRegionImport(mode);
        Intent stop;
        if (mode == 1) {
            // The notification's cancel action.
            stop = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        } else {
            // The main screen's cancel button and its confirmation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(activity.cancelButton.isShown());
            click("取消导入");
            assertTrue(TestDevice.waitFor(() -> dialogWith("取消导入")));
            clickDialog();
            stop = nextService();
        }
        assertEquals("stop", stop.getAction());
        // The stop intent goes to the same running service, with startId 2.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(TestDevice.waitFor(() -> !ImportService.importing));
        SharedPreferences state = app.getSharedPreferences("state", 0);
        assertEquals("已取消", state.getString("last", ""));
        // A default of true ensures that a missing key fails the check, so the import must have
        // written false.
        assertEquals(false, state.getBoolean("verified", true));
        // The file is the original or the payload the import wrote; the first backup holds the original and puts it back.
        assertTrue(Arrays.asList(sha(ORIGINAL), DownloadSecurity.getHash(0)).contains(StagedFiles.sha256Hex(target)));
        assertEquals(sha(ORIGINAL), read(new File(backup, "previous.sha")).trim());
        // After the cancel, a restore still brings the original back from the first backup.
        restore(target);
    }

    /** Restore: the confirmation dialog's "恢复" runs RestoreTask, which puts the first backup back. */
    void restore(File target) throws Exception {
        click("恢复备份");
        assertTrue(TestDevice.waitFor(() -> dialogWith("恢复")));
        clickDialog();
        // The restore runs off the main thread, so its "已恢复" status is polled for.
        assertTrue(TestDevice.waitFor(() -> "已恢复".equals(app.getSharedPreferences("state", 0).getString("last", ""))));
        assertEquals("original game file", read(target));
    }

    /** The game's target file: the game installed with its original file, the access mode chosen, the main screen open and the cloud check passed. */
    File open(int mode, String pkg) throws Exception {
        // The mode is set, and the grants below are made, before the activity is built.
        AccessModeInfo.setMode(app, mode);
        File target = new File(TestDevice.installGame(app, pkg), DownloadSecurity.getTargetName(new GameDirectory(pkg, 0)));
        Files.write(target.toPath(), ORIGINAL);
        // Mode 0 starts the bridge server with its permission granted. Mode 2 registers the
        // provider and persists a read/write tree grant. Mode 1 needs neither step here.
        if (mode == 0) {
            shizuku = ShizukuServerStandIn.start(app);
            shizuku.permissionGranted = true;
        } else if (mode == 2) {
            Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
            SafImporter.appContext = app;
            SafImporter.persistGrant(new GameDirectory(pkg, 0), DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                    "primary:Android/data/" + pkg + "/files"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestDevice.waitForCloud());
        return target;
    }

    void startImport(String... clicks) throws Exception {
        for (String text : clicks) click(text);
        // A started service does not run here by itself, so the intent the activity sent is built
        // into a service and given startId 1.
        service = Robolectric.buildService(ImportService.class, nextService()).create().startCommand(0, 1);
        assertTrue(TestDevice.waitFor(() -> !ImportService.importing));
    }

    Intent nextService() throws Exception {
        // A one-element array lets the lambda store the intent it polled.
        Intent[] started = new Intent[1];
        assertTrue(TestDevice.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null));
        // Checks that the started component is ImportService and not some other service.
        assertEquals(ImportService.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    void assertLaunched(int mode, String pkg, int count) throws Exception {
        // Mode 2 launches through startActivity with component pkg/.Main. The other modes add a
        // line of the form "0 pkg/pkg.Main" to the launches file.
        if (mode == 2) {
            Intent launch = shadowOf(app).getNextStartedActivity();
            assertEquals(pkg + "/.Main", launch.getComponent().flattenToShortString());
            return;
        }
        List<String> launches = Files.readAllLines(new File(TestDevice.STATE, "launches").toPath());
        assertEquals(count, launches.size());
        assertEquals("0 " + pkg + "/" + pkg + ".Main", launches.get(count - 1));
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11);
    }

    String notificationText() {
        Notification notification = notification();
        // An empty string is returned when no notification is posted, so the startsWith polls wait
        // instead of throwing.
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static boolean dialogWith(String positive) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // contentEquals compares with the button's CharSequence text, whatever its class.
        return dialog != null && dialog.isShowing() && positive.contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    static void clickDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void click(String text) {
        // Idling half a second first lets earlier clicks update the screen before the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View view = TestDevice.find(activity.getWindow().getDecorView(), text);
        // A view that is not found fails with the searched text as the message, instead of a
        // NullPointerException in the loop.
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String sha(byte[] data) throws Exception {
        // The hex form matches what sha256Hex gives for files, so hashes of bytes and hashes of
        // files can be compared.
        return StagedFiles.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(data));
    }
}
