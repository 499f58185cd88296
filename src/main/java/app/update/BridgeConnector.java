/*
 * Keeps one connection to a backend service bound in a separate process and sends file operations
 * through it. connect either reuses the cached bridge after a ping and identity handshake or binds
 * a new service instance, and it publishes the result in the shared static fields session and
 * boundBridge. disconnect tears that pair down. performInPlaceFileOp and pushFile read boundBridge
 * once and call it through runWithTimeout, and on failure they call onBridgeUnresponsive so that a
 * hung backend fails its session. connect must run off the main thread; connectLock serializes
 * connects and fileLock serializes pushes.
 */
package app.update;

import static app.update.TaskRunner.runWithTimeout;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alsatec.luainstaller.BridgeConnection;
import com.alsatec.luainstaller.BridgeService;
import com.alsatec.luainstaller.IBridge;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

public abstract class BridgeConnector {
    /**
     * File operations copy this into a local once, so a concurrent disconnect that clears it
     * cannot swap the bridge in the middle of an operation.
     */
    public static volatile IBridge boundBridge;
    public static volatile BridgeConnection session;
    /**
     * This flag and legacyCleaned are plain fields, but connect reads and writes them only while
     * holding connectLock.
     */
    public static boolean listenerRegistered;
    public static boolean legacyCleaned;
    public static final ReentrantLock connectLock = new ReentrantLock();
    public static final ReentrantLock fileLock = new ReentrantLock();
    /**
     * Gives each bound service instance a distinct name within this process.
     */
    public static final AtomicLong sessionCounter = new AtomicLong();

