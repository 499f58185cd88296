/*
 * Handles the update dialog buttons by action code. Action 0 either installs a ready copy of the
 * current release or starts a foreground download, reading and writing persisted state under the
 * update manager's lock. Action 1 asks for an active download to be cancelled and then closes the
 * app's task. Any other action dismisses the prompt and routes the main activity to a screen based
 * on the saved package. Progress lives in the manager's stored update state and in the
 * "app_update" preferences.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.alsatec.luainstaller.AppUpdateService;
import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.MainActivity;
import com.alsatec.luainstaller.PairingService;

public final class UpdateClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;

    public UpdateClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (action) {
        case 0:
            UpdateState state = UpdateManager.loadUpdateState(activity);
            // Installation runs only when the stored state refers to the current release and is
            // "ready". A start result of 1 is treated as needing the unknown-sources permission,
            // so the settings screen is opened instead.
            if (CloudUpdate.isCurrentRelease(state) && "ready".equals(state.status)) {
                CloudUpdate.installPrompted = true;
                if (UpdateManager.startInstall(activity) == 1) {
                    UpdateManager.openUnknownSourcesSettings(activity);
                }
            } else if (!state.isBusy()) {
                // Downloads are refused while an import or pairing task runs. Returning here also
                // skips the dialog refresh below.
                if (ImportService.importing || PairingService.busy) {
                    CloudUpdate.statusText.setText("请先停止当前游戏或连接任务，再下载更新。");
                    return;
                }
                CloudUpdate.installPrompted = false;
                final UpdateRelease release = CloudUpdate.updateRelease;
                final Context appContext = activity.getApplicationContext();
                try {
                    // The state is read again inside the lock because it may have changed since
                    // the first read above. This keeps two quick taps from both starting a
                    // download.
                    synchronized (UpdateManager.lock) {
                        UpdateState current = UpdateManager.loadUpdateState(appContext);
                        if (current.isBusy()) {
                            if (current.release != null) {
                                current.release.sameAs(release);
                            }
                        } else if (!"ready".equals(current.status) || current.release == null
                                || !current.release.sameAs(release)) {
                            UpdateManager.beginDownload(appContext, release);
                            // The service receives the release as JSON plus the current operation
                            // id from preferences, or an empty string if none is stored.
                            appContext.startForegroundService(new Intent(appContext,
                                            AppUpdateService.class)
                                            .putExtra("update_release", release.toJson().toString())
                                            .putExtra("update_operation",
                                                    appContext.getSharedPreferences("app_update",
                                                            Context.MODE_PRIVATE).getString("operation", "")));
                        }
                    }
                } catch (Exception e) {
                    // A failure while starting, including a failed service start, is recorded as a
                    // failed download with the error text.
                    UpdateManager.failDownload(appContext,
                            "无法开始下载：" + UpdateManager.getErrorMessage(e));
                }
            }
            // The dialog is refreshed on every path of this action except the early return above.
            CloudUpdate.refreshUpdateDialog();
            break;
        case 1:
            synchronized (UpdateManager.lock) {
                UpdateState current = UpdateManager.loadUpdateState(activity);
                // Only downloading and verifying are cancelled here; installing is not. The flag
                // is written with commit, so it is on disk before the service is asked to cancel.
                if ("downloading".equals(current.status) || "verifying".equals(current.status)) {
                    activity.getSharedPreferences("app_update", Context.MODE_PRIVATE)
                            .edit().putBoolean("cancel_requested", true)
                            .commit();
                    try {
                        activity.startService(new Intent(activity, AppUpdateService.class)
                                        .setAction("cancel_update")
                                        .putExtra("update_operation",
                                                activity.getSharedPreferences("app_update",
                                                        Context.MODE_PRIVATE).getString("operation", "")));
                    } catch (Exception ignored) {
                        // If the service cannot be started, the status is kept but the message
                        // tells the user cancellation is pending.
                        UpdateManager.saveStatus(activity, current.status, "正在取消下载，请稍候");
                    }
                }
            }
            // The task is closed whether or not anything was cancelled.
            activity.finishAffinity();
            break;
        default:
            CloudUpdate.updatePromptShown = true;
            CloudUpdate.dismissDialog();
            if (activity instanceof MainActivity) {
                MainActivity host = (MainActivity) activity;
                // The prompt is already dismissed, but routing is skipped while the activity is
                // busy or an import is running.
                if (host.busy || AccessModeInfo.importRunning.get()) break;
                host.accessSetup = false;
                SharedPreferences preferences = host.getSharedPreferences("state",
                        Context.MODE_PRIVATE);
                String packageName = preferences.getString("package", "");
                // The saved brand index is clamped to 0..1; for example, a stored 5 becomes 1 and
                // a stored -2 becomes 0.
                host.brandIndex = Math.max(0, Math.min(1,
                        preferences.getInt("brand", host.brandIndex)));
                host.stateDirty = false;
                // Three specific package names force brand 1 and open the game detail screen, with
                // library index 0, 1 or 2.
                if ("com.tencent.tmgp.sgame".equals(packageName)
                        || "com.tencent.tmgp.codev".equals(packageName)
                        || "com.tencent.mf.uam".equals(packageName)) {
                    host.brandIndex = 1;
                    host.libraryGameIndex = "com.tencent.tmgp.codev".equals(packageName) ? 0
                            : "com.tencent.mf.uam".equals(packageName) ? 1 : 2;
                    host.showGameDetail();
                } else {
                    // The loop checks the first three directory entries, and a match at position i
                    // selects region i and opens the server screen. With no match, detected stays
                    // 2 and entry 2 differs from the package, so the game list opens instead. A
                    // match at entry 2 still goes to the server screen with region 2.
                    int detected = 2;
                    for (int i = 0; i < 3; i++) {
                        if (GameDirectory.packageNames[i].equals(packageName)) {
                            detected = i;
                            break;
                        }
                    }
                    if (detected == 2 && !GameDirectory.packageNames[2]
                            .equals(packageName)) {
                        host.showGameList();
                    } else {
                        host.regionIndex = detected;
                        host.showServerScreen();
                    }
                }
            }
        }
    }
}
