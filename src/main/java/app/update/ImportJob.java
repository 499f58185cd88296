package app.update;

import android.content.Context;
import android.util.Log;

import com.alsatec.luainstaller.ImportService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one import. Whether it succeeds, fails or is cancelled, it always ends by clearing the
 * session, resetting ImportService.importing and stopping the service.
 */
public final class ImportJob implements Runnable {

    public final ImportService service;
    public final int brand;
    public final int mode;
    public final GameDirectory target;

    public ImportJob(ImportService service, int brand, int mode, GameDirectory target) {
        this.service = service;
        this.brand = brand;
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            try {
                int writes = 0;
                GameFileOps.prepareAndWrite(service, brand, mode);
                // Checking for a cancel between stages stops the import before the next stage
                // starts.
                service.ensureCanContinue();
                service.update("\u68c0\u67e5\u6e38\u620f\u76ee\u5f55"); //$NON-NLS-1$
                GameFileOps.grantAccess(target, brand);
                service.ensureCanContinue();
                service.update("\u5907\u4efd\u6587\u4ef6"); //$NON-NLS-1$
                GameFileOps.backupPrevious(target);
                // importTarget and sessionToken are set before registerTask, so the service sees
                // the active session. Both are cleared again once the task is removed.
                service.importTarget = target;
                service.sessionToken = UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
                GameFileOps.registerTask(service.sessionToken);
                service.ensureCanContinue();
                GameFileOps.forceStop(target);
                // Without direct write, the payload is imported while a poller thread reports
                // progress. The finally block stops the poller and removes the task even if the
                // import throws.
                if (!target.importsBeforeLaunch()) {
                    service.update("\u6b63\u5728\u542f\u52a8\u6e38\u620f\u5e76\u7b49\u5f85\u8d44\u6e90\u52a0\u8f7d"); //$NON-NLS-1$
                    AtomicBoolean running = new AtomicBoolean(true);
                    String token = service.sessionToken;
                    Thread progress = new Thread(
                            new ImportProgressPoller(service, running, target, token),
                            "import-progress"); //$NON-NLS-1$
                    progress.start();
                    try {
                        service.ensureCanContinue();
                        writes = GameFileOps.importPayload(target, brand, service.sessionToken);
                    } finally {
                        // The flag is cleared first so the poller loop exits, then the interrupt
                        // cuts its sleep short. The join waits at most 5.5 s, so a stuck poller
                        // cannot hold up cleanup.
                        running.set(false);
                        progress.interrupt();
                        progress.join(5500L);
                        GameFileOps.removeTask(target, token);
                        service.sessionToken = null;
                        service.importTarget = null;
                    }
                } else {
                    // The direct-write path counts as exactly one write.
                    writes = 1;
                    service.update("\u6b63\u5728\u5bfc\u5165" + GameDirectory.titleOf(target.packageName)); //$NON-NLS-1$
                    service.ensureCanContinue();
                    GameFileOps.writeChecked(target, brand);
                    GameFileOps.verifyChecksum(target, brand);
                    service.ensureCanContinue();
                    GameFileOps.launchGame(target);
                    GameFileOps.removeTask(target, service.sessionToken);
                    service.sessionToken = null;
                    service.importTarget = null;
                }
                // A cancel that arrives after the last check still fails the import here, before
                // the target is saved.
                if (service.cancelled.get()) throw new IOException("\u5df2\u53d6\u6d88"); //$NON-NLS-1$
                GameFileOps.saveTarget(service, target, brand);
                String last = "\u6587\u4ef6\u5df2\u5bfc\u5165 \u00b7 " //$NON-NLS-1$
                        + DownloadSecurity.getDisplayName(brand)
                        + " \u00b7 " + GameDirectory.titleOf(target.packageName) //$NON-NLS-1$
                        + " \u00b7 " + target.label(); //$NON-NLS-1$
                // This is the only place that stores verified as true. The catch block stores
                // false.
                service.getSharedPreferences("state", Context.MODE_PRIVATE).edit() //$NON-NLS-1$
                        .putString("last", last) //$NON-NLS-1$
                        .putInt("writes", writes) //$NON-NLS-1$
                        .putInt("brand", brand) //$NON-NLS-1$
                        .putString("package", target.packageName) //$NON-NLS-1$
                        .putInt("user", target.userId) //$NON-NLS-1$
                        .putBoolean("verified", true).apply(); //$NON-NLS-1$
            } catch (Exception error) {
                Log.e("VsToolImport", "import failed", error); //$NON-NLS-1$ //$NON-NLS-2$
                // A cancelled import records the cancel text instead of the error message.
                String last = service.cancelled.get()
                        ? "\u5df2\u53d6\u6d88" //$NON-NLS-1$
                        : "\u5bfc\u5165\u5931\u8d25\uff1a" + error.getMessage(); //$NON-NLS-1$
                service.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putString("last", last) //$NON-NLS-1$ //$NON-NLS-2$
                        .putBoolean("verified", false).apply(); //$NON-NLS-1$
            }
        } finally {
            // A token still set here means its task was never removed.
            if (service.sessionToken != null) {
                GameFileOps.removeTask(target, service.sessionToken);
            }
            service.sessionToken = null;
            service.importTarget = null;
            ImportService.importing = false;
            service.stopSelf();
        }
    }
}
