package com.alsatec.luainstaller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import app.update.CompatHelper;
import app.update.UpdateDownloadTask;
import app.update.UpdateManager;
import app.update.UpdateRelease;

public final class AppUpdateService extends Service {
    private static final String CHANNEL_ID = "app_update";
    public static final int NOTIFICATION_ID = 28;
    private static final String UPDATE_OPERATION = "update_operation";
    private static final String UPDATE_RELEASE = "update_release";
    private static final int REQUEST_CANCEL = 29;

    public final AtomicBoolean cancelled = new AtomicBoolean();
    public NotificationManager notificationManager;
    public volatile boolean active;
    public volatile boolean finished;
    public volatile String operation;
    public volatile HttpsURLConnection downloadConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
        Notification notification = buildNotification("准备下载更新", 0, true, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatHelper.startForegroundNotification(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            UpdateManager.failDownload(this, "下载被系统中断，请重新下载");
            finished = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        String intentOperation = intent.getStringExtra(UPDATE_OPERATION);
        if (intentOperation == null || !intentOperation.equals(
                getSharedPreferences("app_update", MODE_PRIVATE).getString("operation", ""))) {
            if (!active || finished) stopSelf(startId);
            return START_NOT_STICKY;
        }
        if ("cancel_update".equals(intent.getAction())) {
            String status = getSharedPreferences("app_update", MODE_PRIVATE).getString("status", "idle");
            if ("downloading".equals(status)
                    || "verifying".equals(status)) {
                getSharedPreferences("app_update", MODE_PRIVATE).edit().putBoolean("cancel_requested", true).commit();
                cancelled.set(true);
                HttpsURLConnection connection = downloadConnection;
                if (connection != null) connection.disconnect();
                if (!active || finished) {
                    try { UpdateManager.deleteFile(UpdateManager.getPartialFile(this)); } catch (Exception ignored) {}
                    UpdateManager.saveStatus(this, "cancelled", "已取消下载，可重新下载");
                    finished = true;
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            if (!active || finished) stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (active && !finished) return START_NOT_STICKY;
        UpdateRelease release;
        try {
            release = UpdateRelease.parse(intent.getStringExtra(UPDATE_RELEASE));
            UpdateRelease current = UpdateRelease.parse(
                    getSharedPreferences("app_update", MODE_PRIVATE).getString("release", ""));
            if (!current.sameAs(release)) throw new IOException("更新请求已变化，请重新下载");
        } catch (Exception ignored) {
            UpdateManager.failDownload(this, "更新请求无效，请重试");
            finished = true;
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        operation = intentOperation;
        active = true;
        finished = false;
        cancelled.set(false);
        Notification notification = buildNotification("准备下载更新", 0, true, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatHelper.startForegroundNotification(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        new Thread(new UpdateDownloadTask(this, release, startId), "download-app-update").start();
        return START_NOT_STICKY;
    }

    public Notification buildNotification(String text, int progress, boolean indeterminate, boolean ongoing) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 28,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("VsTool · 应用更新")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing);
        if (ongoing) {
            builder.setProgress(100, progress, indeterminate);
            Intent cancel = new Intent(this, AppUpdateService.class).setAction(
                    "cancel_update").putExtra(UPDATE_OPERATION,
                    getSharedPreferences("app_update", MODE_PRIVATE).getString("operation", ""));
            PendingIntent cancelIntent = PendingIntent.getService(this, REQUEST_CANCEL,
                    cancel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, "取消下载", cancelIntent).build());
        } else {
            builder.setAutoCancel(true);
        }
        return builder.build();
    }

    public void reportProgress(String operation, String status, long downloaded, long total) {
        synchronized (UpdateManager.lock) {
            if (!this.operation.equals(getSharedPreferences("app_update", MODE_PRIVATE).getString("operation", ""))) return;
            UpdateManager.saveProgress(this, operation, status, downloaded, total);
            try {
                notificationManager.notify(NOTIFICATION_ID, buildNotification(
                        status, total <= 0 ? 0 : (int) Math.min(100, downloaded * 100 / total),
                        total <= 0, true));
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        cancelled.set(true);
        HttpsURLConnection connection = downloadConnection;
        if (connection != null) connection.disconnect();
        stopSelf(startId);
    }

    // Throws when the download was cancelled, superseded, or has run past the deadline.
    public void checkActive(long deadline) throws IOException {
        if (!cancelled.get()) {
            String current = operation;
            if (current.equals(getSharedPreferences("app_update", MODE_PRIVATE).getString("operation", ""))
                    && !getSharedPreferences("app_update", MODE_PRIVATE).getBoolean("cancel_requested", false)) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    throw new IOException("下载耗时超过 10 分钟，请重试");
                }
                return;
            }
        }
        throw new IOException("已取消下载");
    }

    @Override
    public void onDestroy() {
        if (!finished) {
            cancelled.set(true);
            HttpsURLConnection connection = downloadConnection;
            if (connection != null) connection.disconnect();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
