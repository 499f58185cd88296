/*
 * Overwrites an existing file byte for byte with a payload of the same length, keeping a private
 * backup to roll back to. replaceInPlace drives the work: it reads and hashes the payload, checks
 * the target with verifyFileIdentity and checkUnchanged before each risky step, and copies the
 * target into a 0600 file made under ensurePrivateBackupDir. It then writes the payload through
 * the pread/pwrite helpers and verifies the result with sha256Prefix. A failure in the write phase
 * restores the target from the backup, and the backup is deleted unless that restore cannot be
 * confirmed. replaceInPlace and openAndValidate share the class lock, so they run one at a time.
 */
package app.update;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/**
 * 等长度文件的原位替换：先写入私有备份，替换失败时从备份回滚。
 */
public abstract class InPlaceFileReplacer {
    /**
     * 128 KiB chunk size for copying and hashing; every loop below requests at most this many
     * bytes per call.
     */
    private static final int IO_BUFFER_BYTES = 128 * 1024;

    /**
     * O_NOFOLLOW makes open fail when the final path element is a symbolic link, and O_CLOEXEC
     * closes the descriptor across exec.
     */
    public static final int READ_OPEN_FLAGS =
            OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
    public static final int WRITE_OPEN_FLAGS =
            OsConstants.O_RDWR | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;

    /**
     * Reads at an absolute position without moving the descriptor's offset, and may return fewer
     * bytes than asked, so callers loop and advance by the returned count. A zero return means end
     * of file, which is treated as an error because every caller knows the expected size.
     */
    public static int readChunk(FileDescriptor file, byte[] buffer, int offset, int count, long position)
            throws ErrnoException, IOException {
        int read = Os.pread(file, buffer, offset, count, position);
        if (read <= 0) {
            throw new IOException("读取现有文件不完整");
        }
        return read;
    }

    /**
     * Loops over short pwrite results until all count bytes are written. For example, a 100-byte
     * request answered with 60 then 40 advances both the buffer index and the file position by 60
     * before the second call.
     */
    public static void writeChunkFully(FileDescriptor file, byte[] buffer, int offset, int count, long position)
            throws ErrnoException, IOException {
        int written = 0;
        while (written < count) {
            int result = Os.pwrite(file, buffer, offset + written, count - written, position + written);
            if (result <= 0) {
                throw new IOException("原位写入不完整");
            }
            written += result;
        }
    }

