package app.update;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Runs a screen's button action. Kind 0 is used by the access settings, kind 1 by the connection
 * center; both give the same key feedback first.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Runnable action;
    public final int kind;

    public ButtonClickListener(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                action.run();
            }
            default -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                action.run();
            }
        }
    }
}
