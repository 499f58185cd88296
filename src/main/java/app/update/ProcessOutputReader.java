/*
 * Drains a process's standard output on its own thread into an in-memory buffer that another
 * thread reads through getOutput. The loop polls available() and sleeps 20 ms when nothing is
 * ready. It ends when stopped is set, the stream ends, or the process has exited with nothing left
 * to read, and the input stream is closed on every exit.
 */
package app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ProcessOutputReader implements Runnable {
    public final Process process;
    public final InputStream input;
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public volatile boolean stopped;
    public volatile IOException error;

    public ProcessOutputReader(Process process) {
        this.process = process;
        this.input = process.getInputStream();
    }

    /**
     * Synchronizing on output keeps this snapshot from interleaving with a write in run.
     */
    public final String getOutput() throws UnsupportedEncodingException {
        synchronized (this.output) {
            return this.output.toString("UTF-8");
        }
    }

    @Override
    public final void run() {
        try {
            byte[] buffer = new byte[2048];
            while (!this.stopped) {
                // Reading no more than available() reports keeps read from blocking, so the
                // stopped flag is rechecked between reads.
                int available = this.input.available();
                if (available > 0) {
                    int read = this.input.read(buffer, 0, Math.min(2048, available));
                    if (read < 0) {
                        return;
                    }
                    synchronized (output) {
                        // Output is capped at 32 KiB.
                        int min = Math.min(read, 32768 - this.output.size());
                        if (min > 0) {
                            this.output.write(buffer, 0, min);
                        }
                    }
                } else {
                    if (!this.process.isAlive()) {
                        return;
                    }
                    Thread.sleep(20L);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e2) {
            // An IOException is kept only if the reader was not stopped and the process is still
            // alive, so errors from the stream ending with the process are not recorded.
            if (!this.stopped && this.process.isAlive()) {
                this.error = e2;
            }
        } finally {
            try {
                this.input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
