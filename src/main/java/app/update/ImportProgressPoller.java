/*
 * Polls GameFileOps.getProgress for one target and token while the shared running flag stays true,
 * and reports each new percentage through ImportService.update. If CloudUpdate.canProceed returns
 * false, it posts a status, cancels the import and stops polling. Otherwise the caller stops it by
 * clearing the flag.
 */
package app.update;

import com.alsatec.luainstaller.ImportService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImportProgressPoller implements Runnable {

    public final ImportService service;
    public final AtomicBoolean running;
    public final GameDirectory target;
    public final String token;

    public ImportProgressPoller(ImportService service, AtomicBoolean running, GameDirectory target, String token) {
        this.service = service;
        this.running = running;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void run() {
        // Starts at -1 so the first valid reading always differs from it and gets reported.
        int percent = -1;
        // Reports the import progress once per second while the import runs.
        while (running.get()) {
            try {
                if (!CloudUpdate.canProceed()) {
                    service.update(
                            "\u4e91\u7aef\u8981\u6c42\u91cd\u65b0\u68c0\u67e5\u7248\u672c\uff0c\u6b63\u5728\u505c\u6b62\u81ea\u52a8\u5bfc\u5165"); //$NON-NLS-1$
                    service.cancelImport();
                    break;
                }
                String value = GameFileOps.getProgress(target, token);
                // Checked again after the read, so a result that arrives after the flag is cleared
                // is not posted.
                if (!running.get()) break;
                // Only one or two digits match, so "100" or non-numeric text is skipped.
                if (value.matches("[0-9]{1,2}")) {
                    int read = Integer.parseInt(value);
                    if (read != percent) {
                        service.update(
                                "\u81ea\u52a8\u5bfc\u5165 \u00b7 " + read + "%"); //$NON-NLS-1$ //$NON-NLS-2$
                        percent = read;
                    }
                }
                Thread.sleep(1000L);
            } catch (Exception ignored) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException stop) {
                    break;
                }
            }
        }
    }
}
