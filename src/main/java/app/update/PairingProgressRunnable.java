/*
 * Publishes one pairing progress step, but only if its attempt number still equals the session
 * counter in PairingService.sessionTokens. In that case it writes the phase and message into
 * PairingService's static state, logs them, and replaces the foreground notification, passing
 * whether phase is 2. Updates from an abandoned attempt are dropped.
 */
package app.update;

import android.app.NotificationManager;
import android.util.Log;

import com.alsatec.luainstaller.PairingService;

public final class PairingProgressRunnable implements Runnable {
    public final PairingService service;
    public final long attempt;
    public final int phase;
    public final String message;

    public PairingProgressRunnable(PairingService service, long attempt, int phase, String message) {
        this.service = service;
        this.attempt = attempt;
        this.phase = phase;
        this.message = message;
    }

    @Override
    public final void run() {
        if (PairingService.sessionTokens.matches(attempt)) {
            PairingService.phase = phase;
            PairingService.statusMessage = message;
            Log.i("VsToolConnection", "attempt=" + attempt + " phase=" + phase);
            service.getSystemService(NotificationManager.class).notify(PairingService.FOREGROUND_ID, service.buildNotification(message, phase == 2));
        }
    }
}
