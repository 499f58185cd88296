/*
 * Robolectric shadow of android.system.Os that runs open, close, fstat, lstat, pread, pwrite,
 * fsync, fchmod and mkdir on the host's own files, keeping each RandomAccessFile it opens in a
 * shared map keyed by descriptor; descriptors it did not open, and sysconf and lseek, go to
 * Robolectric's own Os or ShadowOs.
 */
package stubs.os;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device kernel's file calls behind android.system.Os, as a Robolectric shadow.
 * Robolectric's own Os answers open, stat and pread loosely and makes pwrite, fsync, fchmod and
 * close do nothing, so the in-place replacement (InPlaceFileReplacer, BridgeService) could not
 * check a file's identity or write it. This shadow does those calls on this machine's files with
 * their POSIX meaning: open honours O_NOFOLLOW, O_CREAT, O_EXCL and O_TRUNC; fstat and lstat
 * report the real device, inode, mode, link count and size; pread, pwrite, fsync, fchmod, close
 * and mkdir act on the file. Files owned by this machine's user are reported as owned by the
 * Android process uid (android.os.Process.myUid()), since on the device the process owns what it
 * creates. Descriptors this shadow did not open, and sysconf/lseek, keep Robolectric's behaviour.
 *
 * Register it with @Config(shadows = ShadowDeviceOs.class). It reads descriptor numbers, so the
 * JVM needs --add-opens java.base/java.io=ALL-UNNAMED (which Robolectric needs anyway).
 */
