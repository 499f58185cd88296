/*
 * Creates daemon threads named by the kind fixed at construction, so these threads do not keep the
 * JVM from exiting.
 */
package app.update;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedDaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Each call builds a fresh thread, and the name depends only on kind, so every thread from
        // one factory shares the same name.
        switch (kind) {
            case 0:
                Thread statusThread = new Thread(r, "access-shizuku-status"); //$NON-NLS-1$
                statusThread.setDaemon(true);
                return statusThread;
            case 1:
                Thread cloudThread = new Thread(r, "vstool-cloud"); //$NON-NLS-1$
                cloudThread.setDaemon(true);
                return cloudThread;
            case 2:
                Thread bridgeThread = new Thread(r, "vstool-bridge-ipc"); //$NON-NLS-1$
                bridgeThread.setDaemon(true);
                return bridgeThread;
            // Any kind other than 0, 1 or 2, negatives included, falls through to the cleanup
            // name.
            default:
                Thread cleanupThread = new Thread(r, "vstool-stage-cleanup"); //$NON-NLS-1$
                cleanupThread.setDaemon(true);
                return cleanupThread;
        }
    }
}
