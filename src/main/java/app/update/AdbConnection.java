package app.update;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * One adb transport to adbd over wireless debugging: CNXN, then STLS and TLS with the paired key,
 * then adbd's CNXN. Streams are ChannelReaders; run() is the reader thread that hands them OKAY,
 * WRTE and CLSE.
 */
public final class AdbConnection implements Closeable, Runnable {
    // adb command words: the ASCII name read as a little-endian int.
    public static final int A_CNXN = 0x4e584e43;
    public static final int A_STLS = 0x534c5453;
    public static final int A_OPEN = 0x4e45504f;
    public static final int A_OKAY = 0x59414b4f;
    public static final int A_WRTE = 0x45545257;
    public static final int A_CLSE = 0x45534c43;
    public static final int A_VERSION = 0x01000001;
    public static final int A_STLS_VERSION = 0x01000000;
    public static final int MAX_PAYLOAD = 1024 * 1024;

    public final Socket socket;
    public final SSLContext context;
    public final ConcurrentHashMap<Integer, ChannelReader> readers = new ConcurrentHashMap<>();
    /** The plain socket until STLS, then the TLS socket over it. */
    public volatile Socket transport;
    public volatile DataInputStream input;
    public volatile OutputStream output;
    public volatile boolean connected;
    public volatile int maxPayloadSize = MAX_PAYLOAD;
    public int lastId;
    public Thread readerThread;

    public AdbConnection(Socket socket, SSLContext context) throws IOException {
        this.socket = socket;
        this.context = context;
        this.transport = socket;
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.output = socket.getOutputStream();
    }

    public final void setReadTimeout(long time, TimeUnit unit) throws IOException {
        long millis = unit.toMillis(time);
        // 0 means no timeout, which is what a value past int range asks for.
        int timeout = millis > Integer.MAX_VALUE ? 0 : (int) millis;
        this.socket.setSoTimeout(timeout);
        this.transport.setSoTimeout(timeout);
    }

    public final void connect() throws IOException, AdbException {
        write(PacketUtils.buildPacket(A_CNXN, A_VERSION, "host::\0".getBytes(StandardCharsets.UTF_8), MAX_PAYLOAD));
        int[] header = new int[6];
        readPacket(header);
        if (header[0] == A_STLS) {
            write(PacketUtils.buildPacket(A_STLS, A_STLS_VERSION, null, 0));
            SSLSocket tls = (SSLSocket) this.context.getSocketFactory().createSocket(this.socket,
                    this.socket.getInetAddress().getHostAddress(), this.socket.getPort(), true);
            tls.setEnabledProtocols(new String[]{"TLSv1.3"});
            // adbd refusing the key fails the handshake (SSLHandshakeException) or closes the
            // connection right after it, before its CNXN.
            tls.startHandshake();
            this.transport = tls;
            this.input = new DataInputStream(new BufferedInputStream(tls.getInputStream()));
            this.output = tls.getOutputStream();
            try {
                readPacket(header);
            } catch (SocketTimeoutException e) {
                throw e;
            } catch (IOException e) {
                throw new AdbAuthException("adbd closed the TLS connection: key not paired (" + e.getMessage() + ")");
            }
        }
        if (header[0] != A_CNXN) {
            throw new AdbAuthException("adbd answered 0x" + Integer.toHexString(header[0]) + " instead of CNXN");
        }
        this.maxPayloadSize = Math.min(MAX_PAYLOAD, header[2]);
        this.connected = true;
    }

    /** Reads one packet into header (command, arg0, arg1, length, sum, magic) and returns its payload. */
    public final byte[] readPacket(int[] header) throws IOException {
        byte[] raw = new byte[24];
        this.input.readFully(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) {
            header[i] = buffer.getInt();
        }
        if (header[5] != ~header[0] || header[3] < 0 || header[3] > MAX_PAYLOAD) {
            throw new IOException("bad adb packet header");
        }
        byte[] payload = new byte[header[3]];
        this.input.readFully(payload);
        return payload;
    }

    public final synchronized void write(byte[] packet) throws IOException {
        this.output.write(packet);
        this.output.flush();
    }

    /** Opens a stream to destination, e.g. "shell:id", and waits for adbd's OKAY. */
    public final ChannelReader open(String destination) throws IOException, InterruptedException, AdbException {
        ChannelReader reader = new ChannelReader(this, ++this.lastId);
        this.readers.put(reader.id, reader);
        write(PacketUtils.buildPacket(A_OPEN, reader.id, (destination + "\0").getBytes(StandardCharsets.UTF_8), 0));
        if (this.readerThread == null) {
            this.readerThread = new Thread(this, "vstool-adb-reader");
            this.readerThread.setDaemon(true);
            this.readerThread.start();
        }
        synchronized (reader) {
            while (!reader.opened.get() && !reader.closed) {
                reader.wait();
            }
        }
        if (!reader.opened.get()) {
            throw new AdbException("adbd refused stream " + destination);
        }
        return reader;
    }

    @Override
    public final void run() {
        int[] header = new int[6];
        try {
            while (true) {
                byte[] payload = readPacket(header);
                ChannelReader reader = this.readers.get(header[2]);
                if (reader == null) {
                    continue;
                }
                if (header[0] == A_OKAY) {
                    synchronized (reader) {
                        reader.sequence = header[1];
                        reader.opened.set(true);
                        reader.notifyAll();
                    }
                } else if (header[0] == A_WRTE) {
                    // Queued and reported under the reader's lock, the lock its consumer polls
                    // under, so the consumer never empties the queue between the two.
                    synchronized (reader) {
                        reader.queue.add(payload);
                        reader.wakeReaders(true);
                    }
                    write(PacketUtils.buildPacket(A_OKAY, reader.id, null, header[1]));
                } else if (header[0] == A_CLSE) {
                    this.readers.remove(reader.id);
                    reader.wakeReaders(false);
                }
            }
        } catch (IOException ignored) {
            // A closed or broken connection ends the reader; its streams are closed below.
        } finally {
            this.connected = false;
            for (ChannelReader reader : this.readers.values()) {
                reader.wakeReaders(false);
            }
        }
    }

    @Override
    public final void close() throws IOException {
        this.connected = false;
        try {
            this.transport.close();
        } finally {
            this.socket.close();
        }
    }
}
