/*
 * Runs the access screen's actions, choosing the action by mode number, so one Runnable class
 * serves button clicks, handler posts and worker threads. Mode 3 claims the shared
 * AccessDetector.rootCheckRunning flag and starts a worker thread running mode 0. Mode 0 runs the
 * root probe, stores the outcome through AccessDetector, releases the flag and posts an
 * AccessRefreshRunnable to the activity's handler. The default mode detects grants off the UI
 * thread and posts the result to ActionRunnable mode 0, which renders it.
 */
package app.update;

import android.content.Intent;

import com.alsatec.luainstaller.AccessActivity;
import com.alsatec.luainstaller.ConnectionActivity;
import com.alsatec.luainstaller.MainActivity;

public final class AccessActivityRunnable implements Runnable {
    public final int mode;
    public final AccessActivity activity;

    public AccessActivityRunnable(AccessActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                boolean rootGranted = false;
                try {
                    // The check counts as granted only when the trimmed output is exactly "OK\n0";
                    // any other output goes to rootErrorMessage for the stored message.
                    String output = DownloadSecurity.runRootCommand("id -u", 20);
                    rootGranted = "OK\n0".equals(output.trim());
                    String message;
                    if (rootGranted) {
                        message = "\u5df2\u786e\u8ba4\u8d85\u7ea7\u7528\u6237 UID 0";
                    } else {
                        message = AccessActivity.rootErrorMessage(output);
                    }
                    // An interrupted check stores nothing, so a cancelled probe leaves the stored
                    // result as it was.
                    if (!Thread.currentThread().isInterrupted()) {
                        AccessDetector.saveRootResult(activity.getApplicationContext(), message, rootGranted);
                    }
                } catch (InterruptedException e) {
                    // keep the interrupt flag for the check below
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any exception other than an interrupt is stored as a fixed failure message
                    // with granted set to false.
                    AccessDetector.saveRootResult(activity.getApplicationContext(),
                            "Root \u68c0\u6d4b\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u8bbe\u5907\u5df2 Root \u5e76\u5728\u7ba1\u7406\u5668\u4e2d\u5141\u8bb8 VsTool\u3002",
                            false);
                } finally {
                    // This runs on every exit path and releases the flag that mode 3 claims with
                    // compareAndSet; without it, no later root check could start.
                    AccessDetector.rootCheckRunning.set(false);
                }
                // An interrupt that arrives after the probe finishes still turns the result into
                // not granted before it reaches the UI.
                boolean granted = rootGranted && !Thread.currentThread().isInterrupted();
                activity.handler.post(new AccessRefreshRunnable(activity, granted));
                return;
            }
            case 1 -> {
                // Clicks are ignored while AccessModeInfo reports busy; otherwise access mode 0 is
                // requested and the screen is redrawn.
                if (!AccessModeInfo.isBusy()) {
                    AccessModeInfo.requestMode(activity, 0);
                    activity.refreshUi();
                }
                return;
            }
            case 2 -> {
                activity.startActivity(new Intent(activity, ConnectionActivity.class));
                UiHelper.fadeTransition(activity);
                return;
            }
            case 3 -> {
                // Both conditions must hold: no mode change is in progress, and the flag flips
                // from false to true. A second click while a check runs therefore does nothing;
                // the new thread is kept in workerThread.
                if (!AccessModeInfo.isBusy() && AccessDetector.rootCheckRunning.compareAndSet(false, true)) {
                    activity.refreshUi();
                    (activity.workerThread = new Thread(new AccessActivityRunnable(activity, 0), "access-root-check")).start();
                }
                return;
            }
            case 4 -> {
                // Same guard as mode 1, but it requests access mode 2.
                if (!AccessModeInfo.isBusy()) {
                    AccessModeInfo.requestMode(activity, 2);
                    activity.refreshUi();
                }
                return;
            }
            case 5 -> {
                if (!AccessModeInfo.isBusy()) {
                    AccessModeInfo.requestMode(activity, 2);
                    // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of
                    // stacking a new one, and the access_setup extra goes with it; this activity
                    // then finishes.
                    activity.startActivity(new Intent(activity, MainActivity.class).putExtra("access_setup", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    activity.finish();
                }
                return;
            }
            case 6 -> {
                activity.refreshUi();
                activity.startRootCheck();
                return;
            }
            default -> {
                // A null result stands for failed detection; ActionRunnable mode 0 then clears the
                // list and sets dirCheckFailed.
                IndexedList result = null;
                try {
                    result = AccessDetector.detectGrants(activity.getApplicationContext());
                } catch (Exception e) {
                    // a failed detection is reported as a null result
                }
                activity.handler.post(new ActionRunnable(activity, result, 0));
                return;
            }
        }
    }
}
