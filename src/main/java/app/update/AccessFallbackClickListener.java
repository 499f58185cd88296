/*
 * Handles a dialog button by either retrying the privileged-access check or falling back to
 * another access mode. The activity, the directory error and the backup flag are fixed at
 * construction, so both paths act on the same install and the same restore-or-import choice.
 */
package app.update;

import android.content.DialogInterface;

import com.alsatec.luainstaller.MainActivity;

public final class AccessFallbackClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final GameDirectoryException error;
    public final boolean backup;

    public AccessFallbackClickListener(MainActivity activity, GameDirectoryException error, boolean backup, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
        this.backup = backup;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity a = activity;
        switch (kind) {
            case 0: {
                a.checkShizuku(error.install, backup);
                break;
            }
            default: {
                // The fallback is skipped while the activity is busy or an import is active, so
                // the mode is never switched under a running job.
                if (a.busy || AccessModeInfo.hasActiveImport()) break;
                AccessModeInfo.setMode(a, 2);
                a.refreshUi();
                a.showSafPicker(error.install, backup);
                break;
            }
        }
    }
}
