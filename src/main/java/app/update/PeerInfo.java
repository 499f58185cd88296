/*
 * Holds a type byte and a fixed 8191-byte copy of the data. Longer input is cut off, shorter input
 * is followed by zero bytes, and toString prints all 8191 entries.
 */
package app.update;

import java.util.Arrays;

public final class PeerInfo {
    public final byte type;
    public final byte[] buffer = new byte[8191];

    public PeerInfo(byte[] data, byte type) {
        this.type = type;
        System.arraycopy(data, 0, buffer, 0, Math.min(data.length, 8191));
    }

    @Override
    public String toString() {
        return "PeerInfo{type=" + type + ", data=" + Arrays.toString(buffer) + "}";
    }
}
