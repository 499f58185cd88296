package app.update;

import android.app.Activity;
import android.os.SystemClock;

import com.alsatec.luainstaller.AccessActivity;
import com.alsatec.luainstaller.ConnectionActivity;

/**
 * The once-a-second refresh loop of a settings screen, posted on resume and removed on pause.
 * Kind 0 drives AccessActivity, any other kind ConnectionActivity.
 */
public final class PollTask implements Runnable {
    public final Activity activity;
    public final int kind;

    public PollTask(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                AccessActivity a = (AccessActivity) activity;
                if (!a.alive || !a.resumed) return;
                // onResume clears the deadline, so the first tick after a resume re-reads the
                // folder grants; a check that overruns its deadline is reported as failed.
                if (a.rootChecking) {
                    if (a.checkDeadline != 0L && SystemClock.elapsedRealtime() >= a.checkDeadline) {
                        a.rootChecking = false;
                        a.dirCheckFailed = true;
                    }
                } else if (a.checkDeadline == 0L) {
                    a.startRootCheck();
                }
                a.refreshUi();
                a.handler.postDelayed(this, 1000L);
            }
            default -> {
                ConnectionActivity c = (ConnectionActivity) activity;
                if (c.isFinishing() || c.isDestroyed()) return;
                c.refreshUi();
                c.handler.postDelayed(this, 1000L);
            }
        }
    }
}
