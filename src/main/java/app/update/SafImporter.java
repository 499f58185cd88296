/*
 * Imports a checked payload file into a game's directory on shared storage through a Storage
 * Access Framework tree grant that the app has persisted, and keeps a one-time backup of the
 * target file in app-private storage. Payload bytes are staged under the app's files directory
 * against a required SHA-256. importPayload then takes the per-game lock, checks the grant,
 * records the original file (or its absence) once, re-hashes the staged file and passes it to
 * writeFileSafely, which writes a temporary document and swaps it in by renames. appContext must
 * be set before any call that reaches getAppContext. keyLocks gives one monitor per game id, and
 * activeTasks lets ensureNoActiveImport refuse calls made from a thread that does not own the
 * running import.
 */
package app.update;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// 作用：SAF导入核心实现——读取原文件摘要、校验持久化授权、分块流式写入临时文件并重命名防覆盖，同时处理首次强制备份逻辑与失败恢复。
public abstract class SafImporter {

    /**
     * Must be assigned before use, because getAppContext throws an IOException while it is null;
     * volatile makes a value set on one thread visible to the others.
     */
    public static volatile Context appContext;
    /**
     * Only stageFile takes this monitor, so staged writes into saf_stage are serialised;
     * loadStagedPayload reads without it.
     */
    public static final Object stageLock = new Object();
    /**
     * Raw map from game id to a plain Object monitor that getLock creates on demand; nothing here
     * removes entries, so the same id keeps yielding the same monitor.
     */
    public static final ConcurrentHashMap keyLocks = new ConcurrentHashMap();
    public static final ConcurrentHashMap<String, SafImportState> results = new ConcurrentHashMap<>();
    /**
     * Keyed by game id; ensureNoActiveImport reads it and compares each entry's thread with the
     * caller, but this class never puts entries into it.
     */
    public static final ConcurrentHashMap<String, SafImportState> activeTasks = new ConcurrentHashMap<>();
    public static final String[] DOCUMENT_PROJECTION;

    static {
        // findDocument and queryDocument read these columns by index 0 to 3 (id, name, mime type,
        // flags), so changing the order here breaks both.
        DOCUMENT_PROJECTION = new String[] { "document_id", "_display_name", "mime_type", "flags" };
    }

    /**
     * Files.isSymbolicLink inspects the link itself without following it; a path that does not
     * exist returns false and therefore passes.
     */
    public static void assertNotSymlink(File f) throws IOException {
        if (Files.isSymbolicLink(f.toPath())) throw new IOException("应用私有文件路径无效");
    }

    public static void stageFile(String fileName, String expectedHash, byte[] data) throws IOException, NoSuchAlgorithmException {
        // Checked before taking the lock: the hash must be exactly 64 lowercase hex characters,
        // the shape of a SHA-256 hex digest, so an uppercase digest is rejected.
        if (expectedHash == null || !expectedHash.matches("[a-f0-9]{64}")) throw new IOException("暂存校验值无效");
        synchronized (stageLock) {
            File stageDir = getStageDir("saf_stage");
            StagedFiles.writeVerified(stageDir, fileName, data, expectedHash);
        }
    }

    public static File loadStagedPayload(GameDirectory gameDir, int payloadNumber, boolean forBackup) throws IOException, NoSuchAlgorithmException {
        // forBackup selects the DownloadSecurity backup match instead of the payload match;
        // importPayload always passes false.
        boolean match = forBackup ? DownloadSecurity.matchesBackup(gameDir, payloadNumber) : DownloadSecurity.matchesPayload(gameDir, payloadNumber);
        if (!match) throw new IOException("所选载荷与游戏不匹配");
        File stageDir = getStageDir("saf_stage");
        String fileName = DownloadSecurity.getFileName(payloadNumber);
        File file = new File(stageDir, fileName);
        assertNotSymlink(file);
        // The staged file must be a regular file of 1 to 8388608 bytes, and this is checked before
        // hashing so that an empty or oversized file is never read.
        boolean valid = file.isFile() && file.length() >= 1L && file.length() <= 8388608L;
        if (!valid) throw new IOException("暂存载荷校验失败，请重新准备文件");
        String expectedHash = DownloadSecurity.getHash(payloadNumber);
        String actual = StagedFiles.sha256Hex(file);
        // The file is re-hashed on every load, so a staged file that was changed after stageFile
        // wrote it is rejected here rather than imported.
        if (!expectedHash.equals(actual)) throw new IOException("暂存载荷校验失败，请重新准备文件");
        return file;
    }

