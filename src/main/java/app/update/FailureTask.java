package app.update;

import com.alsatec.luainstaller.MainActivity;

/**
 * Posted to the UI thread when a game file task fails before it reaches ImportTask; shows the
 * reason on the status line.
 */
public final class FailureTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final boolean restore;

    public FailureTask(MainActivity activity, Exception error, boolean restore) {
        this.activity = activity;
        this.error = error;
        this.restore = restore;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (!a.active) return;
        a.busy = false;
        a.setStatus((restore ? "恢复失败：" : "导入失败：") + error.getMessage());
        a.refreshUi();
    }
}
