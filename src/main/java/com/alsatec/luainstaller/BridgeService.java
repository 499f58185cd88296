package com.alsatec.luainstaller;

import android.os.Parcel;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.update.ActionRunnable;
import app.update.DownloadSecurity;
import app.update.GameDirectory;
import app.update.InPlaceFileReplacer;
import app.update.ProviderUtils;
import app.update.StageManager;
import app.update.StagedFiles;

public final class BridgeService extends IBridge.Stub {
    public StageManager session;
    public int ownerUid = -1;

    // Every parent directory between target and base must be a real directory, not a link.
    public static void checkWithinBase(File target, File base)
            throws ErrnoException, IOException {
        String basePath = base.getAbsolutePath();
        String targetPath = target.getAbsolutePath();
        if (!targetPath.startsWith(basePath + "/")) {
            throw new IOException("原位路径无效");
        }
        for (File current = target.getParentFile();
             current != null && current.getAbsolutePath().length() >= basePath.length();
             current = current.getParentFile()) {
            if (!OsConstants.S_ISDIR(Os.lstat(current.getAbsolutePath()).st_mode)) {
                throw new IOException("原位目录不存在或不是安全目录");
            }
            if (current.equals(base)) return;
        }
    }

    public StageManager manager() throws IOException {
        int callerUid = android.os.Process.myUid();
        if (callerUid != android.os.Process.ROOT_UID && callerUid != android.os.Process.SHELL_UID) {
            throw new IOException("Shizuku 权限身份不受支持");
        }
        if (session == null || ownerUid != callerUid) {
            if (session != null) session.close();
            session = new StageManager(new File(
                    callerUid == android.os.Process.ROOT_UID
                            ? "/data/local/tmp/vstool_auto_shizuku_root_v1"
                            : "/data/local/tmp/vstool_auto_v1"));
            ownerUid = callerUid;
        }
        return session;
    }

    @Override
    public String identity() {
        return ProviderUtils.appendInt(android.os.Process.myUid(),
                "bridge:4:22:0a8d3190fbb74563f2de246c05abf065c1b1bd76c7abd10ca50cd0371f4f4a0a:74889ec3e79f9e83f9495fbc299e34c3c52d5f55465bb14e7d09b23ff12d9604:8b27edeb31e620eb81894a342062e46d965a88faed03ce8586366da9ba6235f2:e63cbd152c4a173cd8f45254285ae5b33e678b67a65c28a07102f2e125781d91:28a887a86d41cbac1d8cd38703ed4b0d933847addca85a1a4f2a0e95bdd7990f:b188b2e315f3989f87c849000aa9e655aa45b177a101f42b34dfccd5f2ef7ddb:b75dc03d5239bff0ed5fa8b26ea398baf8a950dce34bb04cd8247feb1c8faef7:1754241c7c8a8642dffa3b0a4126b3e66d5b37f1ac7184e17e3d000d79881053:33e2a262bc87ecffceaa7eb1ee695d332bf41255b57b65e645d9aea6e0f2e8d9:");
    }

