/*
 * Runs one of two jobs selected by kind, and hands every result back through activity.uiHandler
 * instead of touching the activity directly. Kind 0 reads the authorization status for payload and
 * posts it as a DispatchTask. Any other kind initializes GameFileOps with the current access mode,
 * launches the game, then posts a success or error task.
 */
package app.update;

import android.os.Handler;

import com.alsatec.luainstaller.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final GameDirectory payload;
    public final int kind;

    public ActivityTask(MainActivity activity, GameDirectory payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only 0 is matched explicitly, so every other value takes the launch path.
        switch (this.kind) {
            case 0:
                String authorizationStatus = SafImporter.getAuthorizationStatus(payload);
                activity.uiHandler.post(new DispatchTask(activity, authorizationStatus, payload, 1));
                return;
            default:
                Handler handler = activity.uiHandler;
                try {
                    // init must run before launchGame; a failure in either one is posted as
                    // ErrorStatusTask.
                    GameFileOps.init(activity, AccessModeInfo.currentMode(activity));
                    GameFileOps.launchGame(payload);
                    handler.post(new MainActivityRunnable(activity, 2));
                    return;
                } catch (Exception e) {
                    handler.post(new ErrorStatusTask(activity, e, 2));
                    return;
                }
        }
    }
}
