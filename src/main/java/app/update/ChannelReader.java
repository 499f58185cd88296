/*
 * Holds the reading side of one stream on a connection: a queue for incoming items, a read buffer
 * sized to the connection's maximum payload, and flags that other threads watch. wakeReaders marks
 * the stream either readable or closed and wakes waiters on both the object and the queue monitor.
 * close uses wakeReaders to mark the stream closed, then sends an AdbConnection.A_CLSE packet
 * carrying this id and the current sequence.
 */
package app.update;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChannelReader implements Closeable {
    public final AdbConnection channel;
    public final int id;
    public final ConcurrentLinkedQueue queue;
    public final ByteBuffer buffer;
    public final AtomicBoolean opened;
    public volatile int sequence;
    public volatile boolean readable;
    public volatile boolean closed;

    /**
     * The connection must already be connected, or IllegalStateException is thrown; the read
     * timeout is then set to Long.MAX_VALUE milliseconds on that shared connection.
     */
    public ChannelReader(AdbConnection channel, int id) throws IOException, InterruptedException, AdbException {
        this.channel = channel;
        this.id = id;
        this.queue = new ConcurrentLinkedQueue();
        if (!channel.connected) {
            throw new IllegalStateException("connect() must be called first");
        }
        channel.setReadTimeout(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        // Flipping the fresh buffer sets its limit to zero, so it starts with no remaining bytes
        // and readInto copies nothing until data is placed in it.
        this.buffer = (ByteBuffer) ((Buffer) ByteBuffer.allocate(channel.maxPayloadSize)).flip();
        this.opened = new AtomicBoolean(false);
        this.closed = false;
    }

    /**
     * A call with dataAvailable false, or with an empty queue, sets closed instead of readable;
     * both monitors are notified so threads waiting on either one wake.
     */
    public final void wakeReaders(boolean dataAvailable) {
        if (dataAvailable && !this.queue.isEmpty()) {
            this.readable = true;
        } else {
            this.closed = true;
        }
        synchronized (this) {
            notifyAll();
        }
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
    }

    /**
     * Copies up to length bytes from the buffer into target starting at offset and returns how
     * many were copied; with 3 bytes remaining and length 5 it returns 3 and leaves the last two
     * target slots unchanged.
     */
    public final int readInto(byte[] target, int offset, int length) {
        int count = 0;
        for (int index = offset; index < offset + length; index++) {
            if (buffer.hasRemaining()) {
                target[index] = buffer.get();
                count++;
            }
        }
        return count;
    }

    @Override
    public final void close() throws IOException {
        // The closed check and wakeReaders run under the lock, so only the first close that finds
        // the stream open goes on to write the packet; later calls return early.
        synchronized (this) {
            if (this.closed) {
                return;
            }
            wakeReaders(false);
        }
        this.channel.write(PacketUtils.buildPacket(AdbConnection.A_CLSE, this.id, null, this.sequence));
    }
}
