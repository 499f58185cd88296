package app.update;

/**
 * A finished cloud check, posted to the main thread by CloudCheckTask. A result for an older
 * requestId is dropped.
 */
public final class CloudCheckPassedTask implements Runnable {
    public final int requestId;
    public final UpdateInfo info;
    public final UpdateRelease release;
    public final String notice;

    public CloudCheckPassedTask(int requestId, UpdateInfo info, UpdateRelease release, String notice) {
        this.requestId = requestId;
        this.info = info;
        this.release = release;
        this.notice = notice;
    }

    @Override
    public final void run() {
        if (requestId != CloudUpdate.requestId) return;
        CloudUpdate.notice = notice;
        CloudUpdate.cloudError = "";
        // updateInfo stays null when there is no update, which lets canProceed pass.
        CloudUpdate.updateInfo = info.hasUpdate ? info : null;
        CloudUpdate.updateRelease = release;
        CloudUpdate.ready = true;
        CloudUpdate.checking = false;
        if (CloudUpdate.updateInfo != null) {
            // The poller keeps the update dialog and its download progress current.
            CloudUpdate.mainHandler.removeCallbacks(CloudUpdate.poller);
            CloudUpdate.mainHandler.post(CloudUpdate.poller);
        }
        CloudCheckFailedTask.showResult();
    }
}
