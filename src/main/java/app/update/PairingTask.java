/*
 * Runs one background step of the wireless connection flow for PairingService, chosen by action.
 * Download and discover return early. Pair falls through after success, and any other action goes
 * straight to starting the service if needed, checking permission and connecting the bridge.
 * Checks of the session token are spread between the blocking steps, and every progress and status
 * post carries the same token. Failures are turned into user messages by exception type and by
 * whether pairing had already succeeded.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.alsatec.luainstaller.PairingService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLHandshakeException;

public final class PairingTask implements Runnable {

    public final PairingService service;
    public final long token;
    /**
     * download, discover and pair are handled specially, and any other value skips to starting and
     * connecting.
     */
    public final String action;
    public final int sequence;
    public final String code;
    /**
     * port is the pairing port and is checked only by pair. connectionPort is passed when starting
     * the service.
     */
    public final int port;
    public final int connectionPort;

    public PairingTask(PairingService service, long token, String action, int sequence, String code, int port, int connectionPort) {
        this.service = service;
        this.token = token;
        this.action = action;
        this.sequence = sequence;
        this.code = code;
        this.port = port;
        this.connectionPort = connectionPort;
    }

    @Override
    public final void run() {
        // 配对已完成后，之后的失败不再按配对失败提示
        boolean paired = false;
        try {
            // checkToken runs around each blocking step. Whatever it throws lands in the catch
            // below, which stays silent once the token no longer matches the session.
            PairingService.checkToken(token);
            if ("download".equals(action)) {
                service.downloadShizuku(token);
                service.postStatus(token, 10, "下载完成，点击安装", false);
                return;
            }
            if ("discover".equals(action)) {
                service.postProgress(token, "在系统中开启无线调试，再点“使用配对码配对设备”；保持配对窗口打开，在通知栏输入六位配对码。", 1);
                // After discovery (arguments true and 90), the window gets 90000 ms. The deadline
                // and a PairingWindowExpiry posted with the same delay both use that span.
                int discoveredPort = PairingSession.discoverPort(service, true, 90);
                PairingService.checkToken(token);
                PairingService.port = discoveredPort;
                PairingService.deadline = SystemClock.elapsedRealtime() + 90000;
                service.postProgress(token, "已找到配对窗口，请在通知栏输入六位配对码。配对端口：" + discoveredPort, 2);
                service.mainHandler.postDelayed(new PairingWindowExpiry(service, token, sequence), 90000);
                return;
            }
            if ("pair".equals(action)) {
                // These validation IOExceptions carry Chinese text, so the generic pair-failure
                // text below leaves them unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    throw new IOException("Android 10 及以下请先在 Shizuku 中通过电脑 ADB 或 Root 启动");
                }
                if (code == null || !code.matches("[0-9]{6}") || port < 1 || port > 65535) {
                    throw new IOException("请填写当前配对窗口里的配对端口和六位配对码");
                }
                service.postProgress(token, "正在确认配对…", 3);
                try {
                    // adoptConnection registers the session under this token. The finally clears
                    // adbConnection only while lastToken is still this run's, which leaves a newer
                    // run's connection alone.
                    try (PairingSession pairingSession = new PairingSession(service)) {
                        service.adoptConnection(token, pairingSession);
                        pairingSession.pair(port, code);
                    }
                } finally {
                    if (service.lastToken == token) {
                        service.adbConnection = null;
                    }
                }
                PairingService.checkToken(token);
                // The paired flag is kept in the wireless preferences. Zeroing port and deadline
                // ends the pairing window.
                paired = true;
                service.getSharedPreferences("wireless", Context.MODE_PRIVATE).edit().putBoolean("paired", true).apply();
                PairingService.port = 0;
                PairingService.deadline = 0L;
            }
            PairingService.checkToken(token);
            // Start-up is skipped when ServiceBridge already reports the service running.
            // StartProgressConsumer relays start messages as progress step 4.
            boolean running = ServiceBridge.isRunning();
            if (!running) {
                PairingSession.startShizuku(service, new StartProgressConsumer(service, token), connectionPort, new PairingListener(service, token));
                if (service.lastToken == token) {
                    service.adbConnection = null;
                }
            }
            PairingService.checkToken(token);
            // The permission check is limited to 2500 ms. Any result other than PERMISSION_GRANTED
            // ends with status 5 asking the user to authorize, not with an error.
            if (((Integer) TaskRunner.runWithTimeout("检查 Shizuku 授权", 2500, new ShizukuCheckCall(3))).intValue() != PackageManager.PERMISSION_GRANTED) {
                service.postStatus(token, 5, "Shizuku 已运行，请点击“授权并连接”，在系统弹窗中允许 VsTool。", false);
                return;
            }
            service.postProgress(token, "Shizuku 已授权，正在检查后台连接…", 4);
            BridgeConnector.connect(service);
            PairingService.checkToken(token);
            service.postStatus(token, 6, "已连接，可返回导入", false);
        } catch (Throwable cause) {
            // Also covers failures that happen before the inner finally runs, still only for the
            // current lastToken.
            if (service.lastToken == token) {
                service.adbConnection = null;
            }
            // Errors from a superseded session are dropped. For the current session, interruption
            // or cancellation also ends without a status.
            if (PairingService.sessionTokens.matches(token)) {
                if (cause instanceof InterruptedException || cause instanceof CancellationException || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Log.w("VsToolConnection", "connection failed action=" + action, cause);
                String message = cause.getMessage();
                // A ShizukuDisconnectedException containing "后台未返回" gets the manager wake-up text, and true is
                // passed as postStatus's last argument.
                boolean isManager = cause instanceof ShizukuDisconnectedException && message != null
                        && message.contains("后台未返回");
                if (isManager) {
                    message = "Shizuku 服务已运行，但后台未返回。请点击“唤醒 Shizuku 管理器并连接”，"
                            + "打开管理器后返回 VsTool；ZUI 等系统请允许 Shizuku 自启动和后台运行。";
                }
                // Auth and TLS handshake failures clear the stored paired flag and ask for a new
                // pairing. This overrides the manager text set above.
                if (cause instanceof AdbAuthException
                        || cause instanceof SSLHandshakeException) {
                    service.getSharedPreferences("wireless", Context.MODE_PRIVATE).edit()
                            .putBoolean("paired", false).apply();
                    message = "无线调试配对授权已失效，请点击“重新配对”，"
                            + "使用系统当前窗口的新配对码。";
                } else if (cause instanceof SocketTimeoutException) {
                    message = "pair".equals(action) && !paired
                            ? "配对窗口没有响应。请保持窗口打开，并使用当前窗口的新端口和配对码。"
                            : "连接端口没有响应。请确认无线调试仍开启；也可在备用连接中填写无线调试首页的当前连接端口。";
                } else if ("pair".equals(action) && !paired && message != null
                        && !message.matches(".*[\\u4e00-\\u9fff].*")) {
                    message = "系统未完成配对，请保持配对窗口打开，使用当前窗口的新端口和配对码；" +
                            "仍失败时可在 Shizuku 中完成首次配对。";
                }
                // Status 7 is used here for failures and also for window expiry. A null message
                // falls back to a generic retry text.
                service.postStatus(token, 7,
                        message == null
                                ? "连接失败，请重试；仍失败时打开 Shizuku 检查服务状态。" : message,
                        isManager);
            }
        }
    }
}
