/*
 * Dialog button handler for the main activity. Action 0 asks the running import service to stop,
 * and any other action opens the connection screen.
 */
package app.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.alsatec.luainstaller.ConnectionActivity;
import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.MainActivity;

public final class ImportDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ImportDialogListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface d, int w) {
        switch (action) {
        case 0:
            MainActivity host = activity;
            // The stop intent is sent only while the service's static importing flag is set, so a
            // tap after the import has finished does nothing. The status line announces the
            // cancellation, but the actual stop is left to the service's handling of the "stop"
            // action.
            if (ImportService.importing) {
                host.startService(new Intent(host, ImportService.class)
                        .setAction("stop"));
                host.setStatus("正在取消导入…");
            }
            break;
        default:
            Context context = activity;
            context.startActivity(new Intent(context, ConnectionActivity.class));
        }
    }
}
