/*
 * Runs wireless-debugging discover, pair and connect steps and the Shizuku package download as
 * PairingTask jobs on one worker thread. State is published through static volatile fields read
 * elsewhere. Each accepted start, cancel and destroy increments a generation counter in
 * sessionTokens. Work carries its own generation and calls checkToken at checkpoints, so
 * superseded work unwinds with InterruptedException. Starting new work first bumps the counter,
 * then interrupts the previous Future and closes any adopted adb connection off the main thread.
 * Requests are refused while a backup restore or a game import is running.
 */
package com.alsatec.luainstaller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import app.update.AccessModeInfo;
import core.AdbCloseRunnable;
import app.update.AttemptHolder;
import app.update.PairingProgressRunnable;
import app.update.PairingSession;
import app.update.PairingStopRunnable;
import app.update.PairingTask;

/**
 * 无线调试连接与 Shizuku 准备的前台服务，维护连接状态与进度通知。
 *
 * 通知中提供配对码输入入口与取消操作。
 */
public final class PairingService extends Service {

    /**
     * Set when a task is accepted and cleared in onDestroy. While it is true, only a pair request
     * during a pairing phase gets through.
     */
    public static volatile boolean busy;
    public static volatile String statusMessage = "";
    /**
     * Accepted starts set 9 for download, 1 for discover, 3 for pair and 4 for connect. Cancel
     * posts 8, and onDestroy sets 8 when it ends a pairing phase. Only 1 and 2 count as pairing
     * phases.
     */
    public static volatile int phase;
    /**
     * Only valid while elapsedRealtime is below deadline. For example, with deadline 5000,
     * currentPort returns port at 4999 and 0 at 5000.
     */
    public static volatile int port;
    public static volatile long deadline;
    /**
     * -1 means no percentage is known. copyWithProgress overwrites it as data arrives.
     */
    public static volatile int progress = -1;
    public static volatile boolean wakeManager;

    public static final int FOREGROUND_ID = 410;
    /** 每次启动分配的代次；回调只承认当前值。 */
    public static final AttemptHolder sessionTokens = new AttemptHolder();

    /** 单线程执行，任务排队而非并行。 */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Status runnables run on the main thread. onDestroy drops any still pending.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile long lastToken;
    /**
     * Set only through adoptConnection; cancelTask takes it, clears it and closes it.
     */
    public volatile PairingSession adbConnection;
    /** 提交到 executor 的任务句柄，取消时中断。 */
    public Future<?> task;
    public static boolean isPairingPhase() {
        return phase == 1 || phase == 2;
    }

    /** 后台线程的检查点：代次失效或线程被中断时抛出 InterruptedException。 */
    public static void checkToken(long token) throws InterruptedException {
        // A stale generation and an interrupt raise the same exception, so task code unwinds the
        // same way for both.
        if (!sessionTokens.matches(token) || Thread.currentThread().isInterrupted())
            throw new InterruptedException();
    }

    public static int currentPort() {
        return SystemClock.elapsedRealtime() < deadline ? port : 0;
    }

