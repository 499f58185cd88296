/*
 * Applies a finished root check on the UI thread, and only if the activity is still alive. It
 * always refreshes the screen, but requests access mode 1 only when root was granted, the activity
 * is resumed, and neither an import nor a pairing is running.
 */
package app.update;

import com.alsatec.luainstaller.AccessActivity;
import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.PairingService;

public final class AccessRefreshRunnable implements Runnable {
    public final AccessActivity activity;
    public final boolean granted;

    public AccessRefreshRunnable(AccessActivity activity, boolean granted) {
        this.activity = activity;
        this.granted = granted;
    }

    @Override
    public final void run() {
        if (activity.alive) {
            if (granted && activity.resumed && !ImportService.importing && !PairingService.busy) {
                AccessModeInfo.requestMode(activity, 1);
            }
            activity.refreshUi();
        }
    }
}
