/*
 * Prepares game-file access for an import or a restore away from the UI thread, then reports the
 * outcome through the activity's uiHandler. It initializes GameFileOps with the mode, grants
 * access on the entry and, on success, posts an ImportTask. A GameDirectoryException posts a
 * MainActivityAction with code 3, and any other exception posts a FailureTask; each carries the
 * restore flag.
 */
package app.update;

import android.content.Context;
import android.os.Handler;

import com.alsatec.luainstaller.MainActivity;

public final class BackgroundTask implements Runnable {
    public final MainActivity activity;
    public final boolean restore;
    public final Context context;
    public final GameDirectory entry;
    public final int mode;
    public final int brand;

    @Override
    public final void run() {
        Handler handler = activity.uiHandler;
        try {
            // A restore passes -1 to grantAccess instead of the brand.
            if (restore) {
                // init runs before grantAccess in both branches, so access is granted under the
                // chosen mode.
                GameFileOps.init(context, mode);
                GameFileOps.grantAccess(entry, -1);
            } else {
                GameFileOps.init(context, mode);
                GameFileOps.grantAccess(entry, brand);
            }
            handler.post(new ImportTask(activity, mode, entry, restore));
        } catch (GameDirectoryException e) {
            handler.post(new MainActivityAction(activity, e, restore, 3));
        } catch (Exception e) {
            handler.post(new FailureTask(activity, e, restore));
        }
    }

    public BackgroundTask(MainActivity activity, boolean restore, Context context, GameDirectory entry, int mode, int brand) {
        this.activity = activity;
        this.restore = restore;
        this.context = context;
        this.entry = entry;
        this.mode = mode;
        this.brand = brand;
    }
}