    @Override
    public String run(String command, int timeoutSeconds) {
        try {
            int callerUid = android.os.Process.myUid();
            if (callerUid != android.os.Process.ROOT_UID && callerUid != android.os.Process.SHELL_UID) {
                throw new IOException("Shizuku 权限身份不受支持");
            }
            Process process = new ProcessBuilder("/system/bin/sh", "-c", command)
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = new Thread(new ActionRunnable(process, output, 1));
            reader.start();
            int bounded = Math.max(1, Math.min(timeoutSeconds, 90));
            if (!process.waitFor(bounded, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("操作超时");
            }
            reader.join(1000);
            String text;
            synchronized (output) {
                text = output.toString("UTF-8");
            }
            return process.exitValue() == 0 ? "OK\n" + text : "ERROR\n" + text;
        } catch (Exception exception) {
            return ProviderUtils.appendMessage(exception, new StringBuilder("ERROR\n"));
        }
    }

    @Override
    public synchronized void stage(String name, byte[] chunk) {
        try {
            if (chunk == null || chunk.length > 131072) {
                throw new IOException("请分块传输导入文件");
            }
            String id = stageBegin(name, chunk.length,
                    DownloadSecurity.getHash(StagedFiles.indexOfFileName(name)));
            try {
                stageChunk(id, 0, chunk);
                stageCommit(id);
            } finally {
                stageAbort(id);
            }
        } catch (Exception exception) {
            throw new IllegalStateException(exception.getMessage());
        }
    }

    @Override
    public synchronized String stageBegin(String name, int size, String sha256) {
        try {
            StageManager manager = manager();
            String expected = DownloadSecurity.getHash(
                    StagedFiles.indexOfFileName(name));
            if (!expected.equals(sha256)) throw new IOException("内置文件校验失败");
            return manager.beginStage(name, size, expected);
        } catch (Exception exception) {
            throw new IllegalStateException(exception.getMessage());
        }
    }

    @Override
    public synchronized void stageChunk(String stageId, int offset, byte[] data) {
        try { manager().writeChunk(stageId, offset, data); }
        catch (Exception exception) { throw new IllegalStateException(exception.getMessage()); }
    }

    @Override
    public synchronized void stageCommit(String stageId) {
        try { manager().commit(stageId); }
        catch (Exception exception) { throw new IllegalStateException(exception.getMessage()); }
    }

    @Override
    public synchronized void stageAbort(String stageId) {
        try { manager().discard(stageId); }
        catch (Exception exception) { throw new IllegalStateException(exception.getMessage()); }
    }

    @Override
    public synchronized String inplace(
            String mode, String packageName, int userId,
            String sourcePath, String expectedSha256, String currentSha256) {
        try {
            int callerUid = android.os.Process.myUid();
            if (callerUid != android.os.Process.ROOT_UID && callerUid != android.os.Process.SHELL_UID) {
                throw new IOException("Shizuku 权限身份不受支持");
            }
            GameDirectory game = new GameDirectory(packageName, userId);
            File target = new File(game.getDirectory(),
                    DownloadSecurity.getTargetName(game));
            checkWithinBase(target, new File(game.getBasePath()));
            if ("probe".equals(mode)) {
                if ((sourcePath != null && !sourcePath.isEmpty()) ||
                        expectedSha256 != null && !expectedSha256.isEmpty() ||
                        currentSha256 != null && !currentSha256.isEmpty()) {
                    throw new IOException("原位检查参数无效");
                }
                InPlaceFileReplacer.openAndValidate(target);
                return "OK\nINPLACE_READY";
            }
            File root = new File(
                    callerUid == android.os.Process.ROOT_UID
                            ? "/data/local/tmp/vstool_auto_shizuku_root_v1"
                            : "/data/local/tmp/vstool_auto_v1");
            File source = null;
            if ("write".equals(mode) || "restore".equals(mode)) {
                for (int index = 0;
                        index < StagedFiles.binNames.length; index++) {
                    File candidate = new File(root,
                            DownloadSecurity.getFileName(index));
                    boolean match = DownloadSecurity.getFileName(index).equals(sourcePath)
                            || candidate.getAbsolutePath().equals(sourcePath);
                    if (match && DownloadSecurity.getHash(index).equals(expectedSha256) &&
                            ("write".equals(mode) ? DownloadSecurity.matchesPayload(game, index)
                                    : DownloadSecurity.matchesBackup(game, index))) {
                        source = candidate;
                    }
                }
                if ("write".equals(mode) && currentSha256 != null && !currentSha256.isEmpty()) {
                    throw new IOException("原位写入参数无效");
                }
                if ("restore".equals(mode)) {
                    if (!DownloadSecurity.isKnownModHash(game, currentSha256)) {
                        throw new IOException("当前文件不是已知 Mod，未覆盖");
                    }
                    File previous = new File(
                            new File(root, game.getId()), "previous.bin");
                    if (previous.getAbsolutePath().equals(sourcePath)) source = previous;
                }
                if (source == null) throw new IOException("原位载荷路径或校验值无效");
                checkWithinBase(source, root);
                return "OK\n" + InPlaceFileReplacer.replaceInPlace(
                        target, source, root, expectedSha256, currentSha256);
            }
            throw new IOException("原位操作无效");
        } catch (Exception exception) {
            return "ERROR\n" + (exception.getMessage() == null ? "原位操作失败" : exception.getMessage());
        }
    }

    @Override
    public synchronized void destroy() {
        if (session != null) {
            try { session.close(); } catch (IOException ignored) {}
        }
        System.exit(0);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code == 16777115) {
            destroy();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