    /**
     * Best-effort abort of a staged upload: a null stageId means nothing was staged, and timeouts
     * and errors are swallowed.
     */
    public static void cancelPrepare(final IBridge bridge, final String stageId) {
        if (stageId == null) {
            return;
        }
        // runWithTimeout throws at once on an interrupted thread, so the flag is cleared here to
        // let the abort still run, and the finally block restores it.
        boolean shouldRestoreInterrupt = Thread.interrupted();
        try {
            runWithTimeout("取消文件准备", 1_500L, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    bridge.stageAbort(stageId); return true;
                }
            });
        } catch (Exception ignored) {
        } finally {
            if (shouldRestoreInterrupt) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @SneakyThrows
    public static void connect(Context context) {
        // The code below blocks for seconds on timeouts and on the latch, so running it on the
        // main thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("连接需在后台线程执行");
        }
        // Waits at most 2 s for a connect already in progress, then fails instead of binding a
        // second instance alongside it.
        if (!connectLock.tryLock(2L, TimeUnit.SECONDS)) {
            throw new ShizukuDisconnectedException("正在建立连接，请稍后重试", null);
        }
        try {
            // The listener is added to ServiceBridge.listeners under its lock once per process, no
            // matter how many times connect runs.
            if (!listenerRegistered) {
                ServiceStateListener listener = new ServiceStateListener();
                synchronized (ServiceBridge.listenerLock) {
                    ServiceBridge.listeners.add(new ListenerEntry(listener));
                }
                listenerRegistered = true;
            }
            // The uid returned by the check is appended to the expected handshake reply, so a
            // backend reporting a different uid fails the comparison.
            int uid = runWithTimeout(
                    "检查 Shizuku",
                    3000L,
                    new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return (Integer) new ShizukuCheckCall(0).call();
                        }
                    });
            // Handshake reply the backend must return for this build and caller uid
            String expectedStatus = "bridge:4:22:0a8d3190fbb74563f2de246c05abf065c1b1bd76c7abd10ca50cd0371f4f4a0a:74889ec3e79f9e83f9495fbc299e34c3c52d5f55465bb14e7d09b23ff12d9604:8b27edeb31e620eb81894a342062e46d965a88faed03ce8586366da9ba6235f2:e63cbd152c4a173cd8f45254285ae5b33e678b67a65c28a07102f2e125781d91:28a887a86d41cbac1d8cd38703ed4b0d933847addca85a1a4f2a0e95bdd7990f:b188b2e315f3989f87c849000aa9e655aa45b177a101f42b34dfccd5f2ef7ddb:b75dc03d5239bff0ed5fa8b26ea398baf8a950dce34bb04cd8247feb1c8faef7:1754241c7c8a8642dffa3b0a4126b3e66d5b37f1ac7184e17e3d000d79881053:33e2a262bc87ecffceaa7eb1ee695d332bf41255b57b65e645d9aea6e0f2e8d9:"
                    + uid;
            IBridge cachedBridge = boundBridge;
            // The cached bridge is reused only if its binder answers, it returns the expected
            // status, it is still the bridge the current session holds, and attachSuccess succeeds.
            // Otherwise everything is rebuilt below.
            if (cachedBridge != null && cachedBridge.asBinder().pingBinder()) {
                try {
                    BridgeConnection cachedSession = session;
                    String status = runWithTimeout(
                            "检查后台",
                            3000L,
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    return cachedBridge.identity();
                                }
                            });
                    if (expectedStatus.equals(status)
                            && cachedSession != null
                            && cachedSession.bridge == cachedBridge
                            && cachedSession.attachSuccess(cachedBridge)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    Log.w("VsToolBridge", "cached handshake failed type=" + e.getClass().getSimpleName());
                }
            }
            // The old session is torn down before rebuilding, so its binding is released and the
            // shared fields are cleared.
            BridgeConnection previousSession = session;
            if (previousSession != null) {
                disconnect(previousSession);
            }
            // Cleared even when there was no session, so no stale bridge stays visible while the
            // rebind runs.
            boundBridge = null;
            // The app's own versionCode is given to every service instance and to the
            // BridgeConnection.
            final int serviceVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            // Runs once per process: an instance without an instanceName but with the same process
            // suffix is removed. The flag is set first, so a failed cleanup is logged and never
            // retried.
            if (!legacyCleaned) {
                legacyCleaned = true;
                final ServiceHandle legacyService = new ServiceHandle(
                        new ComponentName(context, BridgeService.class));
                legacyService.processNameSuffix = "adb_bridge";
                legacyService.versionCode = serviceVersion;
                try {
                    runWithTimeout(
                            "清理旧版后台",
                            2000L,
                            new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    return ServiceBridge.removeUserService(legacyService);
                                }
                            });
                } catch (Exception e) {
                    Log.w("VsToolBridge", "legacy cleanup failed type=" + e.getClass().getSimpleName());
                }
            }

            ShizukuDisconnectedException failure = null;
            // Two bind attempts. Each failure disconnects its pending session, and if
            // ServiceBridge no longer reports running, the loop stops at once. After two failures
            // the last recorded failure is thrown.
            for (int attempt = 0; attempt < 2; attempt++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                final ServiceHandle service = new ServiceHandle(
                        new ComponentName(context, BridgeService.class));
                service.debuggable = false;
                service.processNameSuffix = "adb_bridge";
                service.persistent = false;
                service.versionCode = serviceVersion;
                // For example, the second bind in a process with pid 1234 gets the name
                // vstool_bridge_4_1234_2.
                service.instanceName = "vstool_bridge_4_" + android.os.Process.myPid()
                        + "_" + sessionCounter.incrementAndGet();
                final BridgeConnection pending = new BridgeConnection(service, uid, serviceVersion);
                // Published before binding so that disconnect and onBridgeUnresponsive can act on
                // a bind that is still pending.
                session = pending;
                Log.i("VsToolBridge", "bind begin uid=" + uid
                        + " serviceVersion=" + serviceVersion
                        + " attempt=" + (attempt + 1));
                try {
                    runWithTimeout(
                            "启动 Shizuku 后台",
                            5000L,
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    ServiceBridge.bindUserService(service, pending);
                                    return null;
                                }
                            });
                    // Waits up to 8 s; disconnect also counts this latch down, so a released
                    // pending session ends the wait early.
                    if (!pending.latch.await(8L, TimeUnit.SECONDS)) {
                        throw new ShizukuDisconnectedException(
                                "Shizuku 已启动，但后台未返回；已尝试重建，请重新连接",
                                null
                        );
                    }
                    // A failure recorded on the pending connection is rethrown and handled like
                    // any other bind failure.
                    if (pending.result != null) {
                        throw pending.result;
                    }
                    IBridge connectedBridge = pending.bridge;
                    if (connectedBridge == null || !connectedBridge.asBinder().pingBinder()) {
                        throw new ShizukuDisconnectedException("Shizuku 后台已退出，请重新连接", null);
                    }
                    String status = runWithTimeout(
                            "检查后台版本",
                            3000L,
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    return connectedBridge.identity();
                                }
                            });
                    if (!expectedStatus.equals(status)) {
                        throw new ShizukuDisconnectedException("Shizuku 后台版本或身份不一致，请重新连接", null);
                    }
                    // The death link is registered before attachSuccess, so a backend dying right
                    // after attaching still reaches deathRecipient.
                    IBinder binder = connectedBridge.asBinder();
                    // The death link is registered before attachSuccess, so a backend dying right
                    // after attaching still reaches deathRecipient.
                    binder.linkToDeath(pending.deathRecipient, 0);
                    if (!pending.attachSuccess(connectedBridge)) {
                        throw new ShizukuDisconnectedException("Shizuku 后台已断开，请重新连接", null);
                    }
                    Log.i("VsToolBridge", "connected uid=" + uid
                            + " serviceVersion=" + serviceVersion
                            + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - pending.startTime));
                    return;
                } catch (InterruptedException e) {
                    disconnect(pending);
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (Exception e) {
                    // Other exception types are wrapped, and their message is appended to the
                    // user-facing text.
                    failure = e instanceof ShizukuDisconnectedException
                            ? (ShizukuDisconnectedException) e
                            : new ShizukuDisconnectedException("Shizuku 后台连接失败：" + e.getMessage(), e);
                    Log.w("VsToolBridge", "bind failed uid=" + uid
                            + " serviceVersion=" + serviceVersion
                            + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - pending.startTime)
                            + " type=" + e.getClass().getSimpleName());
                    disconnect(pending);
                    // If the service manager itself has stopped, a second attempt cannot succeed,
                    // so connect fails immediately with that cause.
                    if (!ServiceBridge.isRunning()) {
                        throw new ShizukuDisconnectedException("Shizuku 已停止，请重新启动并连接", e);
                    }
                }
            }
            throw failure;
        } finally {
            connectLock.unlock();
        }
    }

    /**
     * Releases one connection: it marks the connection released, wakes any connect waiting on its
     * latch and unlinks the death recipient. It clears the shared fields only if this is still the
     * current session, so tearing down a stale connection never wipes a newer one. It then unbinds
     * and removes the service instance.
     */
    public static void disconnect(BridgeConnection pending) {
        // Uses the same monitor as onBridgeUnresponsive, so a failure report and a teardown of one
        // connection never interleave.
        synchronized (pending) {
            pending.released = true;
            pending.latch.countDown();
            if (pending.bridge != null) {
                try {
                    pending.bridge.asBinder().unlinkToDeath(pending.deathRecipient, 0);
                } catch (Exception ignored) {
                }
            }
            if (session == pending) {
                boundBridge = null;
                session = null;
            }
        }
        // As in cancelPrepare, the interrupt flag is cleared so that both cleanup calls still run,
        // and it is restored afterwards.
        boolean shouldRestoreInterrupt = Thread.interrupted();
        try {
            try {
                runWithTimeout(
                        "清理后台连接",
                        2000L,
                        new Callable<Void>() {
                            @Override
                            public Void call() {
                                ServiceBridge.unbindUserService(pending);
                                return null;
                            }
                        });
            } catch (Exception e) {
                Log.w("VsToolBridge", "detach failed type=" + e.getClass().getSimpleName());
            }
            try {
                runWithTimeout(
                        "移除旧后台",
                        2000L,
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                // Removes the service instance this connection was bound with,
                                // after the unbind above.
                                return ServiceBridge.removeUserService(pending.owner);
                            }
                        });
            } catch (Exception e) {
                Log.w("VsToolBridge", "remove failed type=" + e.getClass().getSimpleName());
            }
        } finally {
            if (shouldRestoreInterrupt) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs one in-place file operation with a 30 s limit. A reply of "OK\n/x/y\n" returns "/x/y",
     * "ERROR\nno space" throws IOException("no space"), and a null reply throws with a fixed
     * message.
     */
    @SneakyThrows
    public static String performInPlaceFileOp(
            String mode, GameDirectory game, String sourcePath,
            String expectedSha256, String currentSha256
    ) {
        final IBridge bridge = boundBridge;
        if (bridge == null) {
            throw new ShizukuDisconnectedException();
        }
        final InPlaceFileOpTask task = new InPlaceFileOpTask(
                bridge, mode, game, sourcePath, expectedSha256, currentSha256
        );
        String result;
        try {
            result = runWithTimeout("现有文件原位操作", 30_000L, task);
        } catch (ShizukuDisconnectedException e) {
            onBridgeUnresponsive(bridge);
            throw e;
        }
        if (result == null || !result.startsWith("OK\n")) {
            String message = result == null
                    ? "后台未确认原位操作"
                    : result.replaceFirst("^ERROR\\n", "").trim();
            throw new IOException(message);
        }
        return result.substring(3).trim();
    }

    /**
     * Acts only while the given bridge is still the bound one, so a late failure from an older
     * bridge cannot fail a newer session.
     */
    public static void onBridgeUnresponsive(IBridge bridge) {
        BridgeConnection pending = session;
        if (pending != null) {
            synchronized (pending) {
                if (boundBridge == bridge) {
                    pending.fail("Shizuku 后台未响应，请重新连接");
                }
            }
        } else if (boundBridge == bridge) {
            boundBridge = null;
        }
    }

    /**
     * Reports true only when a session exists, it is not released, it has no recorded result, the
     * bridge answers a ping and ServiceBridge reports running. Any exception counts as not
     * connected.
     */
    public static boolean isConnected() {
        BridgeConnection currentSession = session;
        IBridge bridge = boundBridge;
        boolean connected = false;
        if (currentSession != null) {
            try {
                if (!currentSession.released
                        && currentSession.result == null
                        && bridge != null
                        && bridge.asBinder().pingBinder()
                        && ServiceBridge.isRunning()) {
                    connected = true;
                }
            } catch (Exception ignored) {
            }
        }
        return connected;
    }

    public static void pushFile(String assetName, byte[] payload) throws Exception {
        final IBridge bridge = boundBridge;
        if (bridge == null) {
            throw new ShizukuDisconnectedException();
        }
        // The expected hash is looked up by the file's index, and the payload is checked against
        // it before the lock is taken or anything is sent.
        final String checksum = DownloadSecurity.getHash(StagedFiles.indexOfFileName(assetName));
        StagedFiles.verifyEmbedded(assetName, checksum, payload);
        if (!fileLock.tryLock(2L, TimeUnit.SECONDS)) {
            throw new ShizukuDisconnectedException("正在准备其他文件，请稍后重试", null);
        }
        String stageId = null;
        final PushPrepareTask begin = new PushPrepareTask(bridge, assetName, payload.length, checksum);
        // One 60 s budget covers the whole transfer. Each step is further capped by
        // remainingMillis: 12 s to prepare, 8 s per chunk and 12 s to commit.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        try {
            try {
                stageId = runWithTimeout(
                        "准备导入文件",
                        remainingMillis(deadlineNanos, 12_000),
                        begin
                );
                if (stageId == null || stageId.isEmpty()) {
                    throw new ShizukuDisconnectedException("后台未确认文件传输", null);
                }
                // Sends 131072-byte chunks. A 300000-byte payload goes at offsets 0, 131072 and
                // 262144, and the last chunk is 300000 − 262144 = 37856 bytes; offset then reaches
                // 393216 and the loop ends. An empty payload sends no chunks and goes straight to
                // commit.
                int offset = 0;
                while (offset < payload.length) {
                    final ChunkUploadTask chunk = new ChunkUploadTask(
                            bridge,
                            stageId,
                            offset,
                            payload,
                            Math.min(131072, payload.length - offset)
                    );
                    try {
                        runWithTimeout(
                                "传输导入文件",
                                remainingMillis(deadlineNanos, 8_000),
                                chunk
                        );
                        offset += 131072;
                    } catch (Exception e) {
                        chunk.cancel();
                        throw e;
                    }
                }
                final String completedStageId = stageId;
                runWithTimeout(
                        "校验导入文件",
                        remainingMillis(deadlineNanos, 12_000),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                bridge.stageCommit(completedStageId); return true;
                            }
                        }
                );
            } catch (Exception e) {
                // The id is read from begin under its monitor, together with setting cancelled,
                // because the local stageId is still null when the prepare call itself failed.
                String cleanupId;
                synchronized (begin) {
                    begin.cancelled = true;
                    cleanupId = begin.stageId;
                }
                cancelPrepare(begin.bridge, cleanupId);
                onBridgeUnresponsive(bridge);
                throw e;
            }
        } catch (Throwable error) {
            // A failed transfer leaves nothing staged on the backend
            cancelPrepare(bridge, stageId);
            fileLock.unlock();
            throw error;
        }
        fileLock.unlock();
    }

    /**
     * Returns the time left before the deadline, capped at maximumMillis. With 5 s left and a cap
     * of 8000 ms it returns 5000; once the deadline has passed it throws.
     */
    public static long remainingMillis(long deadlineNanos, long maximumMillis)
            throws ShizukuDisconnectedException {
        long remaining = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
        if (remaining <= 0) {
            throw new ShizukuDisconnectedException("文件准备超时，请重新连接", null);
        }
        return Math.min(remaining, maximumMillis);
    }
}
