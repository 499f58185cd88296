package app.update;

import android.content.pm.PackageManager;

import com.alsatec.luainstaller.ConnectionActivity;

/**
 * The Shizuku permission result for request 42 on the connection screen: a grant continues the
 * connection, a denial lets the permission be asked again.
 */
public final class ConnectionActivityTask implements Runnable {
    public final ConnectionActivity activity;
    public final int result;

    public ConnectionActivityTask(ConnectionActivity activity, int result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        activity.permissionAsked = false;
        if (result == PackageManager.PERMISSION_GRANTED) {
            activity.autoConnect(false);
        } else {
            activity.refreshUi();
        }
    }
}
