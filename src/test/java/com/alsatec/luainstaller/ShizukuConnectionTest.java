/*
 * Runs ConnectionActivity and MainActivity against a ShizukuServerStandIn started fresh before
 * each test. It checks the connection center's state badge, the permission request flow, waking
 * the Shizuku manager, the manual port, diagnostics copying, cancelling a connect task and
 * MainActivity's permission request. shows advances the main looper one second per poll until the
 * badge has the wanted text. startPairing builds PairingService from the first intent the screen
 * queued and runs one start command, keeping the controller so tearDown can destroy it.
 * PairingService's static status and phase are reset in setUp because they outlive the previous
 * test's service.
 */
package com.alsatec.luainstaller;

import static com.alsatec.luainstaller.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.update.BridgeConnector;
import stubs.shizuku.ShizukuServerStandIn;

/** The connection center (ConnectionActivity) and MainActivity's permission request, with the Shizuku server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShizukuConnectionTest {
    Application app;
    ShizukuServerStandIn server;
    ServiceController<PairingService> pairing;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ShizukuServerStandIn.start(app);
        PairingService.statusMessage = "";
        PairingService.phase = 0;
    }

    @After
    public void tearDown() {
        // pairing is only set by startPairing; tests that never start the service leave it null.
        if (pairing != null) pairing.destroy();
        server.stop();
    }

    /** Taps the clickable view that holds the text, as a user would. */
    static void tap(View root, String text) {
        View view = TestDevice.find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Lets the screen's once-a-second refresh loop run until its status badge shows the text. */
    static boolean shows(ConnectionActivity a, String status) throws InterruptedException {
        return waitFor(() -> {
            // Each poll advances a second of looper time, letting the refresh loop run once, while
            // waitFor retries in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return status.contentEquals(a.statusText.getText());
        });
    }

    /** Starts PairingService with the intent the screen sent, as the system would. */
    Intent startPairing() throws InterruptedException {
        Intent[] sent = new Intent[1];
        // The one-slot array lets the lambda hand back the intent it found; waitFor retries until
        // the screen has queued a service start.
        assertTrue(waitFor(() -> (sent[0] = shadowOf(app).getNextStartedService()) != null));
        // Flags 0 and start id 1; the controller is kept so a later cancel intent reaches the same
        // service.
        pairing = Robolectric.buildService(PairingService.class, sent[0]).create().startCommand(0, 1);
        return sent[0];
    }

    @Test
    public void connectAsksPermissionThenConnects() throws Exception {
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertTrue(shows(a, "第 3 步 · 需要授权"));
        assertEquals("授权并连接", a.primaryButton.getText().toString());
        a.primaryButton.performClick();
        // request 42 is granted by the server; ActivityDispatcher only continues for 42
        assertEquals("connect", startPairing().getAction());
        assertTrue(server.permissionGranted);
        assertTrue(shows(a, "已连接 · 可以导入"));
        assertEquals("已连接。返回选择游戏即可导入，下次会优先使用当前连接。", a.messageText.getText().toString());
        assertTrue(BridgeConnector.isConnected());
    }

    @Test
    public void refreshLoopShowsEachState() throws Exception {
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertTrue(shows(a, "第 3 步 · 需要授权"));
        // The flag is set directly, with no request from the screen, so the badge moves to
        // "service running, waiting for connection".
        server.permissionGranted = true;
        assertTrue(shows(a, "服务已运行 · 等待后台连接"));
        // connect runs on its own thread so the test thread stays free to advance the looper while
        // the badge updates.
        Thread connect = new Thread(() -> BridgeConnector.connect(app));
        connect.start();
        assertTrue(shows(a, "已连接 · 可以导入"));
        // Stopping the server moves the badge back to step 2; deleting the package then moves it
        // to step 1 with the download button.
        server.stop();
        assertTrue(shows(a, "第 2 步 · 首次配对"));
        assertEquals("首次使用先完成一次系统配对；已有运行的 Shizuku 可以直接连接。", a.messageText.getText().toString());
        shadowOf(app.getPackageManager()).deletePackage(ShizukuServerStandIn.PACKAGE);
        assertTrue(shows(a, "第 1 步 · 安装"));
        assertEquals("下载并安装 Shizuku", a.primaryButton.getText().toString());
    }

    @Test
    public void managerWakeResumesOnReturn() throws Exception {
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ConnectionActivity a = controller.get();
        tap(a.getWindow().getDecorView(), "唤醒 Shizuku 管理器并连接");
        assertEquals(ShizukuServerStandIn.PACKAGE, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("等待从 Shizuku 返回…", a.primaryButton.getText().toString());
        // Pause and stop play leaving for the manager; no service starts while away, and the
        // connect intent is queued only after resume.
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        controller.restart().start().resume();
        assertEquals("connect", startPairing().getAction());
    }

    @Test
    public void manualConnectionPort() throws Exception {
        server.stop();
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        tap(a.getWindow().getDecorView(), "找不到设备？备用连接");
        assertEquals(View.VISIBLE, a.connectionDetails.getVisibility());
        // 70000 is above the highest TCP port, 65535, so the range message appears and no service
        // is started.
        a.connectionPortInput.setText("70000");
        a.usePortButton.performClick();
        assertEquals("请填写无线调试首页“IP 地址和端口”中冒号后的连接端口，范围为 1–65535。", a.messageText.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        a.connectionPortInput.setText("37001");
        a.usePortButton.performClick();
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals("connect", connect.getAction());
        // The valid port travels to the service as the connectionPort int extra of the connect
        // intent.
        assertEquals(37001, connect.getIntExtra("connectionPort", 0));
    }

    @Test
    public void copyDiagnosticsHidesPairingPort() {
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // The message carries a pairing port, which the copied diagnostics must leave out.
        a.showMessage("已找到配对窗口，请在通知栏输入六位配对码。配对端口：37123");
        tap(a.getWindow().getDecorView(), "复制连接诊断");
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("空白注入\nAndroid "));
        // The copy includes the access mode, phase 0 and the current badge state, each on its own
        // line.
        assertTrue(copied, copied.contains("\n访问方式：Shizuku\n连接阶段：0 / 已结束\n状态：服务已运行 · VsTool 待授权\n"));
        // The copied explanation ends with a "window found" phrase in place of the port text.
        assertTrue(copied, copied.endsWith("说明：已找到配对窗口，请在通知栏输入六位配对码。配对窗口已发现"));
        assertFalse(copied.contains("37123"));
        assertEquals("连接诊断已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelEndsConnectionTask() throws Exception {
        server.stop();
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // With the server stopped, the primary button starts a connect task through
        // PairingService.
        a.primaryButton.performClick();
        startPairing();
        // the service runs the connect task: it looks for the wireless debugging port
        assertTrue(shows(a, "正在处理连接"));
        assertEquals(View.VISIBLE, a.cancelButton.getVisibility());
        a.cancelButton.performClick();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("cancel", cancel.getAction());
        // The cancel intent reaches the same service as start id 2, after the connect at id 1.
        pairing.withIntent(cancel).startCommand(0, 2);
        assertTrue(shows(a, "第 2 步 · 首次配对"));
        assertEquals("已取消，可重新连接", a.messageText.getText().toString());
        // The cancel button is hidden again and busy is cleared once the task has ended.
        assertEquals(View.GONE, a.cancelButton.getVisibility());
        assertFalse(PairingService.busy);
    }

    @Test
    public void mainActivityPermissionRequest30() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a.getWindow().getDecorView(), "Shizuku 连接");
        // The status shows the request at once; the grant arrives later, so the next check polls.
        assertEquals("请求 Shizuku 授权", a.statusText.getText().toString());
        // request 30 is granted by the server; ActivityDispatcher kind 1 only takes 30
        assertTrue(waitFor(() -> "已授权 · 导入服务待连接".contentEquals(a.statusText.getText())));
        assertTrue(server.permissionGranted);
        assertFalse(a.awaitingAuthorization);
        // No activity is started: the grant is handled on the main screen without opening the
        // connection center.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
