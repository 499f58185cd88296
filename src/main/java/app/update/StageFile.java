/*
 * Holds the state of one file being received in chunks: a random token that identifies it, an open
 * output stream to a temporary file in the given directory, the expected name, size and checksum,
 * and nanoTime stamps used for expiry checks. If opening the stream fails, the temporary file is
 * deleted before the error is rethrown.
 */
package app.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public final class StageFile {
    public final String token = UUID.randomUUID().toString();
    public final File tempFile;
    public final FileOutputStream stream;
    public final String fileName;
    public final int size;
    public final String checksum;
    public final long createdNanos = System.nanoTime();
    public int written;
    public long lastWriteNanos = createdNanos;

    public StageFile(File dir, String fileName, int size, String checksum) throws IOException {
        this.fileName = fileName;
        this.size = size;
        this.checksum = checksum;
        this.tempFile = File.createTempFile(".rtd-stage-", ".tmp", dir);
        FileOutputStream out;
        try {
            out = new FileOutputStream(tempFile);
        } catch (IOException e) {
            Files.deleteIfExists(tempFile.toPath());
            throw e;
        }
        stream = out;
    }
}
