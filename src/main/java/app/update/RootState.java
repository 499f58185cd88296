package app.update;

/**
 * Two plain flags with no synchronization of their own.
 */
public final class RootState {
    public boolean rootChecked;
    public boolean rootRunning;
}
