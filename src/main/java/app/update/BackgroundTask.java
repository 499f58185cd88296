package app.update;

import android.content.Context;
import android.os.Handler;

import com.alsatec.luainstaller.MainActivity;

/**
 * Runs off the main thread and posts every outcome to the activity's uiHandler.
 */
public final class BackgroundTask implements Runnable {
    public final MainActivity activity;
    public final boolean restore;
    public final Context context;
    public final GameDirectory entry;
    public final int packageId;
    public final int mode;

    @Override
    public final void run() {
        Handler handler = activity.uiHandler;
        boolean restore = this.restore;
        Context context = this.context;
        GameDirectory entry = this.entry;
        int packageId = this.packageId;
        int launchMode = this.mode;
        try {
            // A restore passes -1 to grantAccess instead of the launch mode.
            if (restore) {
                GameFileOps.init(context, packageId);
                GameFileOps.grantAccess(entry, -1);
            } else {
                GameFileOps.init(context, packageId);
                GameFileOps.grantAccess(entry, launchMode);
            }
            handler.post(new ImportTask(activity, packageId, entry, restore));
        } catch (GameDirectoryException e) {
            handler.post(new MainActivityAction(activity, e, restore, 3));
        } catch (Exception e) {
            handler.post(new FailureTask(activity, e, restore));
        }
    }

    public BackgroundTask(MainActivity activity, boolean restore, Context context, GameDirectory entry, int packageId, int mode) {
        this.activity = activity;
        this.restore = restore;
        this.context = context;
        this.entry = entry;
        this.packageId = packageId;
        this.mode = mode;
    }
}
