/*
 * Manages at most one staged file transfer at a time in one directory, each identified by a token.
 * beginStage validates the request, drops an expired stage, refuses if another is active, clears
 * old leftovers and opens a new StageFile. writeChunk appends bytes strictly in order, and commit
 * checks the full size, syncs and hands the file to StagedFiles.commitStaged. discard, beginStage,
 * writeChunk, commit and close are synchronized, and any failure in writeChunk or commit deletes
 * the stage, so the transfer must begin again with a new token.
 */
package app.update;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public final class StageManager implements Closeable {
    public final File stageDir;
    /**
     * Idle limit of 30 seconds in nanoseconds; it is also the delay for the task scheduled in
     * beginStage.
     */
    public final long staleNanos;
    public StageFile current;
    public boolean closed;

    public StageManager(File dir) {
        this.stageDir = dir;
        this.staleNanos = TimeUnit.MILLISECONDS.toNanos(30000L);
    }

    /**
     * Deletes the stage only if the token still matches the current one, so a late call with an
     * old token leaves a newer stage alone.
     */
    public final synchronized void discard(String token) throws IOException {
        StageFile current = this.current;
        if (current != null && current.token.equals(token)) {
            deleteStage(this.current);
        }
    }

    public final synchronized String beginStage(String fileName, int size, String checksum) throws IOException {
        StagedFiles.checkStageParams(fileName, size, checksum);
        if (this.closed) {
            throw new IOException("文件传输已关闭");
        }
        StageFile current = this.current;
        // An expired stage is removed first so a stalled transfer does not block a new one; a
        // stage that is still live causes a refusal.
        if (current != null && isExpired(current)) {
            deleteStage(this.current);
        }
        if (this.current != null) {
            throw new IOException("正在准备其他文件，请稍后重试");
        }
        StagedFiles.ensureStageDir(this.stageDir, fileName);
        cleanStale();
        this.current = new StageFile(this.stageDir, fileName, size, checksum);
        String token = this.current.token;
        // Schedules a task holding this manager and this token on the shared scheduler, due after
        // staleNanos.
        StagedFiles.scheduler.schedule(new ActionRunnable(this, token, 7), this.staleNanos, TimeUnit.NANOSECONDS);
        return token;
    }

    public final synchronized void writeChunk(String token, int offset, byte[] bytes) throws IOException {
        StageFile stage = findStage(token);
        try {
            // Each chunk must be 1 to 131072 bytes, start exactly at written and not overrun size;
            // with size 200000 and written 131072, the next chunk needs offset 131072 and at most
            // 68928 bytes.
            if (bytes == null || bytes.length < 1 || bytes.length > 131072 || offset != stage.written || bytes.length > stage.size - stage.written) {
                throw new IOException("文件分块或顺序无效");
            }
            stage.stream.write(bytes);
            stage.written += bytes.length;
            stage.lastWriteNanos = System.nanoTime();
        } catch (Exception e) {
            deleteStage(stage);
            throw e;
        }
    }

    @Override
    public final synchronized void close() throws IOException {
        // Once closed, beginStage and findStage refuse every token for the life of this manager.
        this.closed = true;
        StageFile current = this.current;
        if (current != null) {
            deleteStage(current);
        }
    }

    public final synchronized void commit(String token) throws IOException, NoSuchAlgorithmException {
        StageFile stage = findStage(token);
        try {
            // The stream is synced and closed first so the bytes are on disk before commitStaged
            // hashes and moves the file.
            if (stage.written != stage.size) {
                throw new IOException("文件传输不完整");
            }
            stage.stream.getFD().sync();
            stage.stream.close();
            StagedFiles.commitStaged(this.stageDir, stage.fileName, stage.tempFile, stage.checksum);
        } finally {
            // The stage is deleted whether or not the commit succeeded; after a successful move
            // the temp path is gone, so only the stream close and the cleared current take effect.
            deleteStage(stage);
        }
    }

    /**
     * Called from the synchronized methods. Clears current only if it is this stage, and deletes
     * the temp file even if closing the stream throws.
     */
    public final void deleteStage(StageFile stage) throws IOException {
        if (this.current == stage) {
            this.current = null;
        }
        try {
            stage.stream.close();
        } finally {
            Files.deleteIfExists(stage.tempFile.toPath());
        }
    }

    // Expired when idle too long or open for more than two minutes in total.
    public final boolean isExpired(StageFile stage) {
        // Both checks use nanoTime differences, which stay correct if the wall clock changes; a
        // stage last written 31 s ago expires even though it was created only 40 s ago.
        long nanoTime = System.nanoTime();
        return nanoTime - stage.lastWriteNanos >= this.staleNanos || nanoTime - stage.createdNanos >= TimeUnit.MILLISECONDS.toNanos(120000L);
    }

    /**
     * The current stage is expired before matching, so a token for a timed-out transfer fails with
     * the same error as an unknown one.
     */
    public final StageFile findStage(String token) throws IOException {
        StageFile current = this.current;
        if (current != null && isExpired(current)) {
            deleteStage(this.current);
        }
        if (!this.closed) {
            StageFile stage = this.current;
            if (stage != null && stage.token.equals(token)) {
                return this.current;
            }
        }
        throw new IOException("文件传输已失效，请重新准备");
    }

    // Deletes leftover stage files older than two minutes.
    public final void cleanStale() throws IOException {
        // File modification times are wall-clock values, so this cutoff uses currentTimeMillis,
        // unlike the nanoTime checks on the live stage.
        long cutoff = System.currentTimeMillis() - 120000L;
        DirectoryStream<Path> stream = Files.newDirectoryStream(this.stageDir.toPath(), ".rtd-stage-*.tmp");
        try {
            for (Path path : stream) {
                // Only names made of the temp prefix, digits and .tmp are considered, and symbolic
                // links and non-regular files are skipped, so nothing outside that pattern is
                // deleted.
                if (path.getFileName().toString().matches("\\.rtd-stage-[0-9]+\\.tmp") && !Files.isSymbolicLink(path)) {
                    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis() < cutoff) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (Throwable e) {
            // On failure the stream is closed with any close error attached as suppressed, then
            // the first error is rethrown; on success it is closed after the loop.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
            }
            throw e;
        }
        stream.close();
    }
}
