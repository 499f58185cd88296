package com.alsatec.luainstaller;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.update.AccessActivityRunnable;
import app.update.AccessDetector;
import app.update.AccessModeInfo;
import app.update.BackgroundView;
import app.update.ButtonClickListener;
import app.update.FinishClickListener;
import app.update.IconView;
import app.update.IndexedList;
import app.update.InsetsListener;
import app.update.PollTask;
import app.update.PressScaleTouchListener;
import app.update.ProviderUtils;
import app.update.StatusInfo;
import app.update.UiHelper;

/**
 * Settings page for the three access modes, built in code. Shizuku, Root and Data direct read use
 * mode indices 0, 1 and 2 in this order throughout.
 */
public final class AccessActivity extends Activity {
    /**
     * Posts go to the main thread, so work run through this handler may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so root checks queued here run one at a time and never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Slot i holds the button for mode i; refreshUi compares i with AccessModeInfo.currentMode, so
     * the order set in onCreate must match the mode numbering.
     */
    public final Button[] modeButtons = new Button[3];

    public IndexedList grantList;

    public TextView statusText, hintText, warningText, modeNameText, modeDetailText, rootStatusText, rootDetailText, dataStatusText;
    public ProgressBar rootProgress;
    public Button shizukuSettingsButton, pickDirButton, refreshButton;
    public LinearLayout dataListLayout;
    public boolean dirCheckFailed, rootChecking, resumed;
    public boolean alive = true;
    /**
     * Holds a SystemClock.elapsedRealtime() value in milliseconds; 0 means no deadline is set.
     */
    public long checkDeadline;
    public final PollTask pollTask = new PollTask(this, 0);
    public Thread workerThread;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.styleSystemBars(this);
        UiHelper.fadeTransition(this);
        FrameLayout root = new FrameLayout(this);
        BackgroundView background = new BackgroundView(this);
        root.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setClipToPadding(false);
        ViewGroup pageFrame = new FrameLayout(this);
        scrollView.addView(pageFrame);
        root.addView(scrollView);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 28));
        int maxContentWidth = UiHelper.dpToPx(this, 700);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The page is capped at 700dp but never wider than the screen. At density 3, 700dp is
        // 2100px, so a 1080px-wide screen gets 1080px.
        pageFrame.addView(page, new FrameLayout.LayoutParams(Math.min(maxContentWidth, screenWidth), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new InsetsListener(scrollView, 0));
        // Insets are requested again after the listener is attached, so the listener sees the
        // current insets.
        root.requestApplyInsets();

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setMinimumHeight(UiHelper.dpToPx(this, 48));
        LinearLayout backButton = new LinearLayout(this);
        backButton.setGravity(Gravity.CENTER_VERTICAL);
        backButton.setPadding(0, UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 12));
        backButton.addView(new IconView(this, "back", -16221703), new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22)));
        TextView backText = UiHelper.createTextView(this, "返回", 16, -16221703, true);
        backText.setPadding(UiHelper.dpToPx(this, 6), 0, 0, 0);
        backButton.addView(backText);
        topBar.addView(backButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        backButton.setOnTouchListener(new PressScaleTouchListener());
        backButton.setOnClickListener(new FinishClickListener(this, 0));
        TextView capsuleText = UiHelper.createTextView(this, "空白注入", 11, -9536626, true);
        capsuleText.setPadding(UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7));
        UiHelper.setStyledBackground(capsuleText, -1711276033, 20, false);
        topBar.addView(capsuleText);
        page.addView(topBar);

        TextView header = UiHelper.createTextView(this, "连接与权限", 35, -15261135, true);
        header.setLetterSpacing(-0.035f);
        addWithTopMargin(page, header, 18);
        TextView subHeader = UiHelper.createTextView(this, "三种访问方式，按设备状态选择", 14, -9536626, false);
        addWithTopMargin(page, subHeader, 8);

        LinearLayout statusSection = createSectionLayout();
        statusText = UiHelper.createTextView(this, "", 14, -16221703, true);
        statusSection.addView(statusText);
        hintText = UiHelper.createTextView(this, "", 13, -9536626, false);
        addWithTopMargin(statusSection, hintText, 9);
        addWithTopMargin(page, statusSection, 20);

        warningText = UiHelper.createTextView(this, "", 13, -16221703, true);
        addWithTopMargin(page, warningText, 10);
        LinearLayout shizukuSection = createSectionLayout();
        addSectionCard(shizukuSection, "Shizuku", "link", "无线配对 · 无需 Root");
        modeNameText = UiHelper.createTextView(this, "", 14, -16221703, true);
        addWithTopMargin(shizukuSection, modeNameText, 17);
        modeDetailText = UiHelper.createTextView(this, "", 13, -9536626, false);
        addWithTopMargin(shizukuSection, modeDetailText, 8);
        modeButtons[0] = addButton(shizukuSection, "使用 Shizuku", true, new AccessActivityRunnable(this, 1));
        shizukuSettingsButton = addButton(shizukuSection, "打开 Shizuku 连接设置", false, new AccessActivityRunnable(this, 2));
        addWithTopMargin(page, shizukuSection, 18);

        LinearLayout rootSection = createSectionLayout();
        addSectionCard(rootSection, "Root", "shield", "适用于已 Root 的设备");
        rootStatusText = UiHelper.createTextView(this, "", 14, -16221703, true);
        addWithTopMargin(rootSection, rootStatusText, 17);
        rootDetailText = UiHelper.createTextView(this, "", 13, -9536626, false);
        addWithTopMargin(rootSection, rootDetailText, 8);
        rootProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        rootProgress.setIndeterminate(true);
        rootProgress.setIndeterminateTintList(ColorStateList.valueOf(-16221703));
        LinearLayout.LayoutParams rootProgressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(this, 4));
        rootProgressParams.topMargin = UiHelper.dpToPx(this, 12);
        rootSection.addView(rootProgress, rootProgressParams);
        modeButtons[1] = addButton(rootSection, "检测并使用 Root", true, new AccessActivityRunnable(this, 3));
        addWithTopMargin(page, rootSection, 16);

        LinearLayout dataSection = createSectionLayout();
        addSectionCard(dataSection, "Data 直读", "layers", "系统文件选择器 · 记住目录授权");
        dataStatusText = UiHelper.createTextView(this, "正在核对目录授权…", 14, -16221703, true);
        addWithTopMargin(dataSection, dataStatusText, 17);
        TextView dataHint = UiHelper.createTextView(this, "每个游戏区服单独授权一次，后续自动记住目录。仅支持当前 Android 用户，不能访问其他用户的分身。", 13, -9536626, false);
        addWithTopMargin(dataSection, dataHint, 8);
        dataListLayout = new LinearLayout(this);
        dataListLayout.setOrientation(LinearLayout.VERTICAL);
        dataSection.addView(dataListLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        modeButtons[2] = addButton(dataSection, "使用 Data 直读", true, new AccessActivityRunnable(this, 4));
        pickDirButton = addButton(dataSection, "选择游戏并授权目录", false, new AccessActivityRunnable(this, 5));
        addWithTopMargin(page, dataSection, 16);

        refreshButton = addButton(page, "刷新可用状态", false, new AccessActivityRunnable(this, 6));
        TextView note = UiHelper.createTextView(this, "系统禁止选择 Android/data 时，请使用 Shizuku 或 Root。Data 直读前需退出游戏。切换方式不会迁移备份，恢复时请选择首次导入使用的方式。", 12, -9536626, false);
        addWithTopMargin(page, note, 18);
        // Runs after every view it reads has been created. Before that point the statusText guard
        // makes it return early.
        refreshUi();
        // The entry animation plays only on a fresh start, not after recreation. It is skipped
        // when the system has animations turned off.
        if (savedInstanceState == null && ValueAnimator.areAnimatorsEnabled()) {
            page.setAlpha(0f);
            page.setTranslationY(UiHelper.dpToPx(this, 14));
            page.animate().alpha(1f).translationY(0f).setDuration(400L).setInterpolator(UiHelper.interpolator).start();
        }
    }

    /**
     * Adds a full-width button, 52dp tall with a 12dp top margin. A click runs the given action
     * through ButtonClickListener.
     */
    public final Button addButton(LinearLayout container, String text, boolean primary, Runnable action) {
        Button button = UiHelper.createButton(this, text, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(this, 52));
        params.topMargin = UiHelper.dpToPx(this, 12);
        container.addView(button, params);
        button.setOnClickListener(new ButtonClickListener(action, 0));
        return button;
    }

    public final void addSectionCard(LinearLayout container, String title, String iconName, String subtitle) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ViewGroup iconBox = new FrameLayout(this);
        UiHelper.setStyledBackground(iconBox, -1510913, 15, false);
        iconBox.addView(new IconView(this, iconName, -16221703), new FrameLayout.LayoutParams(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 24), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 44), UiHelper.dpToPx(this, 44)));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = UiHelper.dpToPx(this, 14);
        row.addView(textColumn, textParams);
        textColumn.addView(UiHelper.createTextView(this, title, 21, -15261135, true));
        TextView subtitleView = UiHelper.createTextView(this, subtitle, 12, -9536626, false);
        addWithTopMargin(textColumn, subtitleView, 5);
        container.addView(row);
    }

    public final LinearLayout createSectionLayout() {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        int padding = UiHelper.dpToPx(this, 22);
        section.setPadding(padding, padding, padding, padding);
        UiHelper.setLayeredBackground(section, 28, false);
        return section;
    }
    /**
     * The view takes the container's full width and wraps its content height.
     */
    public final void addWithTopMargin(LinearLayout container, View view, int dpTopMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiHelper.dpToPx(this, dpTopMargin);
        container.addView(view, params);
    }

    /**
     * Safe to call repeatedly, for example from polling. It re-reads mode, busy state and
     * detection each time, and only changes text that differs.
     */
    public final void refreshUi() {
        if (statusText == null) return;
        int mode = AccessModeInfo.currentMode(this);
        boolean active = AccessModeInfo.isBusy();
        StatusInfo status = AccessDetector.detect(this);
        setTextIfChanged(statusText, "当前方式：" + AccessDetector.modeLabel(this));
        // code 5 means Shizuku is connected
        setTextIfChanged(hintText, status.code == 5 ? "Shizuku 已连接。游戏子目录权限可能不同，导入前会检查；受限时可检测 Root 或授权 Data 目录。" : (AccessDetector.rootCheckResult(this) == 1 ? "此设备上次 Root 检测通过，可使用 Root；导入时会复核权限。" : (grantList != null && grantList.count > 0 ? "已有游戏目录授权，可对这些游戏使用 Data 直读。" : "未 Root 的设备建议使用 Shizuku。Data 直读需要系统允许选择游戏脚本目录。")));
        // When several operations run at once, the message priority is root check, then import,
        // then pairing. This can be empty even while the mode is busy.
        String warnText = AccessDetector.rootCheckRunning.get() ? "Root 检测期间暂不能切换方式。" : (ImportService.importing ? "导入正在运行，完成或取消后才能切换方式。" : (PairingService.busy ? "连接操作正在运行，完成或取消后才能切换方式。" : ""));
        setTextIfChanged(warningText, warnText);
        // The warning appears only while the mode is busy.
        warningText.setVisibility(active ? View.VISIBLE : View.GONE);
        setTextIfChanged(modeNameText, status.title);
        modeNameText.setTextColor(status.code == 5 ? -15557784 : -16221703);
        setTextIfChanged(modeDetailText, status.message);

        // root check result: 1 passed, 2 failed, 3 device rebooted since last check
        String rootText;
        if (AccessDetector.rootCheckRunning.get()) {
            rootText = "正在检测 Root 权限…";
        } else {
            switch (AccessDetector.rootCheckResult(this)) {
                case 1:
                    rootText = "上次检测通过 · 导入时复核";
                    break;
                case 2:
                    rootText = "上次检测未通过";
                    break;
                case 3:
                    rootText = "设备已重启 · 请重新检测";
                    break;
                default:
                    rootText = "尚未检测 Root 权限";
                    break;
            }
        }
        setTextIfChanged(rootStatusText, rootText);
        rootStatusText.setTextColor(-16221703);
        String rootDetail;
        if (AccessDetector.rootCheckRunning.get()) {
            rootDetail = "如 Root 管理器弹出请求，请允许；最长等待 20 秒。";
        } else {
            switch (AccessDetector.rootCheckResult(this)) {
                case 1:
                    rootDetail = "已确认超级用户 UID 0。权限可能被撤回，导入前仍会再次检查。";
                    break;
                case 2:
                    // A failed check shows the detail saved under "detail" in the
                    // "access_root_check" preferences, or the fallback text if none was saved.
                    rootDetail = getSharedPreferences("access_root_check", MODE_PRIVATE).getString("detail", "请在 Root 管理器允许 VsTool 后重试。");
                    break;
                case 3:
                    rootDetail = "上次授权结果不能代表本次开机状态。点击下方按钮重新检查。";
                    break;
                default:
                    rootDetail = "仅适用于已 Root 的设备。点击检测才会申请超级用户权限。";
                    break;
            }
        }
        setTextIfChanged(rootDetailText, rootDetail);
        rootProgress.setVisibility(AccessDetector.rootCheckRunning.get() ? View.VISIBLE : View.GONE);

        String dataText;
        if (dirCheckFailed) {
            dataText = "暂时无法核对目录，请点击刷新重试";
        } else if (grantList == null) {
            dataText = "正在核对目录授权…";
        } else if (grantList.count == 0) {
            dataText = "尚无可用的游戏目录";
        } else {
            dataText = ProviderUtils.appendIntAndString(new StringBuilder(), grantList.count, " 个游戏目录可用");
        }
        setTextIfChanged(dataStatusText, dataText);

        // The Root button keeps its label and stays enabled when Root is already the current mode,
        // so it can re-run the check. The other buttons are disabled once their mode is current.
        // Every button is disabled while busy.
        for (int i = 0; i < 3; i++) {
            String buttonText;
            if (i == 1) {
                buttonText = AccessDetector.rootCheckRunning.get() ? "正在检测…" : (mode == i ? "重新检测 Root" : "检测并使用 Root");
            } else {
                buttonText = (mode == i ? "当前使用 " : "使用 ").concat(AccessModeInfo.modeName(i));
            }
            setTextIfChanged(modeButtons[i], buttonText);
            modeButtons[i].setEnabled(!active && (i == 1 || mode != i));
        }

        shizukuSettingsButton.setEnabled(!active);
        pickDirButton.setEnabled(!active);
        // Refresh is also blocked while this activity's own root check is running.
        refreshButton.setEnabled(!active && !rootChecking);
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // Resuming clears any pending deadline and restarts polling. onPause removes the poll, so
        // polling runs only while the activity is in the foreground.
        checkDeadline = 0L;
        handler.post(pollTask);
    }

    @Override public final void onPause() {
        resumed = false;
        handler.removeCallbacks(pollTask);
        super.onPause();
    }

    @Override public final void onDestroy() {
        // Cleared first so startRootCheck refuses to queue new work once teardown has begun.
        alive = false;
        // A null token drops every pending post on this handler, not just the poll task.
        handler.removeCallbacksAndMessages(null);
        // Interrupts a running check and discards queued ones. The executor accepts no further
        // tasks after this.
        executor.shutdownNow();
        Thread thread = workerThread;
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public final void finish() {
        // The fade is applied after super.finish(), matching the fade used when the page opened.
        super.finish();
        UiHelper.fadeTransition(this);
    }

    /**
     * contentEquals compares characters, so styled text with the same content counts as unchanged
     * and is not set again. text must not be null.
     */
    public static void setTextIfChanged(TextView target, String text) { if (!text.contentEquals(target.getText())) { target.setText(text); } }
    // Starts a root check on the executor with a 15 second deadline, unless one is already running.
    public final void startRootCheck() { if (!rootChecking && alive) { rootChecking = true; checkDeadline = SystemClock.elapsedRealtime() + 15000L; executor.execute(new AccessActivityRunnable(this, 7)); } }
    /**
     * Strips a leading "ERROR\n" line, then maps the detail to a message. "Cannot run program
     * \"su\": error=2, No such file or directory" becomes the missing-su text. A detail containing
     * 超时 becomes the timeout text. An empty detail, or one starting with "OK", means UID 0 was not
     * confirmed. Anything else is shown as-is, cut to 240 characters. raw must not be null.
     */
    public static String rootErrorMessage(String raw) {
        String detail = raw.replaceFirst("^ERROR\\n", "").trim();
        return (detail.contains("No such file") || detail.contains("error=2")) ? "此设备未提供 Root 权限（找不到 su）。请使用 Shizuku 或 Data 直读。" : (detail.contains("超时") ? "Root 检测超时。请在 Root 管理器允许 VsTool 后重试。" : (detail.isEmpty() || detail.startsWith("OK") ? "未确认超级用户 UID 0，请在 Root 管理器允许 VsTool 后重试。" : (detail.length() > 240 ? detail.substring(0, 240) : detail)));
    }

}
