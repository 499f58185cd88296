/*
 * Exercises ConnectionActivity and PairingService against WirelessDebugging, NsdAnnouncer and
 * ShizukuServerStandIn from the stubs packages. It covers pairing window discovery and expiry,
 * pairing with right and wrong codes, starting Shizuku over adb, resetting a stale pairing,
 * cancelling, and the Shizuku download and install. The service is created once per test but never
 * started by the framework, so deliver hands it each intent the app queued, and await repeats that
 * while polling a condition, then runs one refresh tick. PairingService keeps phase, statusMessage
 * and busy in static fields, which setUp resets and each test reads to follow the task.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.adb.NsdAnnouncer;
import stubs.adb.WirelessDebugging;
import stubs.shizuku.ShizukuServerStandIn;

/** Wireless pairing, starting Shizuku over adb, and the Shizuku download, from ConnectionActivity. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    static final String SHIZUKU = "moe.shizuku.privileged.api";
    /**
     * The adb shell is expected to receive exactly "sh" followed by this path when Shizuku is
     * started.
     */
    static final File START_SCRIPT = new File("/storage/emulated/0/Android/data/" + SHIZUKU + "/start.sh");

    Application app;
    WirelessDebugging device;
    ConnectionActivity activity;
    ServiceController<PairingService> controller;
    /**
     * volatile because shizukuStarter assigns it on the thread that serves the adb shell, while
     * the test thread reads it.
     */
    volatile ShizukuServerStandIn server;
    /**
     * Every announcer a test creates is kept here so tearDown can stop it.
     */
    final List<NsdAnnouncer> announcers = new ArrayList<>();
    /**
     * Incremented per delivered intent, so each onStartCommand call gets a new, rising start id,
     * as the system assigns them.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service's state is static and outlives the previous test's service.
        PairingService.phase = 0;
        PairingService.statusMessage = "";
        device = WirelessDebugging.start(120_000L);
        // The adbd stand-in runs start.sh through the shell stand-in; when it succeeds, the server starts.
        WirelessDebugging.shizukuStarter = () -> {
            try {
                server = ShizukuServerStandIn.start(app);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // Only create() runs here; start commands arrive later through deliver, one per intent the
        // app queued.
        controller = Robolectric.buildService(PairingService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (NsdAnnouncer announcer : announcers) announcer.stop();
        device.close();
        WirelessDebugging.shizukuStarter = null;
        // server is set only when the start script succeeded and shizukuStarter ran, so tests that
        // never start Shizuku leave it null.
        if (server != null) server.stop();
        TestDevice.clean(SHIZUKU);
    }

    /** Shizuku is installed and the connection center is open. */
    void openCenter() throws Exception {
        TestDevice.installGame(app, SHIZUKU);
        // Two echo lines play a start script's output; in the pair-and-start test this script
        // leads to a running server.
        Files.write(START_SCRIPT.toPath(), "echo info: start.sh begin\necho info: shizuku_starter exit with 0\n".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
    }

    /** Hands the service every intent the app started, as the system does. */
    void deliver() {
        // Drains the started-service queue, since each getNextStartedService call removes one
        // intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    boolean await(BooleanSupplier condition) throws InterruptedException {
        // Delivering inside the polled condition picks up intents queued while waiting, not only
        // those present when await began.
        boolean met = TestDevice.waitFor(() -> {
            deliver();
            return condition.getAsBoolean();
        });
        // One refresh tick after the wait lets the screen copy the service's new state into its
        // views before the caller asserts on them.
        tick();
        return met;
    }

    /** One turn of the screen's once-a-second refresh loop. */
    void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void announce(String type, int port) {
        announcers.add(NsdAnnouncer.announce(type, port, 60_000L));
    }

    boolean paired() {
        // Mode 0 is MODE_PRIVATE; "paired" in the "wireless" file is the flag the service saves
        // after a successful pairing.
        return app.getSharedPreferences("wireless", 0).getBoolean("paired", false);
    }

    /** "首次配对" with notifications allowed, until the pairing window is found. */
    void openPairingWindow() throws Exception {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        announce(NsdAnnouncer.PAIRING, device.pairingPort());
        activity.pairButton.performClick();
        // Phase 2 is the state the tests expect once the announced pairing port has been found.
        assertTrue(await(() -> PairingService.phase == 2));
    }

    @Test
    public void discoverShowsThePortUntilTheWindowExpires() throws Exception {
        openCenter();
        announce(NsdAnnouncer.PAIRING, device.pairingPort());
        activity.pairButton.performClick();
        // SDK 33+: the code is typed in the notification, so its permission is asked first.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Plays the system's answer by hand; grant result 0 is PERMISSION_GRANTED, after which the
        // click's work continues.
        activity.onRequestPermissionsResult(5, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});

        assertTrue(await(() -> PairingService.phase == 2));
        String port = String.valueOf(device.pairingPort());
        assertEquals(port, activity.pairingPortInput.getText().toString());
        assertEquals("等待输入配对码", activity.statusText.getText().toString());
        // Notification 410 carries the pairing prompt with the port and the inline reply action
        // whose result key is "code".
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(410);
        assertEquals("已找到配对窗口，请在通知栏输入六位配对码。配对端口：" + port,
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("输入配对码", notification.actions[0].title.toString());
        assertEquals("code", notification.actions[0].getRemoteInputs()[0].getResultKey());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        // 85 s after discovery the window is still open.
        assertEquals(2, PairingService.phase);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 90 s in total the phase is 7 with the expiry message, so expiry falls between 85
        // and 90 s after the window was found.
        assertEquals(7, PairingService.phase);
        assertEquals("配对窗口已过期，请点击“首次配对”重新打开新的窗口。", PairingService.statusMessage);
        assertFalse(PairingService.busy);
        // Port 0 means the service no longer holds the expired window's port.
        assertEquals(0, PairingService.currentPort());
    }

    @Test
    public void pairAndStartSavesThePairingAndEndsConnected() throws Exception {
        openCenter();
        announce(NsdAnnouncer.CONNECT, device.connectPort());
        openPairingWindow();
        // device.code is the pairing code the device accepts.
        activity.pairingCodeInput.setText(device.code);
        activity.pairAndStartButton.performClick();
        assertTrue(await(() -> !PairingService.busy));
        assertTrue(paired());
        // Exactly one key stored on the device shows that the pairing added the app's key once.
        assertEquals(1, device.keyStore.size());
        // The adb shell ran a single command, the start script.
        assertEquals("[sh " + START_SCRIPT + "]", device.commands.toString());
        assertNotNull(server);
        assertEquals("Shizuku 已运行，请点击“授权并连接”，在系统弹窗中允许 VsTool。", PairingService.statusMessage);
        assertEquals("授权并连接", activity.primaryButton.getText().toString());

        activity.primaryButton.performClick();
        // Phase 6 is the connected state reached after "authorize and connect".
        assertTrue(await(() -> PairingService.phase == 6 && !PairingService.busy));
        assertEquals("已连接，可返回导入", PairingService.statusMessage);
        assertEquals("已连接 · 可以导入", activity.statusText.getText().toString());
    }

    @Test
    public void wrongCodeOrDeadPortIsRefusedWithoutPairing() throws Exception {
        openCenter();
        openPairingWindow();
        // The inline reply of the notification, as the system sends it.
        Notification.Action reply = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(410).actions[0];
        Intent fillIn = new Intent();
        Bundle typed = new Bundle();
        // Picks a six-digit code that always differs from device.code, whatever that code is.
        typed.putCharSequence("code", device.code.equals("000000") ? "111111" : "000000");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        // Sending the reply's PendingIntent with the fill-in intent is how the system delivers
        // typed text under the "code" key.
        reply.actionIntent.send(app, 0, fillIn);
        assertTrue(await(() -> !PairingService.busy));
        String refused = "系统未完成配对，请保持配对窗口打开，使用当前窗口的新端口和配对码；仍失败时可在 Shizuku 中完成首次配对。";
        assertEquals(7, PairingService.phase);
        assertEquals(refused, PairingService.statusMessage);
        assertFalse(paired());
        assertTrue(device.keyStore.isEmpty());

        int dead;
        // Binding port 0 and closing at once leaves a loopback port with no listener, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = socket.getLocalPort();
        }
        activity.pairingPortInput.setText(String.valueOf(dead));
        activity.pairingCodeInput.setText(device.code);
        activity.pairAndStartButton.performClick();
        assertTrue(await(() -> !PairingService.busy));
        // A refused connection gives the same message as a wrong code, and no pairing is saved.
        assertEquals(refused, PairingService.statusMessage);
        assertFalse(paired());
    }

    @Test
    public void connectWithAnUnknownKeyResetsThePairing() throws Exception {
        openCenter();
        // Marks the app as paired while the device's keyStore stays empty, so the device rejects
        // the connection for an unknown key.
        app.getSharedPreferences("wireless", 0).edit().putBoolean("paired", true).apply();
        // The manual connection port ("备用连接"), which adbd's stand-in serves but for a key it never paired.
        TestDevice.find(activity.getWindow().getDecorView(), "找不到设备？备用连接").performClick();
        assertEquals(View.VISIBLE, activity.connectionDetails.getVisibility());
        activity.connectionPortInput.setText(String.valueOf(device.connectPort()));
        activity.usePortButton.performClick();
        // After that rejection the service clears the saved flag and the pair button goes back to
        // "首次配对".
        assertTrue(await(() -> !PairingService.busy && PairingService.phase == 7));
        assertEquals("无线调试配对授权已失效，请点击“重新配对”，使用系统当前窗口的新配对码。", PairingService.statusMessage);
        assertFalse(paired());
        assertEquals("首次配对", activity.pairButton.getText().toString());
    }

    @Test
    public void cancelMidwayEndsCleanlyAndStaleTasksChangeNothing() throws Exception {
        openCenter();
        // sleep 20 keeps the start command running long enough to read its output and cancel
        // mid-task.
        Files.write(START_SCRIPT.toPath(), "echo info: waiting for server\nsleep 20\n".getBytes(StandardCharsets.UTF_8));
        announce(NsdAnnouncer.CONNECT, device.connectPort());
        openPairingWindow();
        activity.pairingCodeInput.setText(device.code);
        activity.pairAndStartButton.performClick();
        // The start command's output reaches the status line while it runs.
        assertTrue(await(() -> "info: waiting for server".equals(PairingService.statusMessage)));
        assertEquals(4, PairingService.phase);
        // The first window's expiry comes due while the newer task runs: it changes nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(4, PairingService.phase);
        assertTrue(PairingService.busy);

        activity.cancelButton.performClick();
        assertTrue(await(() -> !PairingService.busy));
        assertEquals(8, PairingService.phase);
        assertEquals("已取消，可重新连接", PairingService.statusMessage);
        // The adb connection is closed: adbd's side of it ends.
        assertTrue(TestDevice.waitFor(device.sockets::isEmpty));

        // A new discovery runs after the cancelled task has returned; nothing of the old one reaches it.
        activity.pairButton.performClick();
        assertTrue(await(() -> PairingService.phase == 2));
        // The half-second sleep and tick give leftover work of the cancelled task time to land;
        // phase, busy and port must still belong to the new discovery.
        Thread.sleep(500L);
        tick();
        assertEquals(2, PairingService.phase);
        assertTrue(PairingService.busy);
        assertEquals(device.pairingPort(), PairingService.currentPort());
    }

    @Test
    public void downloadEndsInTheAppsMessageAndInstallServesTheApk() throws Exception {
        activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertEquals("下载并安装 Shizuku", activity.primaryButton.getText().toString());
        // The default ProxySelector is JVM-wide, so it is saved here and restored in finally to
        // leave later tests unaffected.
        ProxySelector system = ProxySelector.getDefault();
        int dead;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = socket.getLocalPort();
        }
        // Every HTTP(S) connection goes to a closed loopback port: no DNS, no outside address.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", dead)));
        try {
            activity.primaryButton.performClick();
            assertTrue(await(() -> !PairingService.busy && PairingService.phase == 7));
        } finally {
            ProxySelector.setDefault(system);
        }
        // The failed download ends in the verification-failure message and leaves no shizuku.apk
        // behind.
        assertEquals("安装包校验失败，请重新下载", PairingService.statusMessage);
        assertFalse(new File(app.getFilesDir(), "shizuku.apk").exists());

        byte[] apk = "stand-in apk".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(app.getFilesDir(), "shizuku.apk").toPath(), apk);
        // With the file present and installs allowed, one tick changes the primary button to "安装
        // Shizuku".
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tick();
        assertEquals("安装 Shizuku", activity.primaryButton.getText().toString());
        activity.primaryButton.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://com.alsatec.luainstaller.download/shizuku.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(uri, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the package installer open the content URI; the provider then serves
        // exactly the bytes written above.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
             InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Opening the same URI for writing must throw FileNotFoundException.
        try {
            app.getContentResolver().openFileDescriptor(uri, "w");
            fail("written through the provider");
        } catch (FileNotFoundException expected) {
        }
    }
}
