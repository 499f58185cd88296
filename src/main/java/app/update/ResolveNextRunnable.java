package app.update;

/**
 * Runs on the discovery handler. Kind 2 ends the resolve in flight and starts the next queued one.
 */
public final class ResolveNextRunnable implements Runnable {
    public final ResolveCallback callback;
    public final int kind;

    public ResolveNextRunnable(ResolveCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                ServiceDiscovery discovery = this.callback.owner;
                discovery.resolving = false;
                discovery.resolveNext();
                return;
            }
            default:
        }
    }
}