    /** 接管连接；若期间代次已失效则关闭连接并中止。 */
    public final void adoptConnection(long token, PairingSession connection) throws InterruptedException {
        // The check-store-recheck order closes a gap. If a cancel bumps the counter after the
        // first check, its cancelTask may already have read a null field. The second check then
        // sees the stale token and closes the connection here. If the bump comes after the store,
        // cancelTask sees the connection and closes it itself.
        checkToken(token);
        lastToken = token;
        adbConnection = connection;
        if (!sessionTokens.matches(token)) {
            adbConnection = null;
            try { connection.close(); } catch (Exception ignored) { }
            throw new InterruptedException();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts on "wireless_setup".
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("wireless_setup",
                "无线连接", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request and is ignored; the service is not stopped.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if ("cancel".equals(action)) {
            wakeManager = false;
            // 先让旧代次失效，再中断旧任务。
            long token = ((AtomicLong) sessionTokens.value).incrementAndGet();
            cancelTask();
            postStatus(token, 8, "已取消，可重新连接", false);
            return START_NOT_STICKY;
        }
        // Only these four actions start work; any other action is ignored.
        if (!"connect".equals(action) && !"pair".equals(action)
                && !"discover".equals(action) && !"download".equals(action)) return START_NOT_STICKY;

        // 备份恢复期间拒绝调整连接。
        if (AccessModeInfo.importRunning.get()) {
            // No task runs, so the message is written directly. stopSelf(startId) stops the
            // service only if no later start has arrived.
            statusMessage = "正在恢复游戏备份，请完成后再调整连接";
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // 已有任务在运行时，只接受配对阶段的配对码。
        if (busy && !("pair".equals(action) && isPairingPhase()))
            return START_NOT_STICKY;
        if (ImportService.importing) {
            statusMessage = "游戏导入正在进行，请完成后再调整连接";
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Bumping the generation first makes the old task's checkpoints fail before it is
        // interrupted. Because the executor has one thread, the new task waits until the old one
        // unwinds.
        wakeManager = false;
        long token = ((AtomicLong) sessionTokens.value).incrementAndGet();
        cancelTask();
        busy = true;
        progress = -1;
        phase = "download".equals(action) ? 9
                : "discover".equals(action) ? 1
                : "pair".equals(action) ? 3
                : 4;
        statusMessage = "正在准备…";
        // Called on every accepted start. Reusing FOREGROUND_ID replaces the earlier notification
        // instead of adding one.
        startForeground(FOREGROUND_ID, buildNotification(statusMessage, false));

        // A code typed into the notification wins over the "code" extra. A reply without that key
        // yields an empty string; no reply and no extra yields null.
        Bundle remote = RemoteInput.getResultsFromIntent(intent);
        String code = remote != null ? String.valueOf(remote.getCharSequence("code", ""))
                : intent.getStringExtra("code");
        // Without a "port" extra this falls back to currentPort, which is 0 once the deadline has
        // passed.
        int suppliedPort = intent.getIntExtra("port", currentPort());
        int connectionPort = intent.getIntExtra("connectionPort", 0);
        // Discovery drops the remembered pairing port.
        if ("discover".equals(action)) {
            port = 0;
            deadline = 0L;
        }
        // Kept so the next cancel or start can interrupt this task.
        task = executor.submit(new PairingTask(this, token, action, startId, code, suppliedPort, connectionPort));
        return START_NOT_STICKY;
    }

    /**
     * The future is cancelled with interruption. The connection is detached before closing so no
     * other caller sees it again, and it is closed on its own thread to keep this caller from
     * blocking.
     */
    public final void cancelTask() {
        Future<?> running = task;
        if (running != null) running.cancel(true);
        PairingSession connection = adbConnection;
        adbConnection = null;
        if (connection != null)
            new Thread(new AdbCloseRunnable(connection, 3), "vstool-adb-close").start();
    }

    /** 下载 Shizuku 安装包，失败时回退到内置包；校验 SHA-256 与包名后移动为 shizuku.apk。 */
    public final void downloadShizuku(long token)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        // The downloaded bytes must hash to this value.
        String assetSha256 = "6e273ab0e991c4e79bc8b1bbb9b9dd739ccac1a8712a541a214078886b7b790f";
        // Either source is written to this temp file first. The target is replaced only after the
        // checks pass, and the finally block always deletes the temp file.
        File temp = new File(getFilesDir(), "shizuku.download");
        File target = new File(getFilesDir(), "shizuku.apk");
        HttpURLConnection connection = null;
        try {
            postProgress(token, "正在下载 Shizuku…", 9);
            boolean ok = false;
            try {
                // Timeouts, other I/O errors and any non-200 response all leave ok false and lead
                // to the bundled fallback.
                connection = (HttpURLConnection) new URL("https://github.com/RikkaApps/Shizuku/releases/download/v13.6.0/shizuku-v13.6.0.r1086.2650830c-release.apk").openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setRequestProperty("User-Agent", "VsTool/2.0");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream()) {
                        copyWithProgress(token, input, temp, connection.getContentLengthLong());
                    }
                    ok = true;
                }
            } catch (IOException ignored) { ok = false; }
            // The generation check keeps a cancelled task from starting the fallback copy. The
            // fixed size passed below only scales the percentage.
            if (!ok) {
                checkToken(token);
                postProgress(token, "网络连接失败，使用内置官方安装包…", 9);
                try (InputStream input = getAssets().open("shizuku.apk")) {
                    // A missing asset is reported with the same message as a hash mismatch.
                    copyWithProgress(token, input, temp, 2_571_773L);
                } catch (FileNotFoundException missing) { throw new IOException("安装包校验失败，请重新下载"); }
            }
            // The hash is taken from the temp file whichever source filled it, and it is checked
            // per chunk so a cancel can interrupt it.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(temp)) {
                byte[] buffer = new byte[32768];
                for (int read; (read = input.read(buffer)) != -1;) {
                    checkToken(token);
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            // Masking with 255 prevents sign extension, so byte -1 becomes "ff" and every byte
            // gives exactly two lowercase hex digits.
            for (byte b : digest.digest()) actual.append(String.format("%02x", b & 255));
            if (!assetSha256.equals(actual.toString()))
                throw new IOException("安装包校验失败，请重新下载");
            // Besides the hash, the archive must parse and declare this package name.
            PackageInfo info = getPackageManager().getPackageArchiveInfo(
                    temp.getAbsolutePath(), 0);
            if (info == null || !"moe.shizuku.privileged.api".equals(info.packageName))
                throw new IOException("安装包不匹配");
            // This is the last checkpoint, so a superseded task never replaces shizuku.apk. After
            // a successful move, the finally block's delete finds no temp file.
            checkToken(token);
            Files.move(temp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (connection != null) connection.disconnect();
            temp.delete();
        }
    }

    /** 在主线程发布状态，携带代次以便丢弃过期更新。 */
    public final void postStatus(long token, int newPhase, String message, boolean wakeManager) {
        // Unlike postProgress, this posts without checking the generation here.
        mainHandler.post(new PairingStopRunnable(this, token, wakeManager, message, newPhase));
    }

    /** 把流复制到文件，百分比变化时才发布进度。 */
    public final void copyWithProgress(long token, InputStream input, File output, long total)
            throws IOException, InterruptedException {
        // The output is overwritten. The 20,000,000-byte limit is checked before writing, so the
        // chunk that crosses it is never written.
        try (OutputStream stream = new FileOutputStream(output)) {
            byte[] buffer = new byte[32768];
            long done = 0;
            int lastPercent = -1;
            for (int read; (read = input.read(buffer)) != -1;) {
                checkToken(token);
                done += read;
                // 超过大小上限视为异常安装包。
                if (done > 20_000_000L) throw new IOException("安装包大小异常");
                stream.write(buffer, 0, read);
                // For example, with total 2,000,000 and done 32,768 the percent is 1. Updates are
                // posted only when the whole percent changes. An unknown length (total 0 or less)
                // stays at -1 and posts "…" once.
                int percent = total > 0 ? (int) (done * 100L / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress = percent;
                    String part = percent >= 0 ? " · " + percent + "%" : "…";
                    postProgress(token, "正在准备 Shizuku" + part,
                            9);
                }
            }
        }
    }

    /**
     * A stale generation throws before anything is posted.
     */
    public final void postProgress(long token, String message, int newPhase) throws InterruptedException {
        checkToken(token);
        mainHandler.post(new PairingProgressRunnable(this, token, newPhase, message));
    }

    public final Notification buildNotification(String text, boolean finished) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, ConnectionActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "wireless_setup")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("VsTool · 连接中心")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // 有可用的配对端口时提供配对码内联输入。
        if (finished && currentPort() > 0) {
            // FLAG_MUTABLE lets the system add the typed reply to the intent. The port is fixed
            // into the intent when the notification is built.
            PendingIntent reply = PendingIntent.getService(this, 8,
                    new Intent(this, PairingService.class).setAction("pair")
                            .putExtra("port", currentPort()),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput remote = new RemoteInput.Builder("code").setLabel("六位配对码").build();
            builder.addAction(new Notification.Action.Builder(null, "输入配对码", reply)
                    .addRemoteInput(remote).build());
        }
        // The cancel action is added to every notification, finished or not.
        PendingIntent cancel = PendingIntent.getService(this, 9,
                new Intent(this, PairingService.class).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new Notification.Action.Builder(null, "取消", cancel).build());
        return builder.build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        ((AtomicLong) sessionTokens.value).incrementAndGet();
        // The counter has just been bumped, so any checkpoint in the running task now fails before
        // it is interrupted.
        cancelTask();
        // Drops queued status updates so none run after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        // Interrupts the worker and discards any queued tasks.
        executor.shutdownNow();
        busy = false;
        // A pairing port is not kept past the service's end, so pairing state is reset and the
        // user is told to reopen pairing.
        if (isPairingPhase()) {
            port = 0;
            deadline = 0L;
            phase = 8;
            statusMessage = "配对已结束，请重新打开配对窗口";
        }
        super.onDestroy();
    }

}
