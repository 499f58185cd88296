package core;

import app.update.PairingSession;

/**
 * Closes an adb session off the main thread. Kind 3 is the close started by
 * PairingService.cancelTask.
 */
public final class AdbCloseRunnable implements Runnable {
    public final PairingSession session;
    public final int kind;

    public AdbCloseRunnable(PairingSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                try {
                    this.session.close();
                } catch (Exception ignored) {
                }
                return;
            default:
        }
    }
}
