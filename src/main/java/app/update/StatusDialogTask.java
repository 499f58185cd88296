package app.update;

/**
 * Posted after the user dismisses a cloud dialog: shows the next status dialog that is due.
 */
public final class StatusDialogTask implements Runnable {
    @Override
    public final void run() {
        CloudUpdate.showStatusDialog();
    }
}