    /**
     * Hashes only the first size bytes, in chunks of up to 128 KiB: for size 300000 the reads are
     * 131072, 131072 and 37856 bytes. A file shorter than size fails through readChunk rather than
     * producing a shorter digest, and the buffer is zeroed afterward.
     */
    public static String sha256Prefix(FileDescriptor file, long size)
            throws ErrnoException, IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[IO_BUFFER_BYTES];
        try {
            long offset = 0;
            while (offset < size) {
                int requested = (int) Math.min(buffer.length, size - offset);
                int read = readChunk(file, buffer, 0, requested, offset);
                digest.update(buffer, 0, read);
                offset += read;
            }
            return StagedFiles.toHex(digest.digest());
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Opens the target read-write, which fails if it is missing, unwritable or a symlink, then
     * runs the identity checks and closes the descriptor in every case; problems are reported only
     * by exception.
     */
    public static synchronized void openAndValidate(File target) throws ErrnoException, IOException {
        FileDescriptor file = null;
        try {
            file = Os.open(target.getAbsolutePath(), WRITE_OPEN_FLAGS, 0);
            verifyFileIdentity(target, file);
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * Compares fstat of the open descriptor with lstat of the path: both must be regular files
     * with the same device and inode, so the path was not swapped for another file or a link after
     * opening. A link count of 1 rejects hard-linked files, and the size must be from 1 byte to 16
     * MiB, which also keeps later int casts of the size exact.
     */
    public static StructStat verifyFileIdentity(File target, FileDescriptor file)
            throws ErrnoException, IOException {
        StructStat opened = Os.fstat(file);
        StructStat path = Os.lstat(target.getAbsolutePath());
        if (!OsConstants.S_ISREG(opened.st_mode)
                || !OsConstants.S_ISREG(path.st_mode)
                || opened.st_dev != path.st_dev
                || opened.st_ino != path.st_ino
                || opened.st_nlink != 1
                || opened.st_size < 1
                || opened.st_size > 16777216L) {
            throw new IOException("现有文件身份或大小无效");
        }
        return opened;
    }

    /**
     * Repeats the identity checks and also requires the device, inode and size of the earlier
     * snapshot, so a file that is replaced or resized between steps stops the operation.
     */
    public static void checkUnchanged(File target, FileDescriptor file, StructStat original)
            throws ErrnoException, IOException {
        StructStat current = verifyFileIdentity(target, file);
        if (current.st_dev != original.st_dev
                || current.st_ino != original.st_ino
                || current.st_size != original.st_size) {
            throw new IOException("目标文件已变化，停止原位替换");
        }
    }

    /**
     * The parent must be a real directory (lstat, so not a symlink) owned by this process's uid.
     */
    public static File ensurePrivateBackupDir(File parent) throws ErrnoException, IOException {
        StructStat parentStat = Os.lstat(parent.getAbsolutePath());
        if (!OsConstants.S_ISDIR(parentStat.st_mode)
                || parentStat.st_uid != android.os.Process.myUid()) {
            throw new IOException("原位备份目录无效");
        }
        File privateDir = new File(parent, ".vstool-inplace-private");
        try {
            // Created with owner-only permissions; an existing entry is accepted here but must
            // still pass the checks below.
            Os.mkdir(privateDir.getAbsolutePath(), OsConstants.S_IRWXU);
        } catch (ErrnoException exception) {
            if (exception.errno != OsConstants.EEXIST) {
                throw exception;
            }
        }
        StructStat privateStat = Os.lstat(privateDir.getAbsolutePath());
        if (!OsConstants.S_ISDIR(privateStat.st_mode)
                || privateStat.st_uid != android.os.Process.myUid()
                || (privateStat.st_mode & 0077) != 0) {
            throw new IOException("原位安全备份目录无效");
        }
        return privateDir;
    }

    /**
     * Returns INPLACE_UNCHANGED when the target already hashes to the payload digest and
     * INPLACE_WRITTEN after a verified write; every failure is thrown. expectedCurrentSha256 is
     * optional: null or empty skips the check that the target still holds the expected old
     * content.
     */
    public static synchronized String replaceInPlace(
            File target,
            File payload,
            File baseDir,
            String expectedPayloadSha256,
            String expectedCurrentSha256) {
        try {
            // Digests must be exactly 64 lowercase hex characters because they are compared as
            // strings.
            if (expectedPayloadSha256 == null || !expectedPayloadSha256.matches("[0-9a-f]{64}")) {
                throw new IOException("文件校验值无效");
            }
            if (expectedCurrentSha256 != null
                    && !expectedCurrentSha256.isEmpty()
                    && !expectedCurrentSha256.matches("[0-9a-f]{64}")) {
                throw new IOException("文件校验值无效");
            }
            FileDescriptor payloadFile = null;
            FileDescriptor targetReadFile = null;
            FileDescriptor targetFile = null;
            FileDescriptor backupFile = null;
            File backupPath = null;
            byte[] payloadBytes = null;
            byte[] ioBuffer = null;
            boolean keepBackup = false;
            try {
                // The whole payload is held in memory, so the bytes written later are the same
                // bytes that were hashed even if the payload file changes afterward.
                payloadFile = Os.open(payload.getAbsolutePath(), READ_OPEN_FLAGS, 0);
                StructStat payloadBefore = verifyFileIdentity(payload, payloadFile);
                payloadBytes = new byte[(int) payloadBefore.st_size];
                int payloadOffset = 0;
                while (payloadOffset < payloadBytes.length) {
                    int read = readChunk(payloadFile, payloadBytes, payloadOffset,
                            payloadBytes.length - payloadOffset, payloadOffset);
                    payloadOffset += read;
                }
                // Checked after reading, so a payload that is resized or replaced mid-read is
                // rejected.
                checkUnchanged(payload, payloadFile, payloadBefore);
                String payloadSha256 = StagedFiles.toHex(
                        MessageDigest.getInstance("SHA-256").digest(payloadBytes));
                if (!payloadSha256.equals(expectedPayloadSha256)) {
                    throw new IOException("原位载荷校验失败");
                }

                targetReadFile = Os.open(target.getAbsolutePath(), READ_OPEN_FLAGS, 0);
                StructStat targetBefore = verifyFileIdentity(target, targetReadFile);
                // Only overwrites are done, so the file is never truncated or extended.
                if (targetBefore.st_size != payloadBytes.length) {
                    throw new IOException("原位替换只支持等长度文件");
                }
                String currentSha256 = sha256Prefix(targetReadFile, targetBefore.st_size);
                checkUnchanged(target, targetReadFile, targetBefore);
                // The target already holds the payload, so nothing is written and no backup is
                // made.
                if (currentSha256.equals(expectedPayloadSha256)) {
                    return "INPLACE_UNCHANGED";
                }
                if (expectedCurrentSha256 != null
                        && !expectedCurrentSha256.isEmpty()
                        && !currentSha256.equals(expectedCurrentSha256)) {
                    throw new IOException("当前文件已变化，未覆盖");
                }

                // A second, writable descriptor is opened and the content re-hashed through it, so
                // the bytes backed up are the ones seen through the descriptor that will be
                // written.
                targetFile = Os.open(target.getAbsolutePath(), WRITE_OPEN_FLAGS, 0);
                checkUnchanged(target, targetFile, targetBefore);
                String lockedSha256 = sha256Prefix(targetFile, targetBefore.st_size);
                if (!lockedSha256.equals(currentSha256)) {
                    throw new IOException("当前文件正在变化，未覆盖");
                }
                File privateBackupDir = ensurePrivateBackupDir(baseDir);
                backupPath = new File(privateBackupDir,
                        ".vstool-inplace-" + UUID.randomUUID() + ".bin");
                // O_CREAT with O_EXCL and a random UUID name fails instead of reusing an existing
                // entry; fchmod then forces 0600 whatever the process umask.
                backupFile = Os.open(backupPath.getAbsolutePath(),
                        OsConstants.O_RDWR | OsConstants.O_CREAT | OsConstants.O_EXCL
                                | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC,
                        OsConstants.S_IRUSR | OsConstants.S_IWUSR);
                Os.fchmod(backupFile, OsConstants.S_IRUSR | OsConstants.S_IWUSR);
                ioBuffer = new byte[IO_BUFFER_BYTES];
                long copied = 0;
                while (copied < targetBefore.st_size) {
                    int requested = (int) Math.min(ioBuffer.length, targetBefore.st_size - copied);
                    int read = readChunk(targetFile, ioBuffer, 0, requested, copied);
                    writeChunkFully(backupFile, ioBuffer, 0, read, copied);
                    copied += read;
                }
                Arrays.fill(ioBuffer, (byte) 0);
                // The backup is flushed, and both it and the target are re-hashed against
                // currentSha256 before any byte of the target is touched.
                Os.fsync(backupFile);
                if (!sha256Prefix(backupFile, targetBefore.st_size).equals(currentSha256)
                        || !sha256Prefix(targetFile, targetBefore.st_size).equals(currentSha256)) {
                    throw new IOException("事务备份或当前文件校验失败，未覆盖");
                }
                checkUnchanged(target, targetFile, targetBefore);

                try {
                    // 备份已落盘且文件身份未变化后才允许进入替换阶段；此后不再检查外部取消。
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // An int offset is exact because verifyFileIdentity capped the size at 16 MiB;
                    // the payload goes out in 128 KiB slices at matching file positions.
                    int offset = 0;
                    while (offset < targetBefore.st_size) {
                        int count = (int) Math.min(IO_BUFFER_BYTES, targetBefore.st_size - offset);
                        writeChunkFully(targetFile, payloadBytes, offset, count, offset);
                        offset += count;
                    }
                    Os.fsync(targetFile);
                    checkUnchanged(target, targetFile, targetBefore);
                    if (!sha256Prefix(targetFile, targetBefore.st_size).equals(expectedPayloadSha256)) {
                        throw new IOException("原位结果校验失败");
                    }
                } catch (Exception replaceFailure) {
                    long restored = 0;
                    try {
                        while (restored < targetBefore.st_size) {
                            int requested = (int) Math.min(ioBuffer.length, targetBefore.st_size - restored);
                            int read = readChunk(backupFile, ioBuffer, 0, requested, restored);
                            writeChunkFully(targetFile, ioBuffer, 0, read, restored);
                            restored += read;
                        }
                        Os.fsync(targetFile);
                        checkUnchanged(target, targetFile, targetBefore);
                        if (!sha256Prefix(targetFile, targetBefore.st_size).equals(currentSha256)) {
                            throw new IOException("回滚校验失败");
                        }
                    } catch (Exception rollbackFailure) {
                        // The rollback could not be confirmed, so the backup file is kept for
                        // manual recovery, its path and expected digest go into the message, and
                        // the rollback error is attached as suppressed.
                        keepBackup = true;
                        IOException failed = new IOException(
                                "原位替换失败，自动回滚未确认；安全备份保留在 "
                                        + backupPath.getAbsolutePath()
                                        + "，SHA-256 "
                                        + currentSha256,
                                replaceFailure);
                        failed.addSuppressed(rollbackFailure);
                        throw failed;
                    }
                    // A confirmed rollback still ends in an exception, so callers never mistake it
                    // for success.
                    throw new IOException("原位替换失败，原文件已回滚并校验", replaceFailure);
                }
                return "INPLACE_WRITTEN";
            } finally {
                // Runs on every exit, including the early INPLACE_UNCHANGED return: descriptors
                // are closed, in-memory copies zeroed, and the backup deleted unless keepBackup
                // was set.
                closeQuietly(payloadFile);
                closeQuietly(targetReadFile);
                closeQuietly(targetFile);
                closeQuietly(backupFile);
                if (payloadBytes != null) {
                    Arrays.fill(payloadBytes, (byte) 0);
                }
                if (ioBuffer != null) {
                    Arrays.fill(ioBuffer, (byte) 0);
                }
                if (backupPath != null && !keepBackup) {
                    Files.deleteIfExists(backupPath.toPath());
                }
            }
        } catch (Throwable outer) {
            // Every failure, checked or not, leaves the method exactly as thrown, with no extra
            // wrapping.
            throw rethrow(outer);
        }
    }

    /**
     * Close errors are swallowed so that cleanup in finally never masks the original exception.
     */
    public static void closeQuietly(FileDescriptor file) {
        if (file != null) {
            try {
                Os.close(file);
            } catch (Exception ignored) {
            }
        }
    }

    // 不声明受检异常地原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any throwable escapes; T is inferred as
        // RuntimeException at the call site, and the return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
