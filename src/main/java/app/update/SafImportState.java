package app.update;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The record of one Data-direct import: whether it runs, the thread that runs it, its progress in
 * percent and whether a cancel was asked for.
 */
public final class SafImportState {
    public final AtomicBoolean running = new AtomicBoolean();
    public volatile Thread thread;
    public volatile String progress = "0";
    public final AtomicBoolean cancelled = new AtomicBoolean();
}
