/*
 * Routes an activity result to the activity that asked for it. Kind 0 treats the held activity as
 * a ConnectionActivity and reacts only to request code 42. Any other kind treats it as a
 * MainActivity and reacts only to code 30. Each match posts a task carrying the result to that
 * activity's handler.
 */
package app.update;

import android.app.Activity;

import com.alsatec.luainstaller.ConnectionActivity;
import com.alsatec.luainstaller.MainActivity;

public final class ActivityDispatcher {
    public final Activity activity;
    public final int kind;

    public ActivityDispatcher(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Other request codes are dropped. The cast depends on kind matching the activity's real
     * class, or it throws ClassCastException.
     */
    public final void dispatch(int requestCode, int result) {
        switch (this.kind) {
            case 0:
                ConnectionActivity connectionActivity = (ConnectionActivity) activity;
                if (requestCode == 42) {
                    connectionActivity.handler.post(new ConnectionActivityTask(connectionActivity, result));
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                if (requestCode == 30) {
                    mainActivity.uiHandler.post(new MainActivityTask(mainActivity, result, 1));
                }
                return;
        }
    }
}
