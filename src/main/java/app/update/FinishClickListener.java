/*
 * Click listener that finishes the held activity on every click; both branches of the mode switch
 * call finish, whatever the mode.
 */
package app.update;

import android.app.Activity;
import android.view.View;

public final class FinishClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public FinishClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0 -> {
                activity.finish();
            }
            default -> {
                activity.finish();
            }
        }
    }
}
