/*
 * Routes a dialog button press to MainActivity: kind 0 rechecks the directory, 1 opens the SAF
 * picker, 2 starts a restore on a background thread, and any other kind starts game initialization
 * from the exception's install target.
 */
package app.update;

import android.content.Context;
import android.content.DialogInterface;

import com.alsatec.luainstaller.MainActivity;

/**
 * One listener shared by several dialogs and selected by kind. payload is a GameDirectory for kinds
 * 0–2 and a GameDirectoryException otherwise.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.kind) {
            case 0: {
                activity.checkGameDirectory((GameDirectory) payload, false);
                return;
            }
            case 1: {
                activity.showSafPicker((GameDirectory) payload, false);
                return;
            }
            case 2: {
                // compareAndSet claims the import flag atomically, so two quick presses cannot
                // start two restores. If any import is active, or the flag is already set, the
                // user sees a status message instead.
                if (!AccessModeInfo.hasActiveImport() && AccessModeInfo.importRunning.compareAndSet(false, true)) {
                    activity.busy = true;
                    final int currentBrandId = activity.currentBrandId();
                    final int mode = AccessModeInfo.currentMode(activity);
                    final Context applicationContext = activity.getApplicationContext();
                    // The in-progress status is saved with verified set to false before the thread
                    // starts, so the stored state reflects the restore before any work runs.
                    applicationContext.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putString("last", "\u6062\u590d\u4e2d\u2026").putBoolean("verified", false).apply();
                    MainActivity.setTextIfChanged(activity.statusText, "\u6062\u590d\u4e2d\u2026");
                    activity.refreshUi();
                    new Thread(new RestoreTask(activity, applicationContext, currentBrandId, mode, (GameDirectory) payload), "restore").start();
                    return;
                }
                activity.setStatus("\u5176\u4ed6\u4efb\u52a1\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u5b8c\u6210\u540e\u518d\u6062\u590d\u5907\u4efd\u3002");
                activity.refreshUi();
                return;
            }
            default: {
                final GameDirectory installTarget = ((GameDirectoryException) payload).install;
                // Unlike kind 2, this path returns silently while the activity is busy or an
                // import is active.
                if (activity.busy || AccessModeInfo.hasActiveImport()) {
                    return;
                }
                activity.busy = true;
                activity.refreshUi();
                // The initialization work runs on a thread named initialize-game, and ActivityTask
                // receives code 1.
                new Thread(new ActivityTask(activity, installTarget, 1), "initialize-game").start();
            }
        }
    }

    public DialogClickListener(final MainActivity activity, final Object payload, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }
}
