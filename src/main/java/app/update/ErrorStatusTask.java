package app.update;

import com.alsatec.luainstaller.MainActivity;

/**
 * Posted to the UI thread when a background step of the main screen fails: kind 0 saving a folder
 * grant, kind 2 launching the game. Both show the reason on the status line.
 */
public final class ErrorStatusTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final int kind;

    public ErrorStatusTask(MainActivity activity, Exception error, int kind) {
        this.activity = activity;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (!a.active) return;
        a.busy = false;
        a.setStatus(error.getMessage());
        a.refreshUi();
    }
}
