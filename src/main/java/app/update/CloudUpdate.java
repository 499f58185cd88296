/*
 * Keeps process-wide static state for a cloud version check and an update prompt that cannot be
 * cancelled, and drives the dialogs that show that state. init does its one-time work once per
 * process: it clears stored session data, loads a size-capped JSON config from assets and, if that
 * config is available, queues a check on a single-thread executor. Activities call ensureReady
 * before acting; it passes only when a check has finished, is not running and found no update, and
 * otherwise opens the center dialog. Every dialog goes through showDialog, which keeps at most one
 * tracked dialog and records its tag so later calls can refresh it instead of rebuilding it.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class CloudUpdate {
    /**
     * Handler bound to the main looper, so work posted through it runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread means queued checks run one at a time, in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory(1));
    public static final UpdatePoller poller = new UpdatePoller();

    /**
     * Held weakly so this static field does not keep an activity alive; it starts empty, so
     * currentActivity returns null until init or ensureReady sets it.
     */
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);
    public static CloudConfig config;
    public static boolean initialized;
    public static boolean shown;
    /**
     * Volatile, so a write on any thread is seen by readers on other threads.
     */
    public static volatile boolean checking;
    public static volatile boolean ready;
    public static String cloudError = "";
    public static String notice = "";
    /**
     * A non-null value means an update is pending: canProceed then fails, and both
     * showStatusDialog and showCenterDialog switch to the update dialog.
     */
    public static UpdateInfo updateInfo;
    /**
     * Bumped by startCheck before each check; the first check gets 1.
     */
    public static volatile int requestId;

    /**
     * Set on the first pass through the notice step of showStatusDialog, so that step runs at most
     * once per process.
     */
    public static boolean noticeShown;
    public static boolean unconfiguredShown;
    /**
     * Stops showStatusDialog from reopening the error dialog; startCheck and ensureReady clear it.
     */
    public static boolean errorDismissed;
    public static boolean updatePromptShown;
    /**
     * Makes refreshUpdateDialog start the install at most once per process.
     */
    public static boolean installPrompted;
    public static long lastTimestamp;
    /**
     * Empty when no dialog is tracked; otherwise one of unconfigured, cloud-error, notice, center
     * or update.
     */
    public static String dialogTag = "";
    public static AlertDialog dialog;
    public static UpdateRelease updateRelease;
    public static Context appContext;
    /**
     * Views of the open update dialog: showUpdateDialog sets them and dismissDialog clears them,
     * and refreshUpdateDialog does nothing while statusText or actionButton is null.
     */
    public static TextView statusText;
    public static Button actionButton;
    public static ProgressBar progressBar;

    /**
     * Treats an activity that has been collected, is finishing or is destroyed as absent, so no
     * dialog is shown on a dead window.
     */
    public static Activity currentActivity() {
        Activity activity = activityRef.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    /**
     * All five conditions must hold; for example, an available config that is ready and not
     * checking with no pending update gives true, but starting a new check flips checking and
     * makes it false.
     */
    public static boolean canProceed() {
        CloudConfig config = CloudUpdate.config;
        return config != null && config.isAvailable() && ready && !checking && updateInfo == null;
    }

    /**
     * activityRef and appContext are refreshed on every call; only the block below is guarded.
     * initialized is set before that work, so a failure inside it does not cause the work to run
     * again.
     */
    public static void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
        Context context = appContext = activity.getApplicationContext();
        if (!initialized) {
            initialized = true;
            // Clear the stored T3 session and card key on first start
            context.getSharedPreferences("t3_session", Context.MODE_PRIVATE).edit().clear().apply();
            // Failures to open or edit the key store are swallowed, so they never stop the config
            // from loading.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore.containsAlias("VsTool.T3.Card.v1")) {
                    keyStore.deleteEntry("VsTool.T3.Card.v1");
                }
            } catch (Exception ignored) {
            }
            CloudConfig loaded;
            // Reads in 4096-byte chunks and rejects the file once the total would pass 32768
            // bytes: eight full chunks reach exactly 32768 and are kept, while any ninth read
            // throws. A missing asset, an oversized file or bad JSON all fall back to the
            // no-argument CloudConfig.
            try (InputStream in = appContext.getAssets().open("t3-config.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (out.size() + read > 32768) {
                        throw new IllegalArgumentException("\u4e91\u914d\u7f6e\u6587\u4ef6\u8fc7\u5927");
                    }
                    out.write(buffer, 0, read);
                }
                loaded = new CloudConfig(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                loaded = new CloudConfig();
            }
            // config is assigned before startCheck, because startCheck reads it.
            config = loaded;
            if (loaded.isAvailable()) {
                startCheck();
            }
        }
    }

    /**
     * Does nothing while a check is running or when the config is missing or unavailable.
     * Otherwise it resets ready, cloudError and errorDismissed so the dialogs reflect the new
     * check, then hands the task its own id.
     */
    public static void startCheck() {
        CloudConfig config = CloudUpdate.config;
        if (config != null && config.isAvailable() && !checking) {
            checking = true;
            ready = false;
            cloudError = "";
            errorDismissed = false;
            int id = ++requestId;
            executor.execute(new CloudCheckTask(id));
        }
    }

    /**
     * The dismiss listener is cleared before dismissing, so the listener that showDialog attached
     * does not run for this dismissal. The view fields are also cleared so refreshUpdateDialog
     * stops writing to a closed dialog.
     */
    public static void dismissDialog() {
        Dialog current = CloudUpdate.dialog;
        if (current != null) {
            current.setOnDismissListener(null);
            CloudUpdate.dialog.dismiss();
            CloudUpdate.dialog = null;
        }
        dialogTag = "";
        statusText = null;
        actionButton = null;
        progressBar = null;
    }

    /**
     * True only when the saved state names a release and it matches updateRelease.
     */
    public static boolean isCurrentRelease(UpdateState state) {
        UpdateRelease release = state.release;
        if (release != null) {
            UpdateRelease current = updateRelease;
            if (current != null && current.sameAs(release)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing until ensureReady has set shown and a live activity exists. It then acts on the
     * first matching state, in priority order: an unconfigured config (shown once), a pending
     * update, a running check (no dialog), a failed check, and finally a one-time notice.
     */
    public static void showStatusDialog() {
        Activity activity = currentActivity();
        if (activity != null && shown) {
            CloudConfig config = CloudUpdate.config;
            if (config != null) {
                if (!config.isAvailable()) {
                    if (!unconfiguredShown) {
                        unconfiguredShown = true;
                        showDialog(new AlertDialog.Builder(activity).setTitle("\u4e91\u670d\u52a1\u6682\u672a\u914d\u7f6e")
                                .setMessage("\u8fdc\u5c71\u6ce8\u5165\u63a5\u529f\u80fd\u53ef\u67e5\u770b\u3002\u53d1\u5e03\u8005\u5b8c\u6210 T3 \u63a5\u53e3\u914d\u7f6e\u540e\uff0c\u516c\u544a\u4e0e\u4e91\u66f4\u65b0\u624d\u4f1a\u542f\u7528\u3002")
                                .setPositiveButton("\u7ee7\u7eed\u67e5\u770b", null).create(), "unconfigured");
                    }
                    return;
                }
                if (updateInfo != null) {
                    if (!updatePromptShown) {
                        showUpdateDialog();
                    }
                    return;
                }
                if (checking) {
                    return;
                }
                if (!ready) {
                    // The error dialog opens only when no other dialog is tracked and the user has
                    // not dismissed an earlier one.
                    if (dialog == null && !errorDismissed) {
                        showDialog(new AlertDialog.Builder(activity).setTitle("\u4e91\u670d\u52a1\u8fde\u63a5\u5931\u8d25")
                                .setMessage(cloudError.length() == 0
                                        ? "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002\u7248\u672c\u68c0\u67e5\u901a\u8fc7\u524d\uff0c\u6e38\u620f\u64cd\u4f5c\u6682\u4e0d\u53ef\u7528\u3002"
                                        : cloudError
                                        + "\n\n\u7248\u672c\u68c0\u67e5\u901a\u8fc7\u524d\uff0c\u6e38\u620f\u64cd\u4f5c\u6682\u4e0d\u53ef\u7528\u3002")
                                .setPositiveButton("\u91cd\u8bd5", new DialogAction(0)).setNegativeButton("\u7a0d\u540e", new DialogAction(1))
                                .create(), "cloud-error");
                    }
                    return;
                }
                if (!noticeShown) {
                    // The flag is set even when the notice is blank, so a notice that arrives
                    // later is not shown through this path.
                    noticeShown = true;
                    if (notice.trim().length() > 0) {
                        showDialog(new AlertDialog.Builder(activity)
                                .setTitle("\u8fdc\u5c71\u6e29\u99a8\u63d0\u793a:\u4e0d\u8981\u4fe1\u66f4\u65b0\u901a\u77e5\u4f1a\u5728\u7fa4\u91cc\u53d1\u9001")
                                .setMessage(notice).setPositiveButton("\u6211\u77e5\u9053\u4e86", null).create(), "notice");
                    }
                }
            }
        }
    }

    /**
     * There are two paths. If the saved state does not name the current release, the dialog shows
     * a fresh download state, with the button disabled while an older task is busy. Otherwise it
     * mirrors the saved message, progress and status.
     */
    public static void refreshUpdateDialog() {
        Activity activity = currentActivity();
        if (activity != null && statusText != null && actionButton != null && updateInfo != null) {
            UpdateState state = UpdateManager.loadUpdateState(activity);
            boolean current = isCurrentRelease(state);
            String label = "\u4e0b\u8f7d\u66f4\u65b0";
            if (!current) {
                statusText.setText(state.isBusy() ? "\u6b63\u5728\u5b8c\u6210\u4e4b\u524d\u7684\u66f4\u65b0\u4efb\u52a1\u2026"
                        : "\u51c6\u5907\u4e0b\u8f7d\u65b0\u7684\u5b89\u88c5\u5305");
                actionButton.setEnabled(!state.isBusy());
                actionButton.setText("\u4e0b\u8f7d\u66f4\u65b0");
                progressBar.setVisibility(View.GONE);
                return;
            }
            statusText.setText(state.message);
            progressBar.setVisibility(state.isBusy() ? View.VISIBLE : View.GONE);
            progressBar.setProgress(state.progress);
            actionButton.setEnabled(!state.isBusy());
            String status = state.status;
            // The button label comes from the status: ready gives one of two labels depending on
            // canRequestPackageInstalls, busy gives a progress label, failed or cancelled gives a
            // retry label, and anything else keeps the default download label.
            if ("ready".equals(status)) {
                label = activity.getPackageManager().canRequestPackageInstalls() ? "\u5b89\u88c5\u5e76\u66f4\u65b0"
                        : "\u5141\u8bb8\u5b89\u88c5\u5e94\u7528";
            } else if (state.isBusy()) {
                label = "\u6b63\u5728\u66f4\u65b0\u2026";
            } else if ("failed".equals(status) || "cancelled".equals(status)) {
                label = "\u91cd\u65b0\u4e0b\u8f7d";
            }
            actionButton.setText(label);
            // The first time the state is ready, the install is started automatically; a result of
            // 1 from startInstall opens the unknown-sources settings screen instead.
            if ("ready".equals(status) && !installPrompted) {
                installPrompted = true;
                if (UpdateManager.startInstall(activity) == 1) {
                    UpdateManager.openUnknownSourcesSettings(activity);
                }
            }
        }
    }

    /**
     * Returns true with no UI when canProceed holds. Otherwise it clears errorDismissed and
     * updatePromptShown so the error and update dialogs may appear again, marks shown, opens the
     * center dialog and returns false, so the caller must stop.
     */
    public static boolean ensureReady(Activity activity) {
        if (canProceed()) {
            return true;
        }
        errorDismissed = false;
        updatePromptShown = false;
        activityRef = new WeakReference<>(activity);
        if (!shown) {
            shown = true;
        }
        showCenterDialog(activity);
        return false;
    }

    /**
     * The previous dialog is closed first, so only one dialog is tracked. Styling and listeners
     * are applied after show.
     */
    public static void showDialog(AlertDialog dialog, String tag) {
        dismissDialog();
        CloudUpdate.dialog = dialog;
        dialogTag = tag;
        dialog.show();
        UiHelper.styleDialog(dialog);
        dialog.setOnDismissListener(new DialogDismissListener(dialog));
        // Only the cloud-error dialog gets a cancel listener.
        if (tag.equals("cloud-error")) {
            dialog.setOnCancelListener(new DialogCancelListener());
        }
    }

    /**
     * Calls init itself when needed, so it works even if no earlier init happened. A pending
     * update goes straight to the update dialog. Otherwise the message covers, in order:
     * unconfigured, checking, failed with cloudError, or up to date with any non-blank notice
     * appended.
     */
    public static void showCenterDialog(Activity activity) {
        if (!initialized) {
            init(activity);
        }
        activityRef = new WeakReference<>(activity);
        updatePromptShown = false;
        if (updateInfo != null) {
            showUpdateDialog();
            return;
        }
        String message = !config.isAvailable()
                ? "\u5c1a\u672a\u914d\u7f6e T3 \u4e91\u670d\u52a1\u3002\u9700\u7531\u53d1\u5e03\u8005\u586b\u5199\u516c\u544a\u4e0e\u66f4\u65b0\u7684 HTTPS \u63a5\u53e3\u3001\u7a0b\u5e8f APPKEY \u548c RSA \u516c\u94a5\u3002"
                : checking ? "\u6b63\u5728\u68c0\u67e5\u4e91\u7aef\u7248\u672c\u4e0e\u516c\u544a\u2026"
                : !ready
                ? "\u4e91\u670d\u52a1\u672a\u5c31\u7eea\uff1a" + cloudError
                + "\n\n\u68c0\u67e5\u901a\u8fc7\u524d\u6682\u4e0d\u53ef\u6267\u884c\u6e38\u620f\u64cd\u4f5c\u3002"
                : new StringBuilder("\u5f53\u524d\u7248\u672c\uff1a\u8fdc\u5c71\u6ce8\u5165\n\u4e91\u7248\u672c\u68c0\u67e5\uff1a\u5df2\u662f\u6700\u65b0\u7248")
                .append(notice.trim().length() > 0 ? "\n\n\u8fdc\u5c71\u6ce8\u5165\n" + notice : "").toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("\u8fdc\u5c71\u6e29\u99a8\u63d0\u793a:\u4e0d\u8981\u4fe1\uff0c\u4e0d\u8981\u70b9\u3002\u901a\u77e5\u4f1a\u5728\u7fa4\u91cc\u53d1\u9001")
                .setMessage(message).setNegativeButton("\u5173\u95ed", null);
        // The retry button appears only when the config is available, and its label changes while
        // a check runs.
        if (config.isAvailable()) {
            builder.setPositiveButton(checking ? "\u68c0\u67e5\u4e2d\u2026" : "\u91cd\u65b0\u68c0\u67e5", new DialogAction(0));
        }
        showDialog(builder.create(), "center");
        // The button is disabled only after showDialog, because AlertDialog buttons do not exist
        // until the dialog is shown.
        if (checking) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * If the update dialog is already open, it is refreshed instead of rebuilt. The new dialog
     * cannot be cancelled by back press or by touching outside it.
     */
    public static void showUpdateDialog() {
        Activity activity = currentActivity();
        if (activity != null && updateInfo != null) {
            if ("update".equals(dialogTag)) {
                refreshUpdateDialog();
                return;
            }
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = UiHelper.dpToPx(activity, 20.0F);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(UiHelper.createTextView(activity,
                    "\u53d1\u73b0\u65b0\u7248\u672c " + updateInfo.version
                    + "\uff0c\u66f4\u65b0\u540e\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528\u3002", 15, -15261135, true));
            // The changelog box is min(170dp, screen height / 5) tall; at density 3 on a
            // 2400-pixel-high screen that is min(510, 480) = 480 pixels.
            if (updateInfo.changelog.trim().length() > 0) {
                TextView changelogView = UiHelper.createTextView(activity, updateInfo.changelog, 14, -9536626, false);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(changelogView);
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.min(UiHelper.dpToPx(activity, 170.0F), activity.getResources().getDisplayMetrics().heightPixels / 5));
                scrollParams.topMargin = padding / 2;
                layout.addView(scrollView, scrollParams);
            }
            layout.addView(UiHelper.createTextView(activity,
                    "\u5e94\u7528\u5185\u4e0b\u8f7d\u5b8c\u6210\u540e\uff0c\u9700\u8981\u5728 Android \u7cfb\u7edf\u7a97\u53e3\u786e\u8ba4\u5b89\u88c5\u3002\u5b89\u88c5\u6210\u529f\uff0c\u518d\u6b21\u6253\u5f00\u5373\u4e3a\u65b0\u7248\u672c\u3002",
                    13, -9536626, false));
            TextView statusView = UiHelper.createTextView(activity, "", 14, -9536626, false);
            layout.addView(statusView);
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(activity, 8.0F)));
            Button downloadButton = UiHelper.createButton(activity, "\u4e0b\u8f7d\u66f4\u65b0", true);
            LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(activity, 54.0F));
            downloadParams.topMargin = padding;
            layout.addView(downloadButton, downloadParams);
            View exitButton = UiHelper.createButton(activity, "\u9000\u51fa\u8f6f\u4ef6", false);
            LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(activity, 50.0F));
            int halfPadding = exitParams.topMargin = padding / 2;
            layout.addView(exitButton, exitParams);
            View restoreButton = UiHelper.createButton(activity, "\u5148\u6062\u590d\u6e38\u620f\u5907\u4efd", false);
            LinearLayout.LayoutParams restoreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(activity, 44.0F));
            restoreParams.topMargin = halfPadding;
            layout.addView(restoreButton, restoreParams);
            AlertDialog updateDialog = new AlertDialog.Builder(activity).setTitle("\u5fc5\u987b\u66f4\u65b0").setView(layout)
                    .setCancelable(false).create();
            showDialog(updateDialog, "update");
            updateDialog.setCanceledOnTouchOutside(false);
            // These fields are assigned only after showDialog, because showDialog calls
            // dismissDialog, which nulls them.
            statusText = statusView;
            actionButton = downloadButton;
            progressBar = bar;
            // Kinds 0, 1 and 2 are wired to the download, exit and restore buttons, respectively.
            downloadButton.setOnClickListener(new UpdateClickListener(activity, 0));
            exitButton.setOnClickListener(new UpdateClickListener(activity, 1));
            // This call depends on the fields assigned just above, since refreshUpdateDialog
            // returns early while they are null.
            refreshUpdateDialog();
            restoreButton.setOnClickListener(new UpdateClickListener(activity, 2));
        }
    }
}
