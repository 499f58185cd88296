/*
 * Runs a setup screen that takes the user from having no privileged-API manager app to a live
 * connection, built entirely in code with no layout resources. Each button hands a
 * ConnectionActionRunnable to ButtonClickListener. The heavier steps go to PairingService as
 * intents with the actions "connect", "discover" or "download". Those requests pass through
 * startServiceSafely, which refuses them while ImportService or AccessModeInfo reports a file
 * import. refreshUi is the one place that turns state into visible text and button states. It
 * reads AccessDetector, ServiceBridge, BridgeConnector, PairingService's static fields and the
 * "wireless" preferences. Pending-step flags survive recreation through onSaveInstanceState and
 * onCreate, and onPause and onResume use them to resume work after the user returns from another
 * app.
 */
package com.alsatec.luainstaller;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.update.AccessDetector;
import app.update.AccessModeInfo;
import app.update.ActivityDispatcher;
import app.update.BackgroundView;
import app.update.BridgeConnector;
import app.update.ButtonClickListener;
import app.update.ConnectionActionRunnable;
import app.update.FinishClickListener;
import app.update.IconView;
import app.update.InsetsListener;
import app.update.ManagerReturnState;
import app.update.PollTask;
import app.update.PressScaleTouchListener;
import app.update.ServiceBridge;
import app.update.StatusInfo;
import app.update.UiHelper;

public final class ConnectionActivity extends Activity {
    /**
     * Main-thread handler that onResume uses to post refreshRunnable. onPause removes that
     * runnable, and onDestroy clears every callback and message.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread that runs the permission-request action queued by autoConnect, so it
     * stays off the main thread. onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set when the user is sent to the unknown-app-sources settings page. onResume clears it and
     * calls installShizuku again once canRequestPackageInstalls returns true.
     */
    public boolean installPending;
    /**
     * Set when the APK still has to be downloaded. refreshUi clears it and calls installShizuku
     * the first time PairingService is idle with phase 10.
     */
    public boolean autoInstallPending;
    /**
     * Keeps autoConnect from queuing the permission task twice and disables the primary button
     * while it is set. onResume clears it, and so does refreshUi once the service is no longer
     * running.
     */
    public boolean permissionAsked;
    /**
     * Consumed in onRequestPermissionsResult: a result for request code 5 while this is set starts
     * discovery once.
     */
    public boolean notificationPairPending;
    /**
     * Holds the managerWaiting and managerDeparted pair used for the round trip to the manager
     * app. It is saved and restored with the instance state.
     */
    public final ManagerReturnState uiState = new ManagerReturnState();

    /**
     * These view fields stay null until onCreate builds them. refreshUi treats a null messageText
     * as meaning nothing has been built yet and returns.
     */
    public TextView messageText;
    public TextView titleText;
    public TextView statusText;

    public Button primaryButton;
    public Button pairButton;
    public Button cancelButton;
    public Button pairAndStartButton;
    public Button usePortButton;
    public ProgressBar progressBar;
    public LinearLayout pairDetails;
    public LinearLayout connectionDetails;

    public EditText pairingCodeInput;
    public EditText pairingPortInput;
    public EditText connectionPortInput;

    /**
     * Posted in onResume and removed in onPause, so it is only queued while the activity is in the
     * foreground.
     */
    public final PollTask refreshRunnable = new PollTask(this, 1);
    /**
     * Registered with ServiceBridge in onCreate and unregistered in onDestroy, so the bridge never
     * holds it past this activity's life.
     */
    public final ActivityDispatcher permissionDispatcher = new ActivityDispatcher(this, 0);

    /**
     * Skips setText when the shown text already matches. refreshUi runs often, and most runs
     * change nothing. Passing a null t throws a NullPointerException.
     */
    public static void setTextIfChanged(TextView v, String t) {
        if (!t.contentEquals(v.getText())) v.setText(t);
    }

