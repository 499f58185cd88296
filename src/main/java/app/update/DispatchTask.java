/*
 * Runs one of three deferred actions chosen by kind, with owner, first and second cast to whatever
 * that action needs. Kind 0 queues a discovered network service on a ServiceDiscovery and starts
 * the next resolve. Kind 1 finishes a directory-grant flow on MainActivity. Every other kind
 * verifies a downloaded update package and records the result. Arguments of the wrong type for a
 * kind make the casts throw ClassCastException.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import com.alsatec.luainstaller.MainActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public DispatchTask(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ServiceDiscovery discovery = (ServiceDiscovery) owner;
                // The task runs later on the handler thread, so the running flag is checked again
                // here and services found after discovery stopped are dropped.
                if (((AtomicBoolean) first).get()) {
                    discovery.pending.addLast((NsdServiceInfo) second);
                    discovery.resolveNext();
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                // If the activity is no longer active nothing happens, busy included.
                if (activity.active) {
                    activity.busy = false;
                    String path = (String) first;
                    GameDirectory dir = (GameDirectory) second;
                    // A non-null path reopens the storage picker for the same directory; null
                    // leads to a status message and a summary dialog with a button to grant access
                    // again.
                    if (path != null) {
                        activity.showSafPicker(dir, false);
                    } else {
                        activity.setStatus("目录已授权，可以返回首页使用 Data 直读。");
                        new DialogBuilder(activity).setTitle("目录已授权").setMessage(dir.getSummary()).setPositiveButton("完成", null).setNeutralButton("重新授权", new DialogClickListener(activity, dir, 1)).show();
                    }
                }
                return;
            }
            default: {
                Context context = (Context) owner;
                UpdateRelease release = (UpdateRelease) first;
                Reference activityRef = (WeakReference) second;
                try {
                    // Verification returns the version code stored under verifiedVersionCode;
                    // commit writes synchronously, so the value is saved before the UI is told or
                    // the status is saved.
                    long verifiedCode = UpdateManager.verifyApk(context, UpdateManager.getApkFile(context), release);
                    context.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putLong("verifiedVersionCode", verifiedCode).commit();
                    // The activity is held weakly; if it is gone, finishing or destroyed, a ready
                    // status is saved instead of posting to the UI.
                    Activity activity = (Activity) activityRef.get();
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(new ActionRunnable(activity, context, 8));
                    } else {
                        UpdateManager.saveStatus(context, "ready", "校验完成，返回应用后确认安装");
                    }
                } catch (Exception e) {
                    // On any verification failure the package file is deleted, ignoring deletion
                    // errors, and the download is marked failed with the error message.
                    try {
                        UpdateManager.deleteFile(UpdateManager.getApkFile(context));
                    } catch (Exception ignored) {
                    }
                    UpdateManager.failDownload(context, "更新包校验失败：" + UpdateManager.getErrorMessage(e));
                }
            }
        }
    }
}
