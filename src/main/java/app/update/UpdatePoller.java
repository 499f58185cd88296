package app.update;

public final class UpdatePoller implements Runnable {
    // Stops rescheduling itself once polling is off or no activity is attached.
    @Override
    public void run() {
        if (!CloudUpdate.shown) {
            return;
        }
        if (CloudUpdate.currentActivity() != null) {
            if (CloudUpdate.updateInfo != null && !CloudUpdate.updatePromptShown) {
                CloudUpdate.showUpdateDialog();
                CloudUpdate.refreshUpdateDialog();
            }
            // Re-posts itself every 800 ms while an activity is attached. Otherwise it stops and
            // must be posted again.
            CloudUpdate.mainHandler.postDelayed(this, 800L);
        }
    }
}
