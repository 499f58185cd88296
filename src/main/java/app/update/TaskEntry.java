package app.update;

/**
 * A running import, registered under its session token. The access mode and base folder are
 * captured from the registering thread, so cancel and progress calls from other threads reach the
 * same place.
 */
public final class TaskEntry {
    public final int mode = GameFileOps.getMode();
    public final String baseDir = GameFileOps.baseDir.get();
}
