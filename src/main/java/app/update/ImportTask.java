/*
 * Deferred step that runs only while the activity is active. It drops the request with a status
 * message if the access mode has changed since it was queued. Otherwise it either asks the user to
 * confirm a backup restore or starts the import service. A confirmed restore continues in
 * DialogClickListener kind 2, and an import is handed to ImportService through a
 * foreground-service intent.
 */
package app.update;

import android.content.Context;
import android.content.Intent;

import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.MainActivity;

public final class ImportTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final GameDirectory target;
    public final boolean backup;

    public ImportTask(MainActivity activity, int mode, GameDirectory target, boolean backup) {
        this.activity = activity;
        this.mode = mode;
        this.target = target;
        this.backup = backup;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        if (!a.active) return;
        a.busy = false;
        if (mode != AccessModeInfo.currentMode(a)) {
            a.setStatus("访问方式已变化，请重新选择操作");
            a.refreshUi();
            return;
        }
        if (a.busy || AccessModeInfo.hasActiveImport()) return;
        a.refreshUi();
        if (backup) {
            String message = AccessModeInfo.currentMode(a) == 2
                    ? "请先退出所选游戏，再恢复备份文件。"
                    : "关闭" + GameDirectory.titleOf(target.packageName) + "（" + target.label() + "）并恢复备份文件。";
            // Branded backup slots get an extra paragraph that explains which backup is restored
            // first.
            if (DownloadSecurity.isBackupSlot(a.currentBrandId())) {
                message += "\n\n优先恢复本机首次备份；没有本机记录或首次备份也是已知 Mod 时，使用随包提供的备份。损坏的本机备份不会被替代。当前文件必须属于对应游戏的已知 Mod。";
            }
            new DialogBuilder(a).setTitle("恢复备份").setMessage(message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("恢复", new DialogClickListener(a, target, 2)).show();
            return;
        }
        if (!CloudUpdate.ensureReady(a)) return;
        // Checked again after ensureReady so two imports never run at once.
        if (ImportService.importing || AccessModeInfo.importRunning.get()) return;
        // Resets the stored status and clears the verified flag before the service starts;
        // RestoreTask writes the same "state" preferences keys.
        a.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                .putString("last", "准备导入…").putBoolean("verified", false).apply();
        // The service reads brand, mode, package and user from the extras, and the mode is read
        // again here, so it matches the value checked above.
        a.startForegroundService(new Intent(a, ImportService.class)
                .putExtra("brand", a.currentBrandId())
                .putExtra("mode", AccessModeInfo.currentMode(a))
                .putExtra("package", target.packageName)
                .putExtra("user", target.userId));
    }
}
