/*
 * Runs a backup restore off the UI thread: it prepares the files, grants access to the target,
 * restores the previous files, then records the outcome in the "state" preferences and clears the
 * shared import-running flag. Finally it posts a MainActivityRunnable of kind 3 to the activity's
 * UI handler.
 */
package app.update;

import android.content.Context;

import com.alsatec.luainstaller.MainActivity;

public final class RestoreTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final int brand;
    public final int mode;
    public final GameDirectory target;

    public RestoreTask(MainActivity activity, Context context, int brand, int mode, GameDirectory target) {
        this.activity = activity;
        this.context = context;
        this.brand = brand;
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        String result;
        // The inner catch turns any Exception into a failure message, so only throwables it does
        // not catch, such as Errors, reach the outer handler. That handler still records an
        // unfinished restore and releases the import flag before rethrowing.
        try {
            try {
                GameFileOps.prepareAndWrite(context, brand, mode);
                GameFileOps.grantAccess(target, -1);
                GameFileOps.restorePrevious(target, brand);
                result = "已恢复";
            } catch (Exception e) {
                result = "恢复失败：" + e.getMessage();
            }
        } catch (Throwable t) {
            context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                    .putString("last", "恢复未完成").putBoolean("verified", false).apply();
            AccessModeInfo.importRunning.set(false);
            throw t;
        }
        context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                .putString("last", result).putBoolean("verified", false).apply();
        AccessModeInfo.importRunning.set(false);
        // The UI update is posted only after the preferences and the flag are written.
        activity.uiHandler.post(new MainActivityRunnable(activity, 3));
    }
}
