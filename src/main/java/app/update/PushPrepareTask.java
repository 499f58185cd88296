/*
 * Opens a remote upload stage as a Callable and returns its id. The cancelled flag is read under
 * the object lock both before and after the remote call, so a cancel that arrives during
 * stageBegin still takes effect.
 */
package app.update;

import android.os.RemoteException;

import com.alsatec.luainstaller.IBridge;

import java.util.concurrent.Callable;

public final class PushPrepareTask implements Callable<String> {
    public boolean cancelled;
    public String stageId;
    public final IBridge bridge;
    public final String name;
    public final int size;
    public final String checksum;

    public PushPrepareTask(IBridge bridge, String name, int size, String checksum) {
        this.bridge = bridge;
        this.name = name;
        this.size = size;
        this.checksum = checksum;
    }

    @Override
    public String call() throws RemoteException, InterruptedException {
        synchronized (this) {
            if (cancelled) throw new InterruptedException();
        }
        String id = bridge.stageBegin(name, size, checksum);
        boolean shouldAbort;
        // stageId is set under the same lock that guards the flag, and then the flag is read
        // again. If it is set, the new stage is aborted remotely, with any failure ignored, and
        // the call throws InterruptedException.
        synchronized (this) {
            stageId = id;
            shouldAbort = cancelled;
        }
        if (shouldAbort) {
            try {
                bridge.stageAbort(id);
            } catch (Exception ignored) {}
            throw new InterruptedException();
        }
        return id;
    }
}
