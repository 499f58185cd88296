package app.update;

/**
 * Two plain flags with no synchronization of their own.
 */
public final class ManagerReturnState {
    public boolean managerWaiting;
    public boolean managerDeparted;
}
