package com.alsatec.luainstaller;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import app.update.AccessDetector;
import app.update.AccessModeInfo;
import app.update.ActionRunnable;
import app.update.ActivityDispatcher;
import app.update.BackgroundTask;
import app.update.BackgroundView;
import app.update.CloudUpdate;
import app.update.DialogBuilder;
import app.update.DialogClickHandler;
import app.update.DownloadSecurity;
import app.update.GameDirectory;
import app.update.GuardedClickListener;
import app.update.IconView;
import app.update.ImportDialogListener;
import app.update.InsetsListener;
import app.update.MainActivityAction;
import app.update.MainActivityDeferredAction;
import app.update.MainActivityRunnable;
import app.update.MainActivityTask;
import app.update.MainClickListener;
import app.update.PressScaleTouchListener;
import app.update.SafGrantTask;
import app.update.ServiceBridge;
import app.update.StagedFiles;
import app.update.StatusInfo;
import app.update.UiHelper;
import app.update.UpdateManager;

/**
 * The launcher screen, built in code. Pages are swapped inside pageContainer: the main page, the
 * game list, the region list, a region's server page and a library game's detail page. The status
 * line shows the text saved under "last" in the "state" preferences.
 */
public final class MainActivity extends Activity {

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives the Shizuku permission result of request 30 through ServiceBridge.
     */
    public final ActivityDispatcher permissionDispatcher = new ActivityDispatcher(this, 1);
    public final MainActivityTask refreshTask = new MainActivityTask(this, 0, 0);

    /**
     * True from onCreate to onDestroy; results posted from background threads are dropped once it
     * is false.
     */
    public boolean active;
    // A game file step of this screen is running; game actions are refused meanwhile.
    public boolean busy;
    // Set while one page replaces another; clicks are ignored meanwhile.
    public boolean transitioning;
    // Opened from the access settings to grant a game folder for Data direct.
    public boolean accessSetup;
    public boolean awaitingAuthorization;
    // The scheme was chosen on this screen and is not reloaded from the saved state.
    public boolean stateDirty;
    /**
     * The scheme of the region versions: payload 0 or 1. Library games use their own payload.
     */
    public int brandIndex;
    public int regionIndex;
    public int libraryGameIndex;
    /**
     * The page shown: 0 main (or the folder grant list in access setup), 1 game list, 2 regions,
     * 3 server page, 4 game detail.
     */
    public int screen;

    public ScrollView scrollView;
    public FrameLayout pageContainer;
    public View backButton;
    public TextView statusText, modeText;
    public Button importButton, restoreButton, cancelButton;
    public View[] schemeViews;

