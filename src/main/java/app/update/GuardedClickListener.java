/*
 * Wraps a click action so that taps are ignored while the activity's transitioning flag is set.
 * Otherwise the tap gives a clock-tick haptic pulse and then runs the wrapped action.
 */
package app.update;

import android.view.HapticFeedbackConstants;
import android.view.View;

import com.alsatec.luainstaller.MainActivity;

public final class GuardedClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Runnable action;

    public GuardedClickListener(MainActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override public void onClick(View v) {
        // Returning before the haptic call means a blocked tap gives no feedback at all.
        if (activity.transitioning) return;
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        action.run();
    }
}