@Implements(Os.class)
public final class ShadowDeviceOs {
    /**
     * The files this shadow opened, by descriptor object.
     */
    public static final Map<FileDescriptor, RandomAccessFile> open = new ConcurrentHashMap<>();

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Paths.get(path);
        boolean exists = Files.exists(file, LinkOption.NOFOLLOW_LINKS);
        if ((flags & OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(file)) {
            throw new ErrnoException("open", OsConstants.ELOOP);
        }
        if ((flags & OsConstants.O_CREAT) != 0 && (flags & OsConstants.O_EXCL) != 0 && exists) {
            throw new ErrnoException("open", OsConstants.EEXIST);
        }
        if (!Files.exists(file)) {
            if ((flags & OsConstants.O_CREAT) == 0) throw new ErrnoException("open", OsConstants.ENOENT);
            try {
                Files.createFile(file);
                // The mode is set exactly as given, without the process umask that the kernel's
                // open applies, and only its nine permission bits are used (see permissions).
                Files.setPosixFilePermissions(file, permissions(mode));
            } catch (NoSuchFileException e) {
                throw new ErrnoException("open", OsConstants.ENOENT);
            } catch (FileAlreadyExistsException e) {
                throw new ErrnoException("open", OsConstants.EEXIST);
            } catch (IOException e) {
                throw new ErrnoException("open", OsConstants.EACCES);
            }
        }
        boolean write = (flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY;
        if (write && Files.isDirectory(file)) throw new ErrnoException("open", OsConstants.EISDIR);
        try {
            RandomAccessFile handle = new RandomAccessFile(path, write ? "rw" : "r");
            if (write && (flags & OsConstants.O_TRUNC) != 0) handle.setLength(0);
            FileDescriptor fd = handle.getFD();
            open.put(fd, handle);
            return fd;
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EACCES);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        RandomAccessFile handle = open.remove(fd);
        if (handle == null) {
            reflector(OsReflector.class).close(fd);
            return;
        }
        try {
            handle.close();
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        if (!open.containsKey(fd)) return reflector(OsReflector.class).fstat(fd);
        // The kernel's link to the open file, which names it even after the path is renamed.
        return stat(procPath(fd), true, "fstat");
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        return stat(Paths.get(path), false, "lstat");
    }

    @Implementation
    protected static int pread(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset)
            throws ErrnoException {
        RandomAccessFile handle = open.get(fd);
        if (handle == null) {
            try {
                return reflector(OsReflector.class).pread(fd, bytes, byteOffset, byteCount, offset);
            } catch (java.io.InterruptedIOException e) {
                throw new ErrnoException("pread", OsConstants.EINTR);
            }
        }
        try {
            int read = handle.getChannel().read(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset);
            return Math.max(read, 0);
        } catch (IOException e) {
            throw new ErrnoException("pread", OsConstants.EIO);
        }
    }

    @Implementation
    protected static int pwrite(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset)
            throws ErrnoException {
        RandomAccessFile handle = open.get(fd);
        // A valid descriptor opened anywhere but this shadow gets EBADF here, where the kernel's
        // pwrite would write to it.
        if (handle == null) throw new ErrnoException("pwrite", OsConstants.EBADF);
        try {
            return handle.getChannel().write(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset);
        } catch (java.nio.channels.NonWritableChannelException e) {
            throw new ErrnoException("pwrite", OsConstants.EBADF);
        } catch (IOException e) {
            throw new ErrnoException("pwrite", OsConstants.EIO);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        RandomAccessFile handle = open.get(fd);
        // Descriptors this shadow did not open are neither synced nor refused; the call just
        // returns.
        if (handle == null) return;
        try {
            handle.getChannel().force(true);
        } catch (IOException e) {
            throw new ErrnoException("fsync", OsConstants.EIO);
        }
    }

    @Implementation
    protected static void fchmod(FileDescriptor fd, int mode) throws ErrnoException {
        if (!open.containsKey(fd)) throw new ErrnoException("fchmod", OsConstants.EBADF);
        try {
            Files.setPosixFilePermissions(procPath(fd), permissions(mode));
        } catch (IOException e) {
            throw new ErrnoException("fchmod", OsConstants.EPERM);
        }
    }

    @Implementation
    protected static void mkdir(String path, int mode) throws ErrnoException {
        Path dir = Paths.get(path);
        try {
            Files.createDirectory(dir);
            // As in open, the umask is not applied and only the nine permission bits are set.
            Files.setPosixFilePermissions(dir, permissions(mode));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("mkdir", OsConstants.EEXIST);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("mkdir", OsConstants.ENOENT);
        } catch (IOException e) {
            throw new ErrnoException("mkdir", OsConstants.EACCES);
        }
    }

    // Robolectric's own Os values, unchanged.
    @Implementation
    protected static long sysconf(int name) {
        return (Long) callShadowOs("sysconf", new Class<?>[] {int.class}, name);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return (Long) callShadowOs("lseek", new Class<?>[] {FileDescriptor.class, long.class, int.class}, fd, offset, whence);
    }

    public static Object callShadowOs(String name, Class<?>[] types, Object... args) {
        try {
            Method method = ShadowOs.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path procPath(FileDescriptor fd) throws ErrnoException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Paths.get("/proc/self/fd/" + field.getInt(fd));
        } catch (ReflectiveOperationException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }

    public static StructStat stat(Path path, boolean follow, String call) throws ErrnoException {
        try {
            Map<String, Object> a = follow
                    ? Files.readAttributes(path, "unix:*")
                    : Files.readAttributes(path, "unix:*", LinkOption.NOFOLLOW_LINKS);
            int uid = (Integer) a.get("uid");
            int hostUid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
            if (uid == hostUid) uid = android.os.Process.myUid();
            // The block size is fixed at 4096 and the block count is the size rounded up to
            // 512-byte units, so sparse or preallocated files differ from the kernel's st_blocks;
            // times are cut to whole seconds.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    ((Integer) a.get("nlink")).longValue(), uid, (Integer) a.get("gid"), (Long) a.get("rdev"),
                    (Long) a.get("size"), seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
                    seconds(a.get("ctime")), 4096L, ((Long) a.get("size") + 511L) / 512L);
        } catch (NoSuchFileException e) {
            throw new ErrnoException(call, OsConstants.ENOENT);
        } catch (IOException e) {
            throw new ErrnoException(call, OsConstants.EACCES);
        }
    }

    public static long seconds(Object time) {
        return ((java.nio.file.attribute.FileTime) time).toMillis() / 1000L;
    }

    public static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = {PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_READ};
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (1 << i)) != 0) set.add(bits[i]);
        }
        return set;
    }

    @ForType(Os.class)
    interface OsReflector {
        @Static
        @Direct
        void close(FileDescriptor fd);

        @Static
        @Direct
        StructStat fstat(FileDescriptor fd);

        @Static
        @Direct
        int pread(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset)
                throws java.io.InterruptedIOException;
    }
}
