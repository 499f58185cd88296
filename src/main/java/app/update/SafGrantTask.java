package app.update;

import android.net.Uri;
import android.os.Handler;

import com.alsatec.luainstaller.MainActivity;

/**
 * Every outcome is posted to uiHandler, so MainActivity follow-ups run on that handler's thread.
 */
public final class SafGrantTask implements Runnable {
    public final MainActivity activity;
    public final GameDirectory target;
    public final Uri uri;
    public final int flags;
    public final boolean backup;

    public SafGrantTask(MainActivity activity, GameDirectory target, Uri uri, int flags, boolean backup) {
        this.activity = activity;
        this.target = target;
        this.uri = uri;
        this.flags = flags;
        this.backup = backup;
    }

    @Override
    public void run() {
        Handler handler = activity.uiHandler;
        try {
            // The application context is stored rather than the activity, so the static field does
            // not keep the activity alive.
            SafImporter.appContext = activity.getApplicationContext();
            SafImporter.persistGrant(target, uri, flags);
            // Success continues with MainActivityAction kind 0 carrying backup. Any exception
            // from persistGrant goes to ErrorStatusTask instead.
            handler.post(new MainActivityAction(activity, target, backup, 0));
        } catch (Exception failure) {
            handler.post(new ErrorStatusTask(activity, failure, 0));
        }
    }
}
