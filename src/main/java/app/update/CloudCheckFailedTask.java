package app.update;

import android.app.Activity;

/**
 * A failed cloud check, posted to the main thread by CloudCheckTask. A result for an older
 * requestId is dropped.
 */
public final class CloudCheckFailedTask implements Runnable {
    public final int requestId;
    public final String message;

    public CloudCheckFailedTask(int requestId, String message) {
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public final void run() {
        if (requestId != CloudUpdate.requestId) return;
        CloudUpdate.cloudError = message;
        CloudUpdate.ready = false;
        CloudUpdate.checking = false;
        showResult();
    }

    /**
     * An open center dialog is rebuilt with the result; otherwise the status dialog for the new
     * state is shown.
     */
    public static void showResult() {
        Activity activity = CloudUpdate.currentActivity();
        if (activity != null && "center".equals(CloudUpdate.dialogTag)) {
            CloudUpdate.showCenterDialog(activity);
        } else {
            CloudUpdate.showStatusDialog();
        }
    }
}
