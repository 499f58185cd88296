/*
 * Sends one slice of a staged upload to the remote bridge as a Callable, keeping a private copy of
 * the bytes and zeroing it once it is sent or cancelled.
 */
package app.update;

import android.os.RemoteException;

import com.alsatec.luainstaller.IBridge;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * started marks that call() has started, after which cancel() does nothing. aborted marks a
 * cancel before the start, which makes call() throw.
 */
public final class ChunkUploadTask implements Callable {
    public boolean started;
    public boolean aborted;
    public final IBridge bridge;
    public final String stageId;
    public final int offset;
    public final byte[] chunk;

    public ChunkUploadTask(IBridge bridge, String stageId, int offset, byte[] source, int length) {
        this.bridge = bridge;
        this.stageId = stageId;
        this.offset = offset;
        // Copies source[offset, offset+length), and the same offset becomes the remote position:
        // offset 4 and length 3 copy bytes 4 to 6. A range past the end of source is padded with
        // zero bytes by copyOfRange.
        this.chunk = Arrays.copyOfRange(source, offset, length + offset);
    }

    public synchronized void cancel() {
        if (started) return;
        aborted = true;
        Arrays.fill(chunk, (byte) 0);
    }

    @Override
    public Object call() throws RemoteException, InterruptedException {
        synchronized (this) {
            if (aborted) throw new InterruptedException();
            started = true;
        }
        try {
            // Because cancel() does nothing once started is set, the chunk cannot be zeroed by a
            // cancel while it is being sent; the finally block still wipes it whether stageChunk
            // returns or throws.
            bridge.stageChunk(stageId, offset, chunk);
            return null;
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
    }
}
