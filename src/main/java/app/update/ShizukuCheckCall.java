/*
 * Runs one query against the bridge service, chosen by kind. Kind 0 checks that the service is
 * running, that permission is granted and that it runs as root or shell, and returns that uid.
 * Kinds 1 and 2 request permission with request codes 42 and 30 and return null. Any other kind
 * returns the raw permission check result.
 */
package app.update;

import android.content.pm.PackageManager;
import android.os.Process;
import android.os.RemoteException;

import java.util.concurrent.Callable;

public final class ShizukuCheckCall implements Callable {
    public final int kind;

    public ShizukuCheckCall(int kind) {
        this.kind = kind;
    }

    @Override
    public Object call() {
        switch (kind) {
            case 0: {
                if (!ServiceBridge.isRunning()) {
                    throw new java.lang.IllegalStateException("Shizuku 未运行，请先启动");
                }
                // Each failed check throws IllegalStateException with a user-facing message, and
                // the failures are checked in order: not running, then no permission, then the
                // wrong uid.
                if (ServiceBridge.checkPermission() != PackageManager.PERMISSION_GRANTED) {
                    throw new java.lang.IllegalStateException("请先允许 VsTool 使用 Shizuku");
                }
                int uid = ServiceBridge.getUid();
                // Only root (0) or shell (2000) are accepted
                if (uid != Process.ROOT_UID && uid != Process.SHELL_UID) {
                    throw new java.lang.IllegalStateException("Shizuku 权限身份不受支持，请重新启动");
                }
                return uid;
            }
            case 1: {
                try {
                    ServiceBridge.getService().requestPermission(42);
                    return null;
                } catch (RemoteException e) {
                    // The checked RemoteException is wrapped because call() declares no checked
                    // exceptions.
                    throw new RuntimeException(e);
                }
            }
            case 2: {
                try {
                    ServiceBridge.getService().requestPermission(30);
                    return null;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
            default:
                return ServiceBridge.checkPermission();
        }
    }
}
