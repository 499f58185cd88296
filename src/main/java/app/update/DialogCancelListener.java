/*
 * Cancelling the dialog sets the shared CloudUpdate.errorDismissed flag to true.
 */
package app.update;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        CloudUpdate.errorDismissed = true;
    }
}
