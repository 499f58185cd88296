/*
 * Dialog button handler: action 0 starts the cloud check again, and any other action sets the
 * shared errorDismissed flag.
 */
package app.update;

import android.content.DialogInterface;

public final class DialogAction implements DialogInterface.OnClickListener {
    public final int action;

    public DialogAction(int action) { this.action = action; }

    @Override public void onClick(DialogInterface d, int w) {
        switch (action) {
        case 0: CloudUpdate.startCheck(); break;
        default: CloudUpdate.errorDismissed = true; break;
        }
    }
}
