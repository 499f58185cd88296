/*
 * Performs one connection-screen action on a ConnectionActivity, chosen by the kind fixed at
 * construction. Actions toggle detail panels and validate the pairing code and port or the
 * connection port before starting PairingService with a pair or connect action. Others request
 * authorization through TaskRunner with a 2500 ms limit, open settings or the manager app, or copy
 * a diagnostics summary to the clipboard. PairingService's static busy, phase and statusMessage
 * are read as shared state, so most actions are skipped or redirected while another operation is
 * under way.
 */
package app.update;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.alsatec.luainstaller.ConnectionActivity;
import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.PairingService;

public final class ConnectionActionRunnable implements Runnable {
    /**
     * Kinds 0 to 10 each have their own case, and any other value toggles the pairing details
     * panel.
     */
    public final int kind;
    public final ConnectionActivity activity;

    public ConnectionActionRunnable(ConnectionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                View view = activity.connectionDetails;
                view.setVisibility(view.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                return;
            }
            case 1: {
                // While PairingService is busy, a new pairing request is accepted only during its
                // pairing phase.
                if (PairingService.busy && !PairingService.isPairingPhase()) {
                    return;
                }
                String text = activity.pairingCodeInput.getText().toString().trim();
                String portText = activity.pairingPortInput.getText().toString();
                // Port stays 0 unless the trimmed text is one to five digits within 1–65535. For
                // example, "70000" passes the pattern but fails the range check, so 0 marks
                // invalid input.
                int port = 0;
                if (portText != null && portText.trim().matches("[0-9]{1,5}")) {
                    int parsed = Integer.parseInt(portText.trim());
                    if (parsed > 0 && parsed <= 65535) {
                        port = parsed;
                    }
                }
                // The trimmed code must be exactly six digits. The code field is cleared once the
                // request is handed to startServiceSafely.
                if (text.matches("[0-9]{6}") && port != 0) {
                    activity.startServiceSafely(new Intent(activity, PairingService.class)
                            .setAction("pair").putExtra("code", text)
                            .putExtra("port", port));
                    activity.pairingCodeInput.setText("");
                    return;
                } else {
                    activity.showMessage("请填写系统当前配对窗口中的端口和六位配对码。");
                    return;
                }
            }
            case 2: {
                try {
                    // If the check throws, including on timeout, case 3 is posted through the
                    // activity's handler to report it.
                    TaskRunner.runWithTimeout("请求 Shizuku 授权", 2500, new ShizukuCheckCall(1));
                    return;
                } catch (Exception e) {
                    activity.handler.post(new ConnectionActionRunnable(activity, 3));
                    return;
                }
            }
            case 3: {
                // Clears permissionAsked and shows the retry hint only if the activity has not
                // been destroyed.
                if (!activity.isDestroyed()) {
                    activity.permissionAsked = false;
                    activity.showMessage("授权窗口未打开，请打开 Shizuku，确认服务已运行后重试。");
                    return;
                }
                return;
            }
            case 4: {
                // Does nothing while pairing or an import is under way. An exception from
                // ServiceBridge.isRunning counts as not running.
                if (PairingService.busy || ImportService.importing) {
                    return;
                }
                boolean running = false;
                try {
                    running = ServiceBridge.isRunning();
                } catch (Exception ignored) {
                }
                // When the service already runs, no port is needed and autoConnect(true) is used
                // instead of starting PairingService.
                if (running) {
                    activity.autoConnect(true);
                    return;
                }
                String portText = activity.connectionPortInput.getText().toString();
                int port = 0;
                if (portText != null && portText.trim().matches("[0-9]{1,5}")) {
                    int parsed = Integer.parseInt(portText.trim());
                    if (parsed > 0 && parsed <= 65535) {
                        port = parsed;
                    }
                }
                // Port 0 here means empty, non-numeric or out-of-range input, using the same rule
                // as the pairing port.
                if (port == 0) {
                    activity.showMessage("请填写无线调试首页“IP 地址和端口”中冒号后的连接端口，范围为 1–65535。");
                    return;
                } else {
                    activity.startServiceSafely(new Intent(activity, PairingService.class).setAction("connect").putExtra("connectionPort", port));
                    return;
                }
            }
            case 5:
                this.activity.autoConnect(true);
                return;
            case 6: {
                // Below API 30 (Android 11) wireless pairing is not offered, and only a hint is
                // shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    activity.showMessage("Android 10 及以下请在 Shizuku 中通过电脑 ADB 或 Root 启动，再回到这里连接。");
                    return;
                } else if (!activity.isShizukuInstalled()) {
                    activity.installShizuku();
                    return;
                } else {
                    // The pairing panel is shown first. Discovery starts only when nothing is busy
                    // and, on API 33 and up, only with notification permission. Otherwise
                    // notificationPairPending is set and the permission is requested with code 5.
                    activity.pairDetails.setVisibility(View.VISIBLE);
                    if (!PairingService.busy) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            activity.startDiscovery();
                            return;
                        } else {
                            activity.notificationPairPending = true;
                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 5);
                            return;
                        }
                    } else if (PairingService.isPairingPhase()) {
                        activity.openWirelessDebuggingSettings();
                        return;
                    } else {
                        return;
                    }
                }
            }
            case 7: {
                try {
                    // startService is called directly, so any exception it raises is caught and
                    // shown as a cancel failure.
                    activity.startService(new Intent(activity, PairingService.class).setAction("cancel"));
                    return;
                } catch (Exception e) {
                    activity.showMessage("取消失败，请返回后重试。");
                    return;
                }
            }
            case 8:
                this.activity.openWirelessDebuggingSettings();
                return;
            case 9:
                this.activity.openShizukuManager();
                return;
            case 10: {
                StatusInfo status = AccessDetector.detect(activity);
                // A pairing-port phrase followed by digits, with either colon form, is replaced by
                // a fixed phrase, so the copied text contains no port number.
                String maskedStatus = PairingService.statusMessage.replaceAll(
                        "配对端口[：:]\\s*[0-9]+",
                        "配对窗口已发现");
                // The user number is the UID divided by 100000, Android's per-user UID range. For
                // example, UID 1010123 gives user 10.
                String diagnostics = "空白注入\nAndroid " + Build.VERSION.RELEASE + " / SDK " + Build.VERSION.SDK_INT + "\n当前用户：" + (android.os.Process.myUid() / 100000) + "\n访问方式：" + AccessDetector.modeLabel(activity) + "\n连接阶段：" + PairingService.phase + " / " + (PairingService.busy ? "处理中" : "已结束") + "\n状态：" + status.title + "\n说明：" + maskedStatus;
                // If the clipboard service is missing or the copy throws, a message is shown
                // instead of the toast.
                try {
                    activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("VsTool 连接诊断", diagnostics));
                    Toast.makeText(activity, "连接诊断已复制", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    activity.showMessage("复制失败，请记录此页显示的连接状态。");
                }
                return;
            }
            default: {
                View view = activity.pairDetails;
                view.setVisibility(view.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                return;
            }
        }
    }
}
