/*
 * Click handler for the main screen, chosen by action code. Codes 0 and 1 call the permission
 * request with false and true. Code 2 opens the access screen, and code 3 repeats code 0's request
 * after a haptic tick.
 */
package app.update;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.alsatec.luainstaller.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        MainActivity host = activity;
        switch (action) {
        case 0: host.requestShizukuPermission(false); break;
        case 1: host.requestShizukuPermission(true); break;
        case 2: host.openAccessActivity(); break;
        case 3:
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            host.requestShizukuPermission(false);
            break;
        default:
            // Any other code returns to the main screen after clearing accessSetup. This happens
            // only when the activity is not busy; taps during busy work are dropped.
            if (!host.busy) {
                host.accessSetup = false;
                host.showMainScreen();
            }
            break;
        }
    }
}