    /**
     * Returns a vertical card with 22dp padding on every side, used for each section of the
     * screen.
     */
    public final LinearLayout createSection() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22));
        UiHelper.setLayeredBackground(box, 28, false);
        return box;
    }

    /**
     * Adds a full-width button 54dp tall with a 12dp gap above it and returns it, so callers can
     * keep the button for refreshUi to update.
     */
    public final Button addButton(final LinearLayout parent, final String text, final boolean primary, final Runnable action) {
        final Button button = UiHelper.createButton(this, text, primary);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(this, 54));
        params.topMargin = UiHelper.dpToPx(this, 12);
        parent.addView(button, params);
        button.setOnClickListener(new ButtonClickListener(action, 1));
        return button;
    }

    /**
     * Adds a label that repeats the hint, then a single-line numeric field capped at maxLength
     * characters. Callers pass 5 for ports, since 65535 has five digits, and 6 for the pairing
     * code. The id makes the system save and restore the typed text when the activity is
     * recreated.
     */
    public final EditText addInputField(final LinearLayout parent, final String hint, final int id, final int maxLength) {
        addWithTopMargin(parent, UiHelper.createTextView(this, hint, 12, -9536626, true), 15);
        final EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setTextSize(17.0f);
        field.setTextColor(-15261135);
        field.setHintTextColor(-7102028);
        Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        int horizontalPadding = UiHelper.dpToPx(this, 16); int verticalPadding = UiHelper.dpToPx(this, 15);
        field.setTypeface(typeface);
        field.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Selecting everything on focus lets a fresh port or code replace the old one in a single
        // entry.
        field.setSelectAllOnFocus(true);
        field.setMinHeight(UiHelper.dpToPx(this, 54));
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        StateListDrawable stateDrawable = new StateListDrawable();
        GradientDrawable focusedBackground = UiHelper.createRoundedDrawable(this, -117440513, 17);
        focusedBackground.setStroke(UiHelper.dpToPx(this, 1), 2097707513);
        // StateListDrawable uses the first state set that matches. The focused entry must
        // therefore come before the empty set, which matches every state.
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
        GradientDrawable normalBackground = UiHelper.createRoundedDrawable(this, -1377045764, 17);
        normalBackground.setStroke(UiHelper.dpToPx(this, 1), -973078529);
        stateDrawable.addState(new int[0], normalBackground);
        field.setBackground(stateDrawable);
        addWithTopMargin(parent, field, 7);
        return field;
    }

    /**
     * Lays out the view at full width and its own height, turning the dp margin into pixels first.
     */
    public final void addWithTopMargin(final LinearLayout parent, final View view, final int topDp) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiHelper.dpToPx(this, topDp);
        parent.addView(view, params);
    }

    /**
     * Builds a row with a 44dp icon tile holding a centered 24dp glyph. The text gets zero width
     * and weight 1, so it fills the rest of the row.
     */
    public final void addHelpRow(final LinearLayout parent, final String text, final String glyph) {
        final LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final FrameLayout icon = new FrameLayout(this);
        UiHelper.setStyledBackground(icon, -1510913, 15, false);
        icon.addView(new IconView(this, glyph, -16221703), new FrameLayout.LayoutParams(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 24), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 44), UiHelper.dpToPx(this, 44)));
        TextView view = UiHelper.createTextView(this, text, 20, -15261135, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.leftMargin = UiHelper.dpToPx(this, 14);
        row.addView(view, params);
        parent.addView(row);
    }

    /**
     * Returns true only when the package exists and is enabled. A missing package makes
     * getApplicationInfo throw NameNotFoundException, which ends up as false.
     */
    public final boolean isShizukuInstalled() { try { return getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0).enabled; } catch (Exception e) { return false; } }

    /**
     * Counts as connected only when AccessDetector reports code 4 or 5 and BridgeConnector also
     * reports a link. Any exception counts as not connected.
     */
    public final boolean isConnected() { try { final int status = AccessDetector.detect(this).code; return (status == 4 || status == 5) && BridgeConnector.isConnected(); } catch (Exception e) { return false; } }

    /**
     * Tries each next step in a fixed order and returns after the first that applies. It stops
     * while the manager round trip is pending, finishes if already connected, and installs if the
     * app is missing. It stops with a message during an import and does nothing while
     * PairingService is busy. It opens the manager when asked and the service wants it woken, and
     * requests permission when the service runs with code 2. Otherwise it starts a "connect" task.
     */
    public final void autoConnect(final boolean launchManager) {
        if (uiState.managerWaiting) return;
        if (isConnected()) { finish(); return; }
        if (!isShizukuInstalled()) { installShizuku(); return; }
        if (ImportService.importing || AccessModeInfo.importRunning.get()) { showMessage("游戏文件任务正在进行，请完成后再调整连接。"); return; }
        if (PairingService.busy) return;
        if (launchManager && PairingService.wakeManager) { openShizukuManager(); return; }
        // An exception from the bridge is treated as "not running", so the code falls through to
        // starting a "connect" task.
        boolean running; try { running = ServiceBridge.isRunning(); } catch (Exception e) { running = false; }
        if (running && AccessDetector.detect(this).code == 2) {
            // A second call after the task has been queued does nothing until permissionAsked is
            // cleared.
            if (permissionAsked) return;
            permissionAsked = true;
            executor.execute(new ConnectionActionRunnable(this, 2));
            return;
        }
        // Reached when nothing earlier applied. startServiceSafely still applies the import and
        // busy checks.
        startServiceSafely(new Intent(this, PairingService.class).setAction("connect"));
    }

    /**
     * The input fields are cleared first because refreshUi only fills the pairing port into an
     * empty field. The port found by discovery can then show up there.
     */
    public final void startDiscovery() {
        pairingPortInput.setText(""); pairingCodeInput.setText("");
        startServiceSafely(new Intent(this, PairingService.class).setAction("discover"));
        openWirelessDebuggingSettings();
    }

    public final void openShizukuManager() {
        if (ImportService.importing || AccessModeInfo.importRunning.get()) {
            showMessage("游戏文件任务正在进行，请完成后再调整连接。"); return;
        }
        // Does nothing while a pairing task, a permission request or an earlier manager launch is
        // still pending.
        if (PairingService.busy || permissionAsked || uiState.managerWaiting) return;
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
            // A null launch intent is turned into an exception, so it goes through the same catch
            // that resets both flags and shows the fallback message.
            if (launch == null) throw new ActivityNotFoundException();
            if (uiState.managerWaiting) return;
            // These are set before startActivity so that onPause marks managerDeparted. onResume then
            // sees both flags and calls autoConnect. The catch resets both so the primary button
            // is enabled again.
            uiState.managerWaiting = true; uiState.managerDeparted = false;
            startActivity(launch);
            showMessage("已打开 Shizuku 管理器。返回 VsTool 后会继续连接；ZUI 等系统请允许 Shizuku 自启动和后台运行。");
        } catch (Exception e) {
            uiState.managerWaiting = false; uiState.managerDeparted = false;
            showMessage("无法打开 Shizuku 管理器。请从桌面打开，确认服务正在运行，再返回 VsTool 连接。");
        }
    }

    public final void installShizuku() {
        // Moves through up to three stages per call: download the APK, get permission to install
        // unknown apps, then hand the APK to the system installer. Each of the first two stages
        // sets a pending flag so a later refreshUi or onResume call comes back here.
        File apk = new File(getFilesDir(), "shizuku.apk");
        if (!apk.isFile()) { autoInstallPending = true; startServiceSafely(new Intent(this, PairingService.class).setAction("download")); return; }
        if (!getPackageManager().canRequestPackageInstalls()) {
            installPending = true;
            // The "package:" URI opens the settings page for this app in particular, not the
            // general list.
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
            catch (Exception e) { installPending = false; showMessage("请在系统设置允许 VsTool 安装应用，再点击安装。"); }
            return;
        }
        installPending = false;
        // Points the installer at a content URI whose authority is this package name plus
        // ".download". The read-permission grant lets the installer open the file.
        try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://" + getPackageName() + ".download/shizuku.apk"), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
        catch (Exception e) { showMessage("无法打开系统安装器，请重新下载或从官方渠道安装 Shizuku。"); }
    }

    /**
     * Every service start goes through here. While a task is busy, only a "pair" intent sent
     * during the pairing phase gets through. For example, a "connect" intent while busy is dropped
     * without a message. startForegroundService can throw when the app is not allowed to start
     * one, and that case shows a retry message.
     */
    public final void startServiceSafely(final Intent intent) {
        if (ImportService.importing || AccessModeInfo.importRunning.get()) { showMessage("游戏文件任务正在进行，请完成后再调整连接。"); return; }
        if (PairingService.busy && (!"pair".equals(intent.getAction()) || !PairingService.isPairingPhase())) return;
        try { startForegroundService(intent); }
        catch (Exception e) { showMessage("无法启动连接任务，请保持 VsTool 在前台后重试。"); }
    }

    /**
     * Writes into PairingService's static status field, not a local one, so the service and this
     * screen share one message. The refresh may still replace it with a state-specific message.
     */
    public final void showMessage(final String text) { PairingService.statusMessage = text; refreshUi(); }

    // Redraws all labels and button states from the current connection state.
    public final void refreshUi() {
        if (messageText == null) {
            return;
        }
        StatusInfo info = AccessDetector.detect(this);
        boolean installed = isShizukuInstalled();
        boolean running = false;
        try {
            running = ServiceBridge.isRunning();
        } catch (Exception e) {}
        boolean connected = isConnected();
        boolean busy = PairingService.busy;
        int code = info.code;
        boolean checking = code == 6;
        boolean needsPermission = code == 2;
        // Whether a pairing has been saved before. It defaults to false when the "paired" key is
        // missing.
        boolean paired = getSharedPreferences("wireless", MODE_PRIVATE).getBoolean("paired", false);
        setTextIfChanged(titleText, !installed ? "安装 Shizuku 后即可连接" : "Shizuku 连接");
        // The first matching condition sets the badge text. For example, installed, not connected,
        // running and code 2 gives the step-three authorization label.
        String step = !installed ? "第 1 步 · 安装"
                : connected ? "已连接 · 可以导入"
                : running && checking ? "正在检查服务与授权"
                : running && needsPermission ? "第 3 步 · 需要授权"
                : running && code == 3 ? info.title
                : running ? "服务已运行 · 等待后台连接"
                : paired ? "已保存配对 · 服务未启动"
                : "第 2 步 · 首次配对";
        // While a task is busy, its phase replaces the step text. Phases 2 and 1 have their own
        // labels, and any other phase gets a generic one.
        String badge = busy
                ? PairingService.phase == 2 ? "等待输入配对码"
                : PairingService.phase == 1 ? "正在查找配对窗口"
                : "正在处理连接" : step;
        setTextIfChanged(statusText, badge);
        String message = PairingService.statusMessage;
        // A live connection and an idle phase 6 both replace the stored message, even when it is
        // not empty.
        if (connected && !busy) {
            message = "已连接。返回选择游戏即可导入，下次会优先使用当前连接。";
        } else if (!busy && PairingService.phase == 6) {
            message = running ? "Shizuku 服务仍在运行，请点击“连接 Shizuku”恢复后台连接。"
                    : "Shizuku 已停止。开启无线调试后点击连接，已保存的配对通常无需重复。";
        }
        // An empty message falls back through the same order as the step text, so the hint always
        // matches the badge.
        if (message.isEmpty()) {
            if (!installed) {
                message = "先安装官方 Shizuku；安装完成后，按这里显示的下一步操作。";
            } else if (running && checking) {
                message = info.message;
            } else if (running && needsPermission) {
                message = "点击“授权并连接”，在系统弹窗中允许 VsTool。";
            } else if (running && code == 3) {
                message = info.message;
            } else if (running) {
                message = "检测到已运行的 Shizuku，点击连接即可，Root 或 ADB 启动均可。";
            } else if (paired) {
                message = "配对已保存。保持 Wi-Fi 和无线调试开启，点击连接；重启或关闭无线调试后端口可能改变，会重新发现。";
            } else {
                message = "首次使用先完成一次系统配对；已有运行的 Shizuku 可以直接连接。";
            }
        }
        setTextIfChanged(messageText, message);
        // The label follows this priority: busy, waiting for the manager, waiting for permission,
        // not installed, connected, wake requested, checking, needs permission. Without the app,
        // whether the APK is already in the files directory decides between "install" and
        // "download and install".
        setTextIfChanged(primaryButton, busy ? "正在处理…"
                : uiState.managerWaiting ? "等待从 Shizuku 返回…"
                : permissionAsked ? "等待系统授权…"
                : !installed
                ? new File(getFilesDir(), "shizuku.apk").isFile() ? "安装 Shizuku" : "下载并安装 Shizuku"
                : connected ? "返回并继续"
                : PairingService.wakeManager ? "唤醒 Shizuku 管理器并连接"
                : running && checking ? "检查并连接"
                : running && needsPermission ? "授权并连接" : "连接 Shizuku");
        // Enabled only when nothing is pending. During an import it stays disabled unless already
        // connected, which keeps the "return and continue" path open. For example, an import
        // running while connected leaves the button enabled.
        primaryButton.setEnabled(!busy && !permissionAsked && !uiState.managerWaiting
                && (!AccessModeInfo.importRunning.get() && !ImportService.importing || connected));
        setTextIfChanged(pairButton, PairingService.isPairingPhase() && busy ? "打开配对窗口"
                : paired ? "重新配对" : "首次配对");
        // Hidden when the app is missing or already connected, since pairing has no use then.
        pairButton.setVisibility(installed && !connected ? View.VISIBLE : View.GONE);
        // While busy it stays enabled only in the pairing phase, matching the one case that
        // startServiceSafely lets through.
        pairButton.setEnabled(!ImportService.importing && (!busy || PairingService.isPairingPhase()));
        cancelButton.setVisibility(busy ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        // A negative progress value means the amount is unknown, so the bar spins indeterminately
        // and no value is set.
        progressBar.setIndeterminate(PairingService.progress < 0);
        if (PairingService.progress >= 0) {
            progressBar.setProgress(PairingService.progress);
        }
        pairAndStartButton.setEnabled(installed && !ImportService.importing && (!busy || PairingService.isPairingPhase()));
        usePortButton.setEnabled(installed && !busy && !ImportService.importing);
        // Fills the pairing port only into an empty field with a positive port, so a port the user
        // typed is never overwritten.
        int port = PairingService.currentPort();
        if (pairingPortInput.getText().length() == 0 && port > 0) {
            pairingPortInput.setText(String.valueOf(port));
        }
        // One-shot follow-up to a download started by installShizuku. The flag is cleared before
        // the call so that stage cannot run again on the next refresh.
        if (autoInstallPending && !busy && PairingService.phase == 10) {
            autoInstallPending = false;
            installShizuku();
        }
        // Once the service stops running no grant can arrive, so the flag is dropped and the
        // primary button can be used again.
        if (permissionAsked && !running) {
            permissionAsked = false;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceBridge.addListener(permissionDispatcher);
        UiHelper.styleSystemBars(this);
        UiHelper.fadeTransition(this);
        // Resize mode shrinks the window for the keyboard, so the scroll view can bring the
        // focused field into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new BackgroundView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        // A focusable scroll view that takes focus before its children lets the requestFocus call
        // near the end of onCreate land on the scroll view. That keeps the first number field from
        // grabbing focus and raising the keyboard.
        scroll.setFocusableInTouchMode(true);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        FrameLayout centered = new FrameLayout(this);
        scroll.addView(centered);
        layout.addView(scroll);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 24));
        // Width is capped at 700dp or the screen width, whichever is smaller.
        centered.addView(root, new FrameLayout.LayoutParams(Math.min(UiHelper.dpToPx(this, 700), getResources().getDisplayMetrics().widthPixels), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        setContentView(layout);
        // Window insets are forwarded to the scroll view, and requestApplyInsets asks for them
        // right away, not only after the next layout change.
        layout.setOnApplyWindowInsetsListener(new InsetsListener(scroll, 1));
        layout.requestApplyInsets();

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(UiHelper.dpToPx(this, 48));
        LinearLayout back = new LinearLayout(this);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(0, UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 12));
        back.addView(new IconView(this, "back", -16221703), new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22)));
        TextView backText = UiHelper.createTextView(this, "返回", 16, -16221703, true);
        backText.setPadding(UiHelper.dpToPx(this, 6), 0, 0, 0);
        back.addView(backText);
        header.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        back.setOnTouchListener(new PressScaleTouchListener());
        back.setOnClickListener(new FinishClickListener(this, 1));
        TextView badge = UiHelper.createTextView(this, "空白注入", 11, -9536626, true);
        badge.setPadding(UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7));
        UiHelper.setStyledBackground(badge, -1711276033, 20, false);
        header.addView(badge);
        root.addView(header);
        TextView title = UiHelper.createTextView(this, "Shizuku 连接", 35, -15261135, true);
        title.setLetterSpacing(-0.035f);
        addWithTopMargin(root, title, 18);
        addWithTopMargin(root, UiHelper.createTextView(this, "自动判断当前状态，只需完成下一步", 14, -9536626, false), 8);

        LinearLayout status = createSection();
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout statusIcon = new FrameLayout(this);
        UiHelper.setStyledBackground(statusIcon, -1510913, 15, false);
        statusIcon.addView(new IconView(this, "link", -16221703), new FrameLayout.LayoutParams(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 24), Gravity.CENTER));
        statusRow.addView(statusIcon, new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 44), UiHelper.dpToPx(this, 44)));
        titleText = UiHelper.createTextView(this, "Shizuku", 21, -15261135, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titleParams.leftMargin = UiHelper.dpToPx(this, 14);
        statusRow.addView(titleText, titleParams);
        status.addView(statusRow);
        statusText = UiHelper.createTextView(this, "", 13, -16221703, true);
        statusText.setPadding(UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 9), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 9));
        UiHelper.setStyledBackground(statusText, -1712786689, 15, false);
        addWithTopMargin(status, statusText, 16);
        // Only the buttons that refreshUi retitles, enables or hides are kept in fields.
        primaryButton = addButton(status, "连接 Shizuku", true, new ConnectionActionRunnable(this, 5));
        pairButton = addButton(status, "首次配对", false, new ConnectionActionRunnable(this, 6));
        addWithTopMargin(root, status, 24);

        LinearLayout progress = createSection();
        messageText = UiHelper.createTextView(this, "", 14, -9536626, false);
        progress.addView(messageText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(-16221703));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(-16221703));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(-2103051));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(this, 4));
        barParams.topMargin = UiHelper.dpToPx(this, 14);
        progress.addView(progressBar, barParams);
        cancelButton = addButton(progress, "取消操作", false, new ConnectionActionRunnable(this, 7));
        addWithTopMargin(root, progress, 16);

        LinearLayout help = createSection();
        addHelpRow(help, "连接帮助", "shield");
        // These help buttons are not stored, so refreshUi never disables them.
        addButton(help, "无线调试设置", false, new ConnectionActionRunnable(this, 8));
        addButton(help, "唤醒 Shizuku 管理器并连接", false, new ConnectionActionRunnable(this, 9));
        addWithTopMargin(help, UiHelper.createTextView(this, "系统显示服务已运行但连接失败时，先唤醒管理器，再返回这里继续。ZUI 等系统可能限制后台启动，请在系统设置允许 Shizuku 自启动和后台运行。", 12, -9536626, false), 12);
        addButton(help, "复制连接诊断", false, new ConnectionActionRunnable(this, 10));
        addButton(help, "手动输入配对信息", false, new ConnectionActionRunnable(this, 11));
        addButton(help, "找不到设备？备用连接", false, new ConnectionActionRunnable(this, 0));
        addWithTopMargin(root, help, 16);

        // Hidden at first. The visibility is saved in onSaveInstanceState and restored below when
        // the activity is recreated.
        pairDetails = createSection();
        pairDetails.setVisibility(View.GONE);
        addHelpRow(pairDetails, "首次配对信息", "link");
        addWithTopMargin(pairDetails, UiHelper.createTextView(this, "1. 开启系统无线调试。\n2. 点“使用配对码配对设备”，保持窗口打开。\n3. 在通知栏输入六位配对码，或填写下方信息。\n\n重新配对时请使用新窗口里的端口和配对码。", 13, -9536626, false), 8);
        pairingPortInput = addInputField(pairDetails, "配对窗口里的配对端口", 16908545, 5);
        pairingCodeInput = addInputField(pairDetails, "六位配对码", 16908546, 6);
        pairAndStartButton = addButton(pairDetails, "配对并启动", true, new ConnectionActionRunnable(this, 1));
        addWithTopMargin(root, pairDetails, 16);

        connectionDetails = createSection();
        connectionDetails.setVisibility(View.GONE);
        addHelpRow(connectionDetails, "手动连接端口", "layers");
        addWithTopMargin(connectionDetails, UiHelper.createTextView(this, "适用于自动发现失败且已完成配对。打开无线调试首页，在“IP 地址和端口”中找到冒号后的连接端口，填入下方。\n\n连接端口与六位配对码窗口的端口不同；关闭无线调试或重启后，请重新查看当前端口。", 13, -9536626, false), 8);
        connectionPortInput = addInputField(connectionDetails, "无线调试首页的连接端口", 16908547, 5);
        usePortButton = addButton(connectionDetails, "使用当前端口连接", true, new ConnectionActionRunnable(this, 4));
        addWithTopMargin(root, connectionDetails, 16);

        addWithTopMargin(root, UiHelper.createTextView(this, "安装、首次配对及授权需在系统中确认。Root 或 ADB 启动的 Shizuku 已运行时，可直接连接。", 12, -9536626, false), 22);
        // Restores the pending flags before the first refresh, so the first render already shows
        // any restored waiting state.
        if (savedInstanceState != null) {
            installPending = savedInstanceState.getBoolean("install");
            autoInstallPending = savedInstanceState.getBoolean("autoInstall");
            permissionAsked = savedInstanceState.getBoolean("asked");
            notificationPairPending = savedInstanceState.getBoolean("notificationPair");
            boolean waiting = savedInstanceState.getBoolean("managerWaiting");
            boolean departed = savedInstanceState.getBoolean("managerDeparted");
            // managerDeparted is only restored as true when managerWaiting is also true.
            uiState.managerWaiting = waiting; uiState.managerDeparted = waiting && departed;
            pairDetails.setVisibility(savedInstanceState.getBoolean("pairDetails") ? View.VISIBLE : View.GONE);
            connectionDetails.setVisibility(savedInstanceState.getBoolean("connectionDetails") ? View.VISIBLE : View.GONE);
        }
        scroll.requestFocus();
        // Runs only after every view field is assigned, which the null check at the top of
        // refreshUi relies on.
        refreshUi();
        // The fade-and-slide entrance only runs on a fresh start and is skipped on recreation or
        // when the system turns animators off.
        if (savedInstanceState == null && ValueAnimator.areAnimatorsEnabled()) {
            root.setAlpha(0.0f); root.setTranslationY(UiHelper.dpToPx(this, 14));
            root.animate().alpha(1.0f).translationY(0).setDuration(400).setInterpolator(UiHelper.interpolator).start();
        }
    }

    @Override
    public final void onPause() { if (uiState.managerWaiting) uiState.managerDeparted = true; handler.removeCallbacks(refreshRunnable); super.onPause(); }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume clears permissionAsked, so returning from the system dialog enables the
        // button again. The runnable is removed before it is posted, so at most one copy is ever
        // queued.
        permissionAsked = false; handler.removeCallbacks(refreshRunnable); handler.post(refreshRunnable);
        if (installPending && getPackageManager().canRequestPackageInstalls()) { installPending = false; installShizuku(); }
        // Both flags are required, so a resume with no pause since the launch does not count as a
        // return. For example, openShizukuManager sets waiting to true and departed to false,
        // onPause sets departed, and this resume then clears both. autoConnect gets false so it
        // does not reopen the manager.
        if (uiState.managerWaiting && uiState.managerDeparted) {
            uiState.managerWaiting = false; uiState.managerDeparted = false;
            // No follow-up action is started on an activity that is finishing or destroyed.
            if (!isDestroyed() && !isFinishing()) {
                if (ImportService.importing || AccessModeInfo.importRunning.get()) showMessage("游戏文件任务正在进行；完成后点击连接，不会自动调整连接。");
                else if (!PairingService.busy) autoConnect(false);
                else showMessage("连接任务正在进行，请稍候。");
            }
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("install", installPending); outState.putBoolean("autoInstall", autoInstallPending);
        outState.putBoolean("asked", permissionAsked); outState.putBoolean("notificationPair", notificationPairPending);
        outState.putBoolean("managerWaiting", uiState.managerWaiting); outState.putBoolean("managerDeparted", uiState.managerDeparted);
        outState.putBoolean("pairDetails", pairDetails.getVisibility() == View.VISIBLE);
        outState.putBoolean("connectionDetails", connectionDetails.getVisibility() == View.VISIBLE);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5 && notificationPairPending) {
            notificationPairPending = false;
            startDiscovery();
        }
    }

    @Override
    public final void onDestroy() { handler.removeCallbacksAndMessages(null); executor.shutdownNow(); ServiceBridge.removeListener(permissionDispatcher); super.onDestroy(); }

    @Override
    public final void finish() { super.finish(); UiHelper.fadeTransition(this); }

    /**
     * Tries the wireless-debugging settings action first. Only an ActivityNotFoundException from
     * that attempt falls back to the developer-options screen. If that screen also fails, a
     * message tells the user where to go by hand.
     */
    public final void openWirelessDebuggingSettings() {
        try { startActivity(new Intent("android.settings.WIRELESS_DEBUGGING_SETTINGS")); }
        catch (ActivityNotFoundException e) { try { startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); } catch (Exception ignored) { showMessage("无法直接打开设置，请到系统“开发者选项 → 无线调试”。"); } }
    }

}
