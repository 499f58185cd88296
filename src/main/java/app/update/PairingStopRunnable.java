/*
 * Ends a pairing attempt if it is still the current one. It stores the final phase, message and
 * wake flag, resets busy, progress, port and deadline to their idle values, then removes the
 * foreground notification and stops the service.
 */
package app.update;

import android.app.Service;

import com.alsatec.luainstaller.PairingService;

public final class PairingStopRunnable implements Runnable {
    public final PairingService service;
    public final long attempt;
    public final boolean wakeManager;
    public final String message;
    public final int phase;

    public PairingStopRunnable(PairingService service, long attempt, boolean wakeManager, String message, int phase) {
        this.service = service;
        this.attempt = attempt;
        this.wakeManager = wakeManager;
        this.message = message;
        this.phase = phase;
    }

    @Override
    public final void run() {
        // A stale attempt number leaves both state and service untouched, so a late stop from an
        // older attempt cannot end a newer one.
        if (PairingService.sessionTokens.matches(attempt)) {
            PairingService.wakeManager = wakeManager;
            PairingService.statusMessage = message;
            PairingService.phase = phase;
            PairingService.busy = false;
            PairingService.progress = -1;
            PairingService.port = 0;
            PairingService.deadline = 0L;
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        }
    }
}
