package app.update;

import android.content.pm.PackageManager;

import com.alsatec.luainstaller.MainActivity;

/**
 * Kind 0 is the main screen's once-a-second refresh loop, posted on resume and removed on pause.
 * Kind 1 takes the result of the Shizuku permission request (request code 30).
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int result;
    public final int kind;

    public MainActivityTask(MainActivity activity, int result, int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        if (!a.active) return;
        switch (kind) {
            case 0 -> {
                a.refreshUi();
                a.uiHandler.postDelayed(this, 1000L);
            }
            default -> {
                a.awaitingAuthorization = false;
                // A grant shows the fresh Shizuku status title; a refusal asks for the permission again.
                a.setStatus(result == PackageManager.PERMISSION_GRANTED ? AccessDetector.detect(a).title : "请先允许 VsTool 使用 Shizuku");
                a.refreshUi();
            }
        }
    }
}
