package app.update;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds adb transport packets: a 24-byte little-endian header (command, arg0, arg1, payload
 * length, payload byte sum, command ^ 0xffffffff) followed by the payload.
 */
public abstract class PacketUtils {

    public static byte[] buildPacket(int command, int arg0, byte[] payload, int arg1) {
        int length = payload == null ? 0 : payload.length;
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += payload[i] & 255;
        }
        ByteBuffer packet = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) {
            packet.put(payload);
        }
        return packet.array();
    }
}