    /**
     * Example: uid 1010123 divided by 100000 gives 10, so only a gameDir with userId 10 passes; a
     * null gameDir fails with this IOException instead of a NullPointerException, which is why
     * most entry points call this first.
     */
    public static void requireCurrentUser(GameDirectory gameDir) throws IOException {
        // Android 用户 ID 由 uid / 100000 得出
        boolean valid = gameDir != null && GameDirectory.isValidPackageName(gameDir.packageName)
                && gameDir.userId == android.os.Process.myUid() / 100000;
        if (!valid) throw new IOException("Data 直读仅支持当前 Android 用户的应用");
    }

    /**
     * The checks run in this order: read the stored URI from the saf_directories preferences under
     * the game id, check its shape, confirm the persisted grant, then query the directory for
     * create support. Every failure surfaces as an IOException with a user-facing message.
     */
    public static Uri requireGrantedTreeUri(GameDirectory gameDir) throws IOException {
        requireCurrentUser(gameDir);
        Context ctx = getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences("saf_directories", Context.MODE_PRIVATE);
        String uriStr = prefs.getString(gameDir.getId(), null);
        if (uriStr == null) throw new IOException("请先选择并授权所选游戏的导入目录");
        Uri uri = Uri.parse(uriStr);
        checkTreeUri(gameDir, uri);
        boolean hasGrant = hasPersistedReadWrite(uri);
        if (!hasGrant) throw new IOException("目录授权已失效，请重新选择目录");
        requireWritableDirectory(gameDir, uri);
        return uri;
    }

