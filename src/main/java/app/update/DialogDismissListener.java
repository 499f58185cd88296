package app.update;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Clears the shared dialog only if it is still this one, so a newer dialog is not cleared.
        // StatusDialogTask is posted on every dismissal.
        if (CloudUpdate.dialog == this.dialog) {
            CloudUpdate.dialog = null;
            CloudUpdate.dialogTag = "";
        }
        CloudUpdate.mainHandler.post(new StatusDialogTask());
    }
}
