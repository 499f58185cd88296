package app.update;

/**
 * One registered binder-dead listener in ServiceBridge.listeners.
 */
public final class ListenerEntry {
    public final ServiceStateListener listener;

    public ListenerEntry(ServiceStateListener listener) {
        this.listener = listener;
    }
}