    /**
     * The install and restore flag waiting for the folder picker (request 70).
     */
    public GameDirectory pendingSafTarget;
    public boolean pendingSafRestore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        UiHelper.styleSystemBars(this);
        brandIndex = Math.max(0, Math.min(1, getSharedPreferences("state", MODE_PRIVATE).getInt("brand", 0)));
        FrameLayout root = new FrameLayout(this);
        root.addView(new BackgroundView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setClipToPadding(false);
        FrameLayout centered = new FrameLayout(this);
        scrollView.addView(centered);
        root.addView(scrollView);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 28));
        centered.addView(page, new FrameLayout.LayoutParams(Math.min(UiHelper.dpToPx(this, 700), getResources().getDisplayMetrics().widthPixels), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new InsetsListener(scrollView, 0));
        root.requestApplyInsets();

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setMinimumHeight(UiHelper.dpToPx(this, 48));
        LinearLayout back = new LinearLayout(this);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(0, UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 12));
        back.addView(new IconView(this, "back", -16221703), new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 22), UiHelper.dpToPx(this, 22)));
        TextView backText = UiHelper.createTextView(this, "返回", 16, -16221703, true);
        backText.setPadding(UiHelper.dpToPx(this, 6), 0, 0, 0);
        back.addView(backText);
        back.setOnTouchListener(new PressScaleTouchListener());
        back.setOnClickListener(new GuardedClickListener(this, new MainActivityRunnable(this, 4)));
        backButton = back;
        topBar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView capsule = UiHelper.createTextView(this, "空白注入", 11, -9536626, true);
        capsule.setPadding(UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 7));
        UiHelper.setStyledBackground(capsule, -1711276033, 20, false);
        topBar.addView(capsule);
        page.addView(topBar);

        LinearLayout statusCard = createSection();
        modeText = UiHelper.createTextView(this, "", 14, -16221703, true);
        statusCard.addView(modeText);
        statusText = UiHelper.createTextView(this, "", 13, -9536626, false);
        statusText.setTextIsSelectable(true);
        addWithTopMargin(statusCard, statusText, 8);
        cancelButton = addButton(statusCard, "取消导入", false, new MainActivityRunnable(this, 7));
        addWithTopMargin(page, statusCard, 14);

        pageContainer = new FrameLayout(this);
        addWithTopMargin(page, pageContainer, 0);

        ServiceBridge.addListener(permissionDispatcher);
        CloudUpdate.init(this);
        accessSetup = getIntent().getBooleanExtra("access_setup", false);
        showMainScreen();
        if (savedInstanceState == null && ValueAnimator.areAnimatorsEnabled()) {
            page.setAlpha(0f);
            page.setTranslationY(UiHelper.dpToPx(this, 14));
            page.animate().alpha(1f).translationY(0f).setDuration(400L).setInterpolator(UiHelper.interpolator).start();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // AccessActivity reopens this screen with the "access_setup" extra to pick a game folder.
        if (intent.getBooleanExtra("access_setup", false) && !busy) {
            accessSetup = true;
            showMainScreen();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!stateDirty) brandIndex = Math.max(0, Math.min(1, getSharedPreferences("state", MODE_PRIVATE).getInt("brand", brandIndex)));
        updateSchemeViews();
        // The cloud dialogs follow the screen that is in front.
        CloudUpdate.init(this);
        CloudUpdate.shown = true;
        CloudUpdate.showStatusDialog();
        uiHandler.removeCallbacks(refreshTask);
        uiHandler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        uiHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        active = false;
        uiHandler.removeCallbacksAndMessages(null);
        ServiceBridge.removeListener(permissionDispatcher);
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 70) {
            // The folder picker: the granted tree is saved on a worker thread.
            GameDirectory target = pendingSafTarget;
            pendingSafTarget = null;
            if (resultCode != RESULT_OK || data == null || data.getData() == null || target == null) {
                setStatus("请先选择并授权所选游戏的导入目录");
                return;
            }
            busy = true;
            refreshUi();
            new Thread(new SafGrantTask(this, target, data.getData(), data.getFlags(), pendingSafRestore), "saf-grant").start();
        } else if (requestCode == 2046) {
            // The system installer returned without installing; the package can be confirmed again.
            if (resultCode != RESULT_OK) {
                UpdateManager.saveStatus(this, "ready", "安装尚未完成，请再次确认安装");
            }
            CloudUpdate.refreshUpdateDialog();
        } else {
            // Request 30 is the Shizuku permission; ActivityDispatcher kind 1 ignores other codes.
            permissionDispatcher.dispatch(requestCode, resultCode == RESULT_OK ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        }
    }

    /**
     * Saves the text as the last state and shows it on the status line.
     */
    public final void setStatus(String text) {
        getSharedPreferences("state", MODE_PRIVATE).edit().putString("last", text).apply();
        refreshUi();
    }

    public static void setTextIfChanged(TextView target, String text) { if (!text.contentEquals(target.getText())) { target.setText(text); } }

    /**
     * Safe to call repeatedly; it re-reads the saved state, the access mode and the task flags.
     */
    public final void refreshUi() {
        if (statusText == null) return;
        setTextIfChanged(modeText, "当前方式：" + AccessDetector.modeLabel(this));
        setTextIfChanged(statusText, getSharedPreferences("state", MODE_PRIVATE).getString("last", ""));
        statusText.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(ImportService.importing ? View.VISIBLE : View.GONE);
        boolean blocked = busy || AccessModeInfo.hasActiveImport();
        if (importButton != null) importButton.setEnabled(!blocked);
        if (restoreButton != null) restoreButton.setEnabled(!blocked);
        backButton.setVisibility(screen == 0 && !accessSetup ? View.GONE : View.VISIBLE);
    }

    /**
     * The payload of the open game: the library game's own mod on the detail page, otherwise the
     * scheme chosen for the region versions.
     */
    public final int currentBrandId() {
        if (screen == 4) {
            GameDirectory game = new GameDirectory(GameDirectory.libraryPackages[libraryGameIndex], 0);
            for (int profile = 0; profile < StagedFiles.binNames.length; profile++) {
                if (DownloadSecurity.matchesPayload(game, profile)) return profile;
            }
        }
        return brandIndex;
    }

    /**
     * The package of the game page that is open.
     */
    public final String currentPackage() {
        return screen == 4 ? GameDirectory.libraryPackages[libraryGameIndex] : GameDirectory.packageNames[regionIndex];
    }

    // ---- pages ----

    /**
     * The home page; in access setup it lists the games whose folder can be granted instead.
     */
    public final void showMainScreen() {
        screen = 0;
        LinearLayout page = createPage();
        if (accessSetup) {
            addTitle(page, "选择游戏并授权目录", "每个游戏区服单独授权一次，后续自动记住目录。仅支持当前 Android 用户，不能访问其他用户的分身。");
            for (int i = 0; i < GameDirectory.packageNames.length; i++) {
                addEntry(page, GameDirectory.regionTitles[i], GameDirectory.packageNames[i], "layers", new MainActivityAction(this, GameDirectory.packageNames[i], false, 7));
            }
            for (int i = 0; i < GameDirectory.libraryPackages.length; i++) {
                addEntry(page, GameDirectory.libraryTitles[i], GameDirectory.libraryPackages[i], "layers", new MainActivityAction(this, GameDirectory.libraryPackages[i], false, 7));
            }
            Button home = addButton(page, "返回", false, null);
            home.setOnClickListener(new MainClickListener(this, 4));
        } else {
            addTitle(page, "VsTool", "");
            addEntry(page, "选择游戏", "", "layers", new MainActivityAction(this, null, false, 8));
            View access = addEntry(page, "连接与权限", "三种访问方式，按设备状态选择", "shield", null);
            access.setOnClickListener(new MainClickListener(this, 2));
            View connection = addEntry(page, "Shizuku 连接", "无线配对 · 无需 Root", "link", null);
            connection.setOnClickListener(new MainClickListener(this, 1));
            addEntry(page, "云版本检查", "", "check", new MainActivityRunnable(this, 5));
        }
        showPage(page);
    }

    public final void showGameList() {
        screen = 1;
        LinearLayout page = createPage();
        addTitle(page, "选择游戏", "");
        addEntry(page, String.join(" · ", GameDirectory.regionTitles), "", "layers", new MainActivityDeferredAction(this, true, 0));
        for (int i = 0; i < GameDirectory.libraryTitles.length; i++) {
            addEntry(page, GameDirectory.libraryTitles[i], GameDirectory.libraryPackages[i], "layers", new MainActivityDeferredAction(this, false, i));
        }
        showPage(page);
    }

    public final void showRegionScreen() {
        screen = 2;
        LinearLayout page = createPage();
        addTitle(page, String.join(" · ", GameDirectory.regionTitles), "");
        for (int i = 0; i < GameDirectory.regionTitles.length; i++) {
            addEntry(page, GameDirectory.regionTitles[i], GameDirectory.packageNames[i], "layers", new MainActivityAction(this, i, false, 5));
        }
        showPage(page);
    }

    /**
     * The page of one region version: its scheme (payload 0 or 1) and the game actions.
     */
    public final void showServerScreen() {
        screen = 3;
        LinearLayout page = createPage();
        addTitle(page, GameDirectory.regionTitles[regionIndex], GameDirectory.packageNames[regionIndex]);
        LinearLayout schemes = new LinearLayout(this);
        schemeViews = new View[2];
        for (int i = 0; i < 2; i++) {
            TextView scheme = UiHelper.createTextView(this, DownloadSecurity.getDisplayName(i), 15, -15261135, true);
            scheme.setGravity(Gravity.CENTER);
            scheme.setMinHeight(UiHelper.dpToPx(this, 52));
            scheme.setOnTouchListener(new PressScaleTouchListener());
            scheme.setOnClickListener(new GuardedClickListener(this, new MainActivityAction(this, i, false, 6)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) params.leftMargin = UiHelper.dpToPx(this, 12);
            schemes.addView(scheme, params);
            schemeViews[i] = scheme;
        }
        addWithTopMargin(page, schemes, 16);
        updateSchemeViews();
        addGameActions(page);
        showPage(page);
    }

    public final void showGameDetail() {
        screen = 4;
        LinearLayout page = createPage();
        addTitle(page, GameDirectory.libraryTitles[libraryGameIndex], GameDirectory.libraryPackages[libraryGameIndex] + " · " + DownloadSecurity.getDisplayName(currentBrandId()));
        addGameActions(page);
        showPage(page);
    }

    /**
     * One level up: detail and regions go to the game list, a server page to the regions, the
     * game list and the folder grant list to the home page; the home page closes the app.
     */
    public final void handleBack() {
        if (transitioning) return;
        switch (screen) {
            case 4, 2 -> showGameList();
            case 3 -> showRegionScreen();
            case 1 -> showMainScreen();
            default -> {
                if (accessSetup && !busy) {
                    accessSetup = false;
                    showMainScreen();
                } else if (!accessSetup) {
                    finish();
                }
            }
        }
    }

    public final void updateSchemeViews() {
        if (schemeViews == null) return;
        for (int i = 0; i < schemeViews.length; i++) {
            UiHelper.setLayeredBackground(schemeViews[i], 17, i == brandIndex);
        }
    }

    // ---- entries ----

    public final void openAccessActivity() {
        startActivity(new Intent(this, AccessActivity.class));
        UiHelper.fadeTransition(this);
    }

    /**
     * Asks Shizuku for this app's permission (request 30) when the service runs without it;
     * otherwise openCenter opens the connection center, where Shizuku is set up.
     */
    public final void requestShizukuPermission(boolean openCenter) {
        if (awaitingAuthorization) return;
        boolean running;
        try {
            running = ServiceBridge.isRunning();
        } catch (Exception e) {
            running = false;
        }
        if (running && AccessDetector.detect(this).code == 2) {
            awaitingAuthorization = true;
            setStatus("请求 Shizuku 授权");
            new Thread(new MainActivityRunnable(this, 0), "shizuku-permission").start();
        } else if (openCenter) {
            startActivity(new Intent(this, ConnectionActivity.class));
            UiHelper.fadeTransition(this);
        } else {
            setStatus(AccessDetector.detect(this).title);
        }
    }

    // ---- game actions ----

    /**
     * The Shizuku route: a missing permission is requested, a service that is not running or not
     * usable sends the user to the connection center; otherwise the game folder is checked.
     */
    public final void checkShizuku(GameDirectory target, boolean restore) {
        if (shizukuReady()) checkGameDirectory(target, restore);
    }

    public final boolean shizukuReady() {
        StatusInfo status = AccessDetector.detect(this);
        if (status.code == 4 || status.code == 5) return true;
        if (status.code == 2) {
            requestShizukuPermission(false);
        } else {
            setStatus(status.title);
            new DialogBuilder(this).setTitle(status.title).setMessage(status.message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开 Shizuku 连接设置", new ImportDialogListener(this, 1)).show();
        }
        return false;
    }

    /**
     * Checks the game folder in the current access mode on a worker thread; ImportTask follows.
     */
    public final void checkGameDirectory(GameDirectory target, boolean restore) {
        if (busy || AccessModeInfo.hasActiveImport()) return;
        busy = true;
        refreshUi();
        new Thread(new BackgroundTask(this, restore, getApplicationContext(), target, AccessModeInfo.currentMode(this), currentBrandId()), "check-game").start();
    }

    /**
     * The install to use is known: route it by access mode.
     */
    public final void checkAccessAndImport(GameDirectory target, boolean restore) {
        if (busy || AccessModeInfo.hasActiveImport()) return;
        if (AccessModeInfo.currentMode(this) == 0) {
            checkShizuku(target, restore);
        } else {
            checkGameDirectory(target, restore);
        }
    }

    /**
     * Explains the folder to choose, then opens the system folder picker (request 70).
     */
    public final void showSafPicker(GameDirectory target, boolean restore) {
        new DialogBuilder(this).setTitle("选择游戏并授权目录")
                .setMessage("请选择所选游戏的准确导入目录\n\n" + target.getSummary())
                .setNegativeButton("取消", null)
                .setPositiveButton("选择目录", new DialogClickHandler(this, target, restore, 0)).show();
    }

    /**
     * Several Android users have the game installed: the user picks one.
     */
    public final void showInstallChoice(List<GameDirectory> installs, boolean restore) {
        String[] labels = new String[installs.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = installs.get(i).label();
        new DialogBuilder(this).setTitle(GameDirectory.titleOf(installs.get(0).packageName))
                .setItems(labels, new DialogClickHandler(this, installs, restore, 1))
                .setNegativeButton("取消", null).show();
    }

    // ---- view helpers ----

    public final void addGameActions(LinearLayout page) {
        importButton = addButton(page, "自动导入", true, new MainActivityAction(this, null, false, 1));
        restoreButton = addButton(page, "恢复备份", false, new MainActivityAction(this, null, true, 1));
        TextView note = UiHelper.createTextView(this, "系统禁止选择 Android/data 时，请使用 Shizuku 或 Root。Data 直读前需退出游戏。切换方式不会迁移备份，恢复时请选择首次导入使用的方式。", 12, -9536626, false);
        addWithTopMargin(page, note, 18);
    }

    /**
     * Puts the page in the container. The old page fades out and is removed by ActionRunnable
     * kind 5, which also ends the transition.
     */
    public final void showPage(View page) {
        // A page still fading out from an earlier change is dropped at once.
        while (pageContainer.getChildCount() > 1) {
            View stale = pageContainer.getChildAt(0);
            stale.animate().cancel();
            pageContainer.removeView(stale);
        }
        View old = pageContainer.getChildCount() > 0 ? pageContainer.getChildAt(0) : null;
        if (screen != 3) schemeViews = null;
        pageContainer.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        refreshUi();
        scrollView.scrollTo(0, 0);
        if (old == null) return;
        ActionRunnable removeOld = new ActionRunnable(this, old, 5);
        if (!ValueAnimator.areAnimatorsEnabled()) {
            removeOld.run();
            return;
        }
        transitioning = true;
        page.setAlpha(0f);
        page.setTranslationY(UiHelper.dpToPx(this, 14));
        page.animate().alpha(1f).translationY(0f).setDuration(260L).setInterpolator(UiHelper.interpolator).start();
        old.animate().alpha(0f).setDuration(160L).setInterpolator(UiHelper.interpolator).withEndAction(removeOld).start();
    }

    public final LinearLayout createPage() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        return page;
    }

    public final void addTitle(LinearLayout page, String title, String subtitle) {
        TextView header = UiHelper.createTextView(this, title, 35, -15261135, true);
        header.setLetterSpacing(-0.035f);
        addWithTopMargin(page, header, 18);
        if (!subtitle.isEmpty()) addWithTopMargin(page, UiHelper.createTextView(this, subtitle, 14, -9536626, false), 8);
    }

    /**
     * A card with an icon, a title and a subtitle; a click runs action unless a page change is
     * under way.
     */
    public final View addEntry(LinearLayout page, String title, String subtitle, String icon, Runnable action) {
        LinearLayout card = createSection();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconBox = new FrameLayout(this);
        UiHelper.setStyledBackground(iconBox, -1510913, 15, false);
        iconBox.addView(new IconView(this, icon, -16221703), new FrameLayout.LayoutParams(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 24), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 44), UiHelper.dpToPx(this, 44)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = UiHelper.dpToPx(this, 14);
        row.addView(texts, textParams);
        texts.addView(UiHelper.createTextView(this, title, 19, -15261135, true));
        if (!subtitle.isEmpty()) addWithTopMargin(texts, UiHelper.createTextView(this, subtitle, 12, -9536626, false), 5);
        card.addView(row);
        card.setOnTouchListener(new PressScaleTouchListener());
        if (action != null) card.setOnClickListener(new GuardedClickListener(this, action));
        addWithTopMargin(page, card, 14);
        return card;
    }

    public final Button addButton(LinearLayout container, String text, boolean primary, Runnable action) {
        Button button = UiHelper.createButton(this, text, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(this, 52));
        params.topMargin = UiHelper.dpToPx(this, 12);
        container.addView(button, params);
        if (action != null) button.setOnClickListener(new GuardedClickListener(this, action));
        return button;
    }

    public final LinearLayout createSection() {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        int padding = UiHelper.dpToPx(this, 20);
        section.setPadding(padding, padding, padding, padding);
        UiHelper.setLayeredBackground(section, 28, false);
        return section;
    }

    public final void addWithTopMargin(LinearLayout container, View view, int dpTopMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiHelper.dpToPx(this, dpTopMargin);
        container.addView(view, params);
    }
}
