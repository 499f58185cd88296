/*
 * Checks and installs files from a fixed set of allowed names into a directory. checkStageParams
 * limits the name to binNames, the size to 1 byte through 16 MiB, and the checksum to 64 lowercase
 * hex digits. Both the chunked path through commitStaged and the in-memory path through
 * writeVerified compare a file's SHA-256 with that checksum, then atomically move a temporary file
 * onto the target name. scheduler is a single-thread scheduled executor shared by StageManager.
 */
package app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class StagedFiles {
    /**
     * The only names accepted; indexOfFileName returns a name's position in this array.
     */
    public static final String[] binNames = {"vstool.bin", "yangxue.bin", "honor.bin", "valorant.bin", "arena.bin",
            "yangxue-backup.bin", "honor-backup.bin", "valorant-backup.bin", "arena-backup.bin"};
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory(3));

    public static void commitStaged(File dir, String fileName, File tempFile, String checksum) throws IOException, NoSuchAlgorithmException {
        // The digest is recomputed from the bytes on disk, so data changed during transfer or
        // writing is caught before the target is replaced.
        if (!sha256Hex(tempFile).equals(checksum)) {
            throw new IOException("暂存文件校验失败");
        }
        ensureStageDir(dir, fileName);
        // With ATOMIC_MOVE the target is replaced in one step, and the move fails rather than
        // copying if the filesystem cannot do it atomically.
        Files.move(tempFile.toPath(), new File(dir, fileName).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 255 turns a signed byte such as -1 into 255, which formats as ff; each byte
        // yields two digits, so a SHA-256 digest yields 64 characters.
        for (int b : bytes) {
            sb.append(String.format("%02x", b & 255));
        }
        return sb.toString();
    }

    public static void checkStageParams(String fileName, int size, String checksum) throws IOException {
        // Called only for its exception on an unknown name; the index is not used here.
        indexOfFileName(fileName);
        // 16777216 bytes is 16 MiB; zero-length files are rejected.
        if (size < 1 || size > 16777216) {
            throw new IOException("文件大小无效");
        }
        // Only lowercase hex is accepted, matching the form toHex produces.
        if (checksum == null || !checksum.matches("[0-9a-f]{64}")) {
            throw new IOException("文件校验值无效");
        }
    }

    public static int indexOfFileName(String fileName) throws IOException {
        for (int index = 0; index < binNames.length; index++) {
            if (binNames[index].equals(fileName)) {
                return index;
            }
        }
        throw new IOException("文件名无效");
    }

    public static void ensureStageDir(File dir, String fileName) throws IOException {
        // Fails if the directory is a symbolic link, or is missing and mkdir cannot create it;
        // mkdir creates only the last path level.
        if (Files.isSymbolicLink(dir.toPath()) || !dir.isDirectory() && !dir.mkdir()) {
            throw new IOException("无法创建暂存目录");
        }
        // A target name that is a symbolic link is refused before anything is moved onto it.
        if (Files.isSymbolicLink(new File(dir, fileName).toPath())) {
            throw new IOException("暂存路径无效");
        }
    }

    public static void verifyEmbedded(String fileName, String checksum, byte[] bytes) throws IOException, NoSuchAlgorithmException {
        // A null array is checked as size 0, so it fails the size check before digest is ever
        // called with null.
        checkStageParams(fileName, bytes == null ? 0 : bytes.length, checksum);
        if (!toHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(checksum)) {
            throw new IOException("内置文件校验失败");
        }
    }

    public static void writeVerified(File dir, String fileName, byte[] bytes, String checksum) throws IOException, NoSuchAlgorithmException {
        verifyEmbedded(fileName, checksum, bytes);
        ensureStageDir(dir, fileName);
        // The temp file uses the same name pattern as StageFile, so cleanStale can also remove
        // leftovers from this path.
        File tempFile = File.createTempFile(".rtd-stage-", ".tmp", dir);
        try {
            try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                stream.write(bytes);
                // The data is synced to disk before the checksum check and move in commitStaged.
                stream.getFD().sync();
            }
            commitStaged(dir, fileName, tempFile, checksum);
        } finally {
            // Removes the temp file when verification or the move failed; after a successful move
            // it is already gone.
            Files.deleteIfExists(tempFile.toPath());
        }
    }
}
