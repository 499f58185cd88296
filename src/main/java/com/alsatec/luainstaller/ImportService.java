/*
 * Runs one automatic game import at a time as a foreground service. Each start request is checked
 * against the backup-restore state, the cloud check and the brand/package pairing. If all pass, an
 * ImportJob is handed this service on a new thread. The job shares state through the fields here:
 * it polls ensureCanContinue, reports through update, and is stopped by cancelImport through the
 * notification's stop action or onDestroy. The static importing flag lets other services see that
 * an import is under way.
 */
package com.alsatec.luainstaller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.update.AccessModeInfo;
import app.update.ActionRunnable;
import app.update.CloudUpdate;
import app.update.DownloadSecurity;
import app.update.GameDirectory;
import app.update.ImportJob;

/**
 * 自动导入的前台服务。
 */
public final class ImportService extends Service {

    /** 导入进行中标志；配对服务据此拒绝并发调整连接。 */
    public static volatile boolean importing = false;

    /**
     * Created in onCreate; update and startForeground depend on it, so neither may run before
     * onCreate.
     */
    public NotificationManager manager;
    /**
     * Set just before the job thread starts. While it is true, every start request except "stop"
     * is dropped, not queued.
     */
    public boolean busy;
    /**
     * Nothing in this class assigns this or sessionToken. Both are volatile so that values written
     * from the job thread are seen by cancelImport on the main thread.
     */
    public volatile GameDirectory importTarget;
    public volatile String sessionToken;
    public final AtomicBoolean cancelled = new AtomicBoolean();

    /** 导入任务的检查点：已取消或云版本检查未就绪时中止。 */
    public final void ensureCanContinue() throws IOException {
        // Cancellation is tested first, so a cancelled job reports that reason even when the cloud
        // check has also lapsed.
        if (cancelled.get())
            throw new IOException("已取消");
        if (!CloudUpdate.canProceed())
            throw new IOException("云版本检查未就绪，请回到 VsTool 完成版本检查");
    }

    /** 用户取消：标记任务停手，并在后台线程执行取消动作。 */
    public final void cancelImport() {
        cancelled.set(true);
        // The volatile fields are copied once, so the null test and the new thread use the same
        // pair of values.
        final GameDirectory target = importTarget;
        final String token = sessionToken;
        // Without both values, only the cancelled flag acts, and the job stops at its next
        // ensureCanContinue call.
        if (target != null && token != null)
            new Thread(new ActionRunnable(target, token, 2),
                    "cancel-import").start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on "auto_import". Id
        // 11 is reused by update so that later text replaces this notification.
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("auto_import",
                "自动导入", NotificationManager.IMPORTANCE_LOW));
        startForeground(11, buildNotification("准备导入"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, so the service simply stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // Handled before the busy check so the notification's cancel still works while an import
        // runs.
        if ("stop".equals(intent.getAction())) { cancelImport(); return START_NOT_STICKY; }
        if (busy) return START_NOT_STICKY;
        // 备份恢复期间不进行导入。
        if (AccessModeInfo.importRunning.get()) {
            // Writes to the same "last" key that update uses, so the reason for the refusal is
            // recorded where the status text normally appears.
            SharedPreferences sp = getSharedPreferences("state", MODE_PRIVATE);
            sp.edit().putString("last", "正在恢复备份，请等待恢复完成").apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // 云版本检查未就绪时不导入。
        if (!CloudUpdate.canProceed()) {
            SharedPreferences sp = getSharedPreferences("state", MODE_PRIVATE);
            sp.edit().putString("last", "请回到 VsTool 完成云版本检查后重试").apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A missing brand becomes -1; a missing mode falls back to the current access mode.
        int brand = intent.getIntExtra("brand", -1);
        int mode = intent.getIntExtra("mode", AccessModeInfo.currentMode(this));
        // 校验方案编号与目标游戏是否匹配。
        final GameDirectory target;
        try {
            // The result is discarded. Any exception it throws for this brand lands in the catch
            // below and ends the request.
            DownloadSecurity.getFileName(brand);
            // A missing "user" extra becomes -1 and a missing package becomes null. Anything
            // GameDirectory or matchesPayload throws also ends the request.
            target = new GameDirectory(intent.getStringExtra("package"),
                    intent.getIntExtra("user", -1));
            if (!DownloadSecurity.matchesPayload(target, brand))
                throw new IllegalArgumentException("方案与游戏不匹配");
        } catch (Exception error) {
            // Unlike the refusals above, this path records no status text.
            stopSelf();
            return START_NOT_STICKY;
        }

        // All three are set on the main thread before the thread starts. Clearing cancelled keeps
        // an earlier cancel from aborting the new job at its first checkpoint.
        busy = true;
        importing = true;
        cancelled.set(false);
        update("准备导入 · ".concat(DownloadSecurity.getDisplayName(brand)));
        new Thread(new ImportJob(this, brand, mode, target), "automatic-import").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Destruction during an import takes the same cancellation path as the stop action.
        if (importing) cancelImport();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Safe to call from the job thread. The text is stored in preferences and re-posted under id
     * 11, replacing the foreground notification.
     */
    public final void update(String text) {
        getSharedPreferences("state", MODE_PRIVATE).edit().putString("last", text).apply();
        manager.notify(11, buildNotification(text));
    }

    public final Notification buildNotification(String text) {
        // The cancel intent routes back to onStartCommand with action "stop".
        PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancel = PendingIntent.getService(this, 1,
                new Intent(this, ImportService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "auto_import")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("VsTool")
                .setContentText(text)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "取消", cancel).build())
                .setOngoing(true)
                .build();
    }
}
