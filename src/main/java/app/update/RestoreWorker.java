package app.update;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.alsatec.luainstaller.MainActivity;

/**
 * Every outcome is posted to uiHandler, so MainActivity follow-ups run on that handler's thread.
 */
public final class RestoreWorker implements Runnable {
    public final MainActivity activity;
    public final GameDirectory target;
    public final Uri uri;
    public final int mode;
    public final boolean backup;

    public RestoreWorker(MainActivity activity, GameDirectory target, Uri uri, int mode, boolean backup) {
        this.activity = activity;
        this.target = target;
        this.uri = uri;
        this.mode = mode;
        this.backup = backup;
    }

    @Override
    public void run() {
        GameDirectory value = target;
        Uri uri = this.uri;
        int selected = mode;
        boolean doImport = backup;
        MainActivity a = activity;
        Handler handler = a.uiHandler;
        try {
            Context previous = SafImporter.appContext;
            // The application context is stored rather than the activity, so the static field does
            // not keep the activity alive.
            SafImporter.appContext = a.getApplicationContext();
            SafImporter.persistGrant(value, uri, selected);
            // Success continues with MainActivityAction kind 0 carrying doImport. Any exception
            // from persistGrant goes to ErrorStatusTask instead.
            Runnable runnable = new MainActivityAction(a, value, doImport, 0);
            handler.post(runnable);
        } catch (Exception failure) {
            Runnable runnable = new ErrorStatusTask(a, failure, 0);
            handler.post(runnable);
        }
    }
}
