/*
 * An in-memory byte stream whose close() does nothing, so it remains usable after a caller closes
 * it.
 */
package app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class NonClosingBuffer extends ByteArrayOutputStream {

    public NonClosingBuffer(int size) {
        super(size);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    @Override public void close() {}
}
