package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The access state shown on the access and connection screens: the Shizuku status, the Root
 * check result in the "access_root_check" preferences and the Data-direct folder grants.
 */
public abstract class AccessDetector {
    /**
     * Set while the Root check runs; the mode cannot be switched meanwhile.
     */
    public static final AtomicBoolean rootCheckRunning = new AtomicBoolean();
    /**
     * The Shizuku status is computed on the "access-shizuku-status" thread, so a stalled binder
     * call never blocks the screen that asks.
     */
    public static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory(0));
    public static Future statusTask;
    /**
     * The last Data-direct grant list.
     */
    public static volatile IndexedList cached;
    public static final StatusInfo CHECKING = new StatusInfo("正在检查服务与授权", 6, "正在检查 Shizuku 服务与授权，请稍候。");

    /**
     * Starts a status check if none is running and waits up to one second for it. While a check
     * is still running, code 6 (checking) is returned.
     */
    public static StatusInfo detect(Context context) {
        Future task;
        boolean started = false;
        synchronized (AccessDetector.class) {
            if (statusTask == null) {
                statusTask = statusExecutor.submit(new ShizukuStatusCallable(context, 0));
                started = true;
            }
            task = statusTask;
        }
        try {
            StatusInfo status = (StatusInfo) task.get(started ? 1000L : 0L, TimeUnit.MILLISECONDS);
            clearStatusTask(task);
            return status;
        } catch (TimeoutException e) {
            return CHECKING;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CHECKING;
        } catch (Exception e) {
            // a check that ended in an error is dropped, so the next call starts a new one
            clearStatusTask(task);
            return CHECKING;
        }
    }

    public static synchronized void clearStatusTask(Future task) {
        if (statusTask == task) statusTask = null;
    }

    /**
     * One entry per folder stored by SafImporter.persistGrant, checked as an import would check
     * it. count is the number of entries that are both granted and available.
     */
    public static IndexedList detectGrants(Context context) {
        SafImporter.appContext = context.getApplicationContext();
        ArrayList<AccessEntry> entries = new ArrayList<>();
        int count = 0;
        Map<String, ?> stored = new TreeMap<>(context.getSharedPreferences("saf_directories", Context.MODE_PRIVATE).getAll());
        for (String key : stored.keySet()) {
            // keys are GameDirectory.getId(): package name, "_", user id
            int split = key.lastIndexOf('_');
            GameDirectory dir = new GameDirectory(key.substring(0, split), Integer.parseInt(key.substring(split + 1)));
            String status = SafImporter.getAuthorizationStatus(dir);
            boolean granted = status == null;
            boolean available;
            try {
                context.getPackageManager().getPackageInfo(dir.packageName, 0);
                available = true;
            } catch (Exception e) {
                available = false;
            }
            String summary = !available ? "游戏未安装" : granted ? "目录已授权" : "授权失效，请重新选择目录";
            entries.add(new AccessEntry(GameDirectory.titleOf(dir.packageName), summary, status, granted, available));
            if (granted && available) count++;
        }
        IndexedList result = new IndexedList(entries, count);
        cached = result;
        return result;
    }

    public static String modeLabel(Context context) {
        return AccessModeInfo.modeName(AccessModeInfo.currentMode(context));
    }

    /**
     * 0 not checked, 1 passed, 2 failed, 3 the device has booted again since the stored check.
     */
    public static int rootCheckResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("access_root_check", Context.MODE_PRIVATE);
        int result = prefs.getInt("result", 0);
        if (result != 0 && prefs.getInt("boot", -1) != bootCount(context)) return 3;
        return result;
    }

    /**
     * Stores the outcome with the detail text the screen shows and the boot it belongs to.
     */
    public static void saveRootResult(Context context, String detail, boolean granted) {
        context.getSharedPreferences("access_root_check", Context.MODE_PRIVATE).edit()
                .putInt("result", granted ? 1 : 2).putString("detail", detail).putInt("boot", bootCount(context)).apply();
    }

    public static int bootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }
}