    public static void checkTreeUri(GameDirectory gameDir, Uri treeUri) throws IOException {
        requireCurrentUser(gameDir);
        // The first gate requires a content-scheme tree URI; the provider and the exact tree root
        // are checked next.
        if (treeUri == null || !"content".equals(treeUri.getScheme()) || !DocumentsContract.isTreeUri(treeUri)) {
            throw new IOException("请选择目标目录的 SAF 授权");
        }
        String provider = treeUri.getAuthority();
        boolean isExternalStorage = "com.android.externalstorage.documents".equals(provider);
        if (!isExternalStorage) throw new IOException("无法核对该文件提供方的目录路径，请使用系统存储目录");
        try {
            String expectedRoot = getRelativeRootId(gameDir);
            String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);
            // The tree must be rooted exactly at the game directory; a grant on a parent or a
            // child folder is refused, not accepted.
            if (!expectedRoot.equals(treeDocId)) throw new IOException("请选择所选游戏的准确导入目录");
        } catch (IllegalArgumentException e) {
            // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree;
            // converting it here means callers only deal with IOException.
            throw new IOException("目录授权无效");
        }
    }

    public static void verifyImportedFile(GameDirectory gameDir, int payloadNumber) throws IOException, NoSuchAlgorithmException {
        // Under the game's lock, the live target document is re-hashed and must equal the
        // payload's expected hash; a missing target also throws.
        synchronized (getLock(gameDir)) {
            ensureNoActiveImport(gameDir);
            if (!DownloadSecurity.matchesPayload(gameDir, payloadNumber)) throw new IOException("载荷与游戏不匹配");
            Uri treeUri = requireGrantedTreeUri(gameDir);
            String targetName = getTargetFileName(gameDir);
            DocumentEntry document = findDocument(gameDir, treeUri, targetName);
            if (document == null || !DownloadSecurity.getHash(payloadNumber).equals(digestOf(document))) {
                throw new IOException("目标文件被更新覆盖，请重试");
            }
        }
    }

    public static void importPayload(GameDirectory gameDir, int payloadNumber) throws IOException, NoSuchAlgorithmException {
        // The payload match is checked before locking; everything that touches the directory runs
        // inside the per-game monitor.
        if (!DownloadSecurity.matchesPayload(gameDir, payloadNumber)) throw new IOException("所选载荷与游戏不匹配");
        synchronized (getLock(gameDir)) {
            ensureNoActiveImport(gameDir);
            Uri treeUri = requireGrantedTreeUri(gameDir);
            // The backup runs before the staged file is loaded, so the first recorded original is
            // the file as it was before any import; requiredOriginal is null, so any current
            // target content is accepted.
            backupOriginal(gameDir, treeUri);
            File staged = loadStagedPayload(gameDir, payloadNumber, false);
            String hash = DownloadSecurity.getHash(payloadNumber);
            writeFileSafely(gameDir, treeUri, staged, hash, null);
        }
    }

    public static Context getAppContext() throws IOException {
        Context ctx = appContext;
        if (ctx == null) throw new IOException("Data 直读尚未初始化");
        return ctx;
    }

    /**
     * Returns null when the directory is fully authorised, the not-authorised label when nothing
     * is stored, and otherwise the message of the first failing check. Any exception is caught,
     * including runtime ones.
     */
    public static String getAuthorizationStatus(GameDirectory gameDir) {
        try {
            requireCurrentUser(gameDir);
            Context ctx = getAppContext();
            SharedPreferences prefs = ctx.getSharedPreferences("saf_directories", Context.MODE_PRIVATE);
            String uri = prefs.getString(gameDir.getId(), null);
            if (uri == null) return "未授权";
            // This repeats the stored-URI lookup, but goes on to check the grant and the directory
            // flags, which the lookup above skips.
            requireGrantedTreeUri(gameDir);
            return null;
        } catch (Exception e) {
            String msg = e.getMessage();
            return msg != null ? msg : "授权失效，请重新选择目录";
        }
    }

    public static void persistGrant(GameDirectory gameDir, Uri treeUri, int flags) throws IOException {
        synchronized (getLock(gameDir)) {
            ensureNoActiveImport(gameDir);
            checkTreeUri(gameDir, treeUri);
            // flags come from the caller, typically the picker result; both the read and the write
            // bit must be present, and exactly those two are persisted.
            int requiredFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            boolean hasRequired = (flags & requiredFlags) == requiredFlags;
            if (!hasRequired) throw new IOException("需要同时授权读取和写入目录");
            requireWritableDirectory(gameDir, treeUri);
            // This is recorded before the grant is taken, so on failure only a grant added by this
            // call is released, and an earlier grant on the same URI stays intact.
            boolean wasPersisted = hasPersistedReadWrite(treeUri);
            try {
                ContentResolver cr = getResolver();
                cr.takePersistableUriPermission(treeUri, requiredFlags);
                boolean persisted = hasPersistedReadWrite(treeUri);
                if (!persisted) throw new IOException("系统未保留此目录的读写授权");
                Context ctx = getAppContext();
                SharedPreferences prefs = ctx.getSharedPreferences("saf_directories", Context.MODE_PRIVATE);
                // commit() writes synchronously and reports success; a failed save throws, which
                // releases a newly taken grant in the catch below.
                boolean committed = prefs.edit().putString(gameDir.getId(), treeUri.toString()).commit();
                if (!committed) throw new IOException("无法保存目录授权");
            } catch (Exception e) {
                if (!wasPersisted) {
                    try {
                        getResolver().releasePersistableUriPermission(treeUri, requiredFlags);
                    } catch (Exception ignored) { }
                }
                // Every failure inside the try, including the IOExceptions thrown there, is
                // rewrapped with one message and keeps the original as its cause.
                throw new IOException("无法持久授权此目录；系统限制的目录不能通过 Data 直读访问", e);
            }
        }
    }

    public static File getBackupDir(GameDirectory gameDir) throws IOException {
        File baseDir = getStageDir("saf_backup");
        // Each game gets its own subdirectory under saf_backup, named by its id.
        File dir = new File(baseDir, gameDir.getId());
        Path path = dir.toPath();
        if (Files.isSymbolicLink(path)) throw new IOException("无法准备备份目录");
        boolean ready = dir.isDirectory();
        // mkdirs only runs when the directory is missing, and the result is confirmed with
        // isDirectory before it is used.
        if (!ready) ready = dir.mkdirs();
        ready = ready && dir.isDirectory();
        if (!ready) throw new IOException("无法准备备份目录");
        return dir;
    }

    public static void backupOriginal(GameDirectory gameDir, Uri treeUri) throws IOException, NoSuchAlgorithmException {
        File backupDir = getBackupDir(gameDir);
        String previousHash = readBackupRecord(backupDir);
        File previousFile = new File(backupDir, "previous.bin");
        assertNotSymlink(previousFile);
        // Once a record exists, the backup is never taken again, so later imports keep the very
        // first original.
        if (previousHash != null) {
            boolean valid = "ABSENT".equals(previousHash);
            // ABSENT means the target did not exist at the first import, so there is no file to
            // check.
            if (valid) return;
            boolean fileValid = previousFile.isFile() && previousFile.length() <= 16777216L;
            // previous.bin must be a regular file within 16777216 bytes whose digest equals the
            // record.
            valid = fileValid && previousHash.equals(StagedFiles.sha256Hex(previousFile));
            if (!valid) throw new IOException("首次备份文件校验失败");
            return;
        }
        // Covers a run where the move into previous.bin succeeded but writing the record did not;
        // the existing file is hashed and recorded instead of being copied again.
        if (previousFile.exists()) {
            boolean fileValid = previousFile.isFile() && previousFile.length() <= 16777216L;
            if (!fileValid) throw new IOException("首次备份文件无效");
            String hash = StagedFiles.sha256Hex(previousFile);
            writeShaRecord(backupDir, hash);
            return;
        }
        String targetName = getTargetFileName(gameDir);
        DocumentEntry target = findDocument(gameDir, treeUri, targetName);
        if (target == null) {
            // With no target, the record stores ABSENT, so an import onto a missing file still
            // leaves a first-time record.
            writeShaRecord(backupDir, "ABSENT");
            return;
        }
        // The temporary file is created in the backup directory itself, so the ATOMIC_MOVE below
        // stays on one filesystem.
        File tmp = File.createTempFile(".original-", ".tmp", backupDir);
        try {
            String backupHash;
            try (InputStream in = getResolver().openInputStream(target.uri);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                backupHash = copyAndHash(in, out);
                // The data is synced before the move, so the renamed previous.bin has its bytes on
                // disk.
                out.getFD().sync();
            }
            DocumentEntry current = findDocument(gameDir, treeUri, targetName);
            // The target is looked up again after the copy. A different document id or a different
            // digest means it changed during the copy, so the backup is dropped.
            boolean stillSame = current != null && current.documentId.equals(target.documentId) && backupHash.equals(digestOf(current));
            if (!stillSame) throw new IOException("原文件正在变化，请稍后再备份");
            Files.move(tmp.toPath(), previousFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // The record is written after the move, so a record with a hash always has its
            // previous.bin in place.
            writeShaRecord(backupDir, backupHash);
        } finally {
            // After a successful move the temporary path no longer exists, so this delete is a
            // no-op; on failure it removes the partial copy.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    public static void checkCancelled(SafImportState task) throws IOException {
        boolean cancelled = task.cancelled.get();
        // isInterrupted does not clear the thread's interrupt flag, so callers further up still
        // see it.
        boolean interrupted = Thread.currentThread().isInterrupted();
        if (cancelled || interrupted) throw new IOException("已取消");
    }

    /**
     * Lists the children of the game directory and returns the single entry whose display name
     * equals name, or null. A matching entry that is a second match, a directory, has a null mime
     * type or an unexpected id throws instead of being skipped, so callers never act on an
     * ambiguous target.
     */
    public static DocumentEntry findDocument(GameDirectory gameDir, Uri treeUri, String name) throws IOException {
        checkTreeUri(gameDir, treeUri);
        String parentDocId = getRelativeRootId(gameDir);
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        DocumentEntry found = null;
        try (Cursor cursor = getResolver().query(childrenUri, DOCUMENT_PROJECTION, null, null, null)) {
            // query can return null when the provider fails; this is treated as an error, not as
            // an empty directory.
            if (cursor == null) throw new IOException("无法列出授权目录的文件");
            while (cursor.moveToNext()) {
                String entryName = cursor.getString(1);
                if (!name.equals(entryName)) continue;
                String docId = cursor.getString(0);
                // Example: parent primary:a/b and name f.dat require the document id
                // primary:a/b/f.dat.
                String expectedPath = parentDocId + "/" + name;
                String mimeType = cursor.getString(2);
                boolean singleEntry = found == null;
                boolean pathMatch = expectedPath.equals(docId);
                boolean hasMime = mimeType != null;
                boolean notDir = !"vnd.android.document/directory".equals(mimeType);
                boolean valid = singleEntry && pathMatch && hasMime && notDir;
                if (!valid) throw new IOException("同名文档或目录路径无效，未覆盖");
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                int flags = cursor.getInt(3);
                found = new DocumentEntry(docUri, docId, name, mimeType, flags);
            }
        }
        return found;
    }

    /**
     * Checks the URI returned by createDocument or renameDocument: null means the provider did not
     * perform the operation, and the queried entry must carry the expected name, sit directly
     * under the game directory and come from the external storage provider.
     */
    public static DocumentEntry verifyCreatedDocument(GameDirectory gameDir, Uri documentUri, String expectedName) throws IOException {
        if (documentUri == null) throw new IOException("文件提供方不支持文档创建或重命名");
        DocumentEntry entry = queryDocument(documentUri);
        boolean nameMatch = expectedName.equals(entry.displayName);
        boolean pathMatch = nameMatch && (getRelativeRootId(gameDir) + "/" + expectedName).equals(entry.documentId);
        boolean valid = pathMatch && "com.android.externalstorage.documents".equals(documentUri.getAuthority());
        if (!valid) throw new IOException("文件提供方返回了非预期文档，未继续写入");
        return entry;
    }

    /**
     * Reports false instead of throwing, including when the resolver cannot be obtained; recovery
     * code treats false as "not cleared".
     */
    public static boolean deleteQuietly(DocumentEntry document) {
        try {
            ContentResolver cr = getResolver();
            Uri docUri = document.uri;
            return DocumentsContract.deleteDocument(cr, docUri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A symlink at the private directory path is rejected, and the directory is created when
     * missing.
     */
    public static File getStageDir(String name) throws IOException {
        Context ctx = getAppContext();
        File filesDir = ctx.getFilesDir();
        File dir = new File(filesDir, name);
        Path path = dir.toPath();
        if (Files.isSymbolicLink(path)) throw new IOException("无法准备应用私有目录");
        boolean ready = dir.isDirectory();
        if (!ready) ready = dir.mkdirs();
        ready = ready && dir.isDirectory();
        if (!ready) throw new IOException("无法准备应用私有目录");
        return dir;
    }

    /**
     * Streams the document through copyAndHash without an output, so the 16777216-byte cap also
     * applies here and a larger document throws.
     */
    public static String digestOf(DocumentEntry document) throws IOException, NoSuchAlgorithmException {
        try (InputStream in = getResolver().openInputStream(document.uri)) {
            return copyAndHash(in, null);
        }
    }

    /**
     * Example: userId 0 and path /storage/emulated/0/x/y give the prefix /storage/emulated/0/ and
     * the result primary:x/y; a path outside that user's prefix throws.
     */
    public static String getRelativeRootId(GameDirectory gameDir) throws IOException {
        requireCurrentUser(gameDir);
        String storagePrefix = "/storage/emulated/";
        int userId = gameDir.userId;
        String prefix = storagePrefix + userId + "/";
        String path = gameDir.getPath();
        if (!path.startsWith(prefix)) throw new IOException("目标目录无效");
        String rel = path.substring(prefix.length());
        return "primary:" + rel;
    }

    public static String copyAndHash(InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        // openInputStream can return null, so null input is turned into an IOException.
        if (in == null) throw new IOException("无法读取文档内容");
        MessageDigest digestAlg = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16384];
        long totalRead = 0L;
        int bytesRead;
        try {
            while ((bytesRead = in.read(buffer)) != -1) {
                // Interruption is checked after each 16384-byte read, so a long copy stops within
                // one chunk.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("操作已中断");
                totalRead += bytesRead;
                // The limit is checked before the chunk is hashed or written. A stream of exactly
                // 16777216 bytes passes, and one more byte throws, with only the earlier chunks
                // written.
                boolean overLimit = totalRead > 16777216L;
                if (overLimit) throw new IOException("文档超过备份大小限制");
                digestAlg.update(buffer, 0, bytesRead);
                if (out != null) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        } finally {
            // The buffer is zeroed whether the copy finishes or throws.
            Arrays.fill(buffer, (byte) 0);
        }
        return StagedFiles.toHex(digestAlg.digest());
    }

    public static void ensureNoActiveImport(GameDirectory gameDir) throws IOException {
        requireCurrentUser(gameDir);
        String key = gameDir.getId();
        SafImportState existing = activeTasks.get(key);
        if (existing == null) return;
        // The import's own thread is let through, so it can call the other locked entry points;
        // Java monitors are reentrant as well.
        boolean sameThread = existing.thread == Thread.currentThread();
        if (sameThread) return;
        throw new IOException("此实例已有导入任务，请先取消或等待完成");
    }

    public static void launchGame(GameDirectory gameDir) throws IOException {
        requireCurrentUser(gameDir);
        Context ctx = getAppContext();
        PackageManager pm = ctx.getPackageManager();
        String packageName = gameDir.packageName;
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) throw new IOException("找不到当前用户的游戏入口");
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from an application context
        // rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    public static String getTargetFileName(GameDirectory gameDir) throws IOException {
        String name = DownloadSecurity.getTargetName(gameDir);
        // The name may only denote a direct child: empty, ".", "..", either slash and NUL are
        // refused, while names such as "..x" pass.
        boolean invalid = name == null || name.isEmpty();
        if (!invalid) invalid = name.equals(".");
        if (!invalid) invalid = name.equals("..");
        if (!invalid) invalid = name.indexOf('/') >= 0;
        if (!invalid) invalid = name.indexOf('\\') >= 0;
        if (!invalid) invalid = name.indexOf(0) >= 0;
        if (invalid) throw new IOException("目标文件名无效");
        return name;
    }

    public static Object getLock(GameDirectory gameDir) throws IOException {
        requireCurrentUser(gameDir);
        String key = gameDir.getId();
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with the same id
        // receive the same monitor.
        return keyLocks.computeIfAbsent(key, lockKey -> new Object());
    }

    public static void writeShaRecord(File backupDir, String hash) throws IOException {
        File shaFile = new File(backupDir, "previous.sha");
        assertNotSymlink(shaFile);
        // The record is written to a temporary file in the same directory, synced, and then moved
        // over previous.sha atomically, so readBackupRecord sees either the old record or the
        // complete new one.
        File tmp = File.createTempFile(".backup-", ".tmp", backupDir);
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(hash.getBytes("US-ASCII"));
                fos.getFD().sync();
            }
            Files.move(tmp.toPath(), shaFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    public static String buildImportTaskId(GameDirectory gameDir, String token) throws IOException {
        requireCurrentUser(gameDir);
        // The token must be 32 lowercase hex characters, and the id is the game id, a colon and
        // the token.
        boolean validToken = token != null && token.matches("[a-f0-9]{32}");
        if (!validToken) throw new IOException("导入任务标识无效");
        String key = gameDir.getId();
        return key + ":" + token;
    }

    public static boolean hasPersistedReadWrite(Uri uri) throws IOException {
        ContentResolver cr = getResolver();
        List permissions = cr.getPersistedUriPermissions();
        Iterator it = permissions.iterator();
        while (it.hasNext()) {
            UriPermission perm = (UriPermission) it.next();
            Uri permUri = perm.getUri();
            // Uses exact Uri equality, so a grant on a different tree, even a parent, does not
            // count.
            boolean uriMatch = uri.equals(permUri);
            if (!uriMatch) continue;
            boolean hasRead = perm.isReadPermission();
            // Read and write must both be present on the same persisted entry.
            boolean hasWrite = hasRead && perm.isWritePermission();
            if (hasWrite) return true;
        }
        return false;
    }

    public static String readBackupRecord(File backupDir) throws IOException {
        File shaFile = new File(backupDir, "previous.sha");
        assertNotSymlink(shaFile);
        boolean exists = shaFile.exists();
        // null means no record has been written yet, which backupOriginal treats as a first run.
        if (!exists) return null;
        // 65 bytes allows a 64-character digest plus one trailing byte, which trim() removes
        // before the pattern check.
        boolean fileValid = shaFile.isFile() && shaFile.length() <= 65L;
        if (!fileValid) throw new IOException("首次备份记录无效");
        Path path = shaFile.toPath();
        byte[] bytes = Files.readAllBytes(path);
        String content = new String(bytes, "US-ASCII").trim();
        // Only ABSENT or a 64-character lowercase hex digest are accepted.
        boolean valid = "ABSENT".equals(content) || content.matches("[a-f0-9]{64}");
        if (!valid) throw new IOException("首次备份记录无效");
        return content;
    }

    public static DocumentEntry queryDocument(Uri uri) throws IOException {
        try (Cursor cursor = getResolver().query(uri, DOCUMENT_PROJECTION, null, null, null)) {
            // The cursor must have exactly one row, and the id, name and mime type must all be
            // non-null; a second row is an error.
            boolean validCursor = cursor != null && cursor.moveToFirst();
            if (!validCursor) throw new IOException("无法读取授权文档");
            String docId = cursor.getString(0);
            String name = cursor.getString(1);
            String mimeType = cursor.getString(2);
            int flags = cursor.getInt(3);
            boolean completeInfo = docId != null && name != null && mimeType != null;
            boolean valid = completeInfo && !cursor.moveToNext();
            if (!valid) throw new IOException("文档信息无效");
            return new DocumentEntry(uri, docId, name, mimeType, flags);
        }
    }

    public static void requireSafeRename(DocumentEntry document) throws IOException {
        int flags = document.flags;
        boolean canRename = (flags & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0;
        // Both rename and delete support are required, because writeFileSafely renames this
        // document and its recovery path may delete it.
        boolean canDelete = canRename && (flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
        if (!canDelete) throw new IOException("此文件提供方不支持安全重命名和清理，未覆盖原文件");
    }

    // 先写入并校验临时文档，再把原文件改名为备份、临时文档改名为目标；失败时尽量恢复原文件
    public static void writeFileSafely(GameDirectory gameDir, Uri treeUri, File source, String expectedHash, String requiredOriginal) throws IOException, NoSuchAlgorithmException {
        String targetName = getTargetFileName(gameDir);
        // The target is hashed once here, and later steps compare against originalHash to detect
        // changes made by others.
        DocumentEntry target = findDocument(gameDir, treeUri, targetName);
        String originalHash = null;
        if (target != null) {
            originalHash = digestOf(target);
        }
        boolean hashMismatch;
        // When requiredOriginal is given, the target must still hold that hash; a missing target
        // (originalHash null) never matches it.
        hashMismatch = requiredOriginal != null && !requiredOriginal.equals(originalHash);
        if (hashMismatch) throw new IOException("当前文件正在变化，未覆盖");
        boolean alreadyCorrect = expectedHash.equals(originalHash);
        // A target that already holds the expected bytes is left alone, so running the import
        // again does nothing.
        if (alreadyCorrect) return;
        boolean hasTarget = target != null;
        // This is checked before anything is created, so an unsupported provider fails without
        // leaving a temporary document.
        if (hasTarget) requireSafeRename(target);
        // Both names come from one UUID and start with a dot; an existing document under either
        // name aborts before writing.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String tempName = ".vstool-" + uuid + ".tmp";
        String backupName = ".vstool-" + uuid + ".bak";
        boolean tempAlreadyExists = findDocument(gameDir, treeUri, tempName) != null
                || findDocument(gameDir, treeUri, backupName) != null;
        if (tempAlreadyExists) throw new IOException("临时文档名称已存在");
        DocumentEntry tempDoc = null;
        DocumentEntry backupDoc = null;
        // Set just before the temporary document takes the target name, so recovery knows a file
        // now at that name may be the new one.
        boolean targetChanged = false;
        try {
            try {
                Uri parentDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, getRelativeRootId(gameDir));
                ContentResolver cr = getResolver();
                String octetStream = "application/octet-stream";
                Uri created = DocumentsContract.createDocument(cr, parentDocUri, octetStream, tempName);
                tempDoc = verifyCreatedDocument(gameDir, created, tempName);
                requireSafeRename(tempDoc);
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = getResolver().openOutputStream(tempDoc.uri, "wt")) {
                    if (out == null) throw new IOException("无法写入临时文档");
                    // Hashing the bytes actually streamed catches a staged file that changed after
                    // loadStagedPayload checked it.
                    String stagedHash = copyAndHash(in, out);
                    boolean hashMatch = expectedHash.equals(stagedHash);
                    if (!hashMatch) throw new IOException("暂存文件在写入期间变化");
                    out.flush();
                }
                // The temporary document is read back from the provider, so the check covers what
                // was stored, not only what was sent.
                String verifiedTempHash = digestOf(tempDoc);
                boolean verified = expectedHash.equals(verifiedTempHash);
                if (!verified) throw new IOException("临时文档写入校验失败");
                DocumentEntry currentCheck = findDocument(gameDir, treeUri, targetName);
                boolean sameDoc = target != null && currentCheck != null && currentCheck.documentId.equals(target.documentId);
                boolean sameHash = target != null && sameDoc && originalHash.equals(digestOf(currentCheck));
                // Just before the swap, an original must still exist with the same id and hash; if
                // there was none, the target name must still be free.
                boolean safeToBackup = target == null ? currentCheck == null : sameHash;
                if (!safeToBackup) throw new IOException("目标文件正在变化，未覆盖");
                if (target != null) {
                    // The original is moved aside under backupName instead of being deleted, so
                    // recovery can rename it back.
                    Uri backupRenamed = DocumentsContract.renameDocument(getResolver(), target.uri, backupName);
                    backupDoc = verifyCreatedDocument(gameDir, backupRenamed, backupName);
                    boolean backupHashOk = originalHash.equals(digestOf(backupDoc));
                    if (!backupHashOk) throw new IOException("原文件重命名后校验失败");
                }
                targetChanged = true;
                Uri finalRenamed = DocumentsContract.renameDocument(getResolver(), tempDoc.uri, targetName);
                DocumentEntry finalDoc = verifyCreatedDocument(gameDir, finalRenamed, targetName);
                // 临时文档已成为目标文件，之后失败时不再删除它
                tempDoc = null;
                DocumentEntry finalCheck = findDocument(gameDir, treeUri, targetName);
                boolean finalMatch = finalCheck != null && finalCheck.documentId.equals(finalDoc.documentId) && expectedHash.equals(digestOf(finalCheck));
                // The final target is looked up by name and must be the renamed document holding
                // the expected hash.
                if (!finalMatch) throw new IOException("目标文件最终校验失败");
            } catch (Exception failure) {
                // 尝试把备份改回原名，或删除已写入的新文件，以判断原文件是否仍然保留
                boolean originalStillPresent = false;
                try {
                    boolean restored = true;
                    DocumentEntry current = findDocument(gameDir, treeUri, targetName);
                    DocumentEntry movedOriginal = findDocument(gameDir, treeUri, backupName);
                    // If the original was moved aside, the target name is cleared only when it
                    // holds the new bytes and the delete succeeds; the original is then renamed
                    // back and its hash checked.
                    if (movedOriginal != null) {
                        boolean targetCleared;
                        if (current != null) {
                            targetCleared = expectedHash.equals(digestOf(current)) && deleteQuietly(current);
                        } else {
                            targetCleared = true;
                        }
                        if (targetCleared) {
                            DocumentEntry restoredDoc = verifyCreatedDocument(gameDir,
                                    DocumentsContract.renameDocument(getResolver(), movedOriginal.uri, targetName),
                                    targetName);
                            if (originalHash == null || !originalHash.equals(digestOf(restoredDoc))) {
                                restored = false;
                            }
                        } else {
                            restored = false;
                        }
                    } else if (target == null && targetChanged && current != null && expectedHash.equals(digestOf(current))) {
                        restored = deleteQuietly(current);
                    }
                    originalStillPresent = restored;
                } catch (Exception ignored) { }
                throw new IOException(originalStillPresent
                        ? "Data 文档写入失败，原文件已保留：" + failure.getMessage()
                        : "Data 文档写入失败；首次备份和原文档保留，请重新授权后恢复",
                        failure);
            }
        } catch (Throwable thrown) {
            // tempDoc is still set only while this method owns the temporary document; it is
            // cleared once the document becomes the target.
            if (tempDoc != null) {
                deleteQuietly(tempDoc);
            }
            try {
                // Looking up the temporary name also catches a document that was created but
                // failed verifyCreatedDocument before tempDoc was assigned.
                DocumentEntry finalTemp = findDocument(gameDir, treeUri, tempName);
                if (finalTemp != null) {
                    deleteQuietly(finalTemp);
                }
            } catch (Exception ignored) { }
            throw thrown;
        }
        try {
            // After success, a stray document under the temporary name is removed; failures here
            // are ignored.
            DocumentEntry orphanTemp = findDocument(gameDir, treeUri, tempName);
            if (orphanTemp != null) {
                deleteQuietly(orphanTemp);
            }
        } catch (Exception ignored) { }
        // The renamed original is deleted after success, and only the first-time copy in app
        // storage remains; a failed delete leaves the .bak document in place.
        if (backupDoc != null) {
            deleteQuietly(backupDoc);
        }
    }

    public static ContentResolver getResolver() throws IOException {
        return getAppContext().getContentResolver();
    }

    public static void requireWritableDirectory(GameDirectory gameDir, Uri treeUri) throws IOException {
        checkTreeUri(gameDir, treeUri);
        // The tree's root document is queried itself: it must be a directory whose id equals the
        // derived root and it must allow creating children, which writeFileSafely needs for
        // createDocument.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, getRelativeRootId(gameDir));
        DocumentEntry doc = queryDocument(docUri);
        boolean isDir = "vnd.android.document/directory".equals(doc.mimeType);
        boolean validTarget = isDir && getRelativeRootId(gameDir).equals(doc.documentId);
        if (!validTarget) throw new IOException("授权目标不是所需目录");
        int flags = doc.flags;
        boolean canWrite = (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        if (!canWrite) throw new IOException("此目录没有 SAF 写入权限");
    }
}
