/*
 * Wraps three pieces of background work as one Callable, choosing the work by kind and casting the
 * shared payload to match. Kind 0 checks a Context's installed packages and the ServiceBridge and
 * BridgeConnector state. It stops at the first unmet condition and returns a StatusInfo whose
 * code, 0 to 5, marks that condition. Kind 1 returns an IBridge's identity, and every other kind
 * runs ServiceBridge.configure twice on a ServiceHandle.
 */
package app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.RemoteException;

import com.alsatec.luainstaller.IBridge;
import com.alsatec.luainstaller.PairingService;

import java.util.concurrent.Callable;

public final class ShizukuStatusCallable implements Callable {

    /**
     * Selects the branch in call: 0 for status, 1 for identity, and anything else for
     * configuration.
     */
    public final int kind;
    /**
     * Cast in call to Context, IBridge or ServiceHandle according to kind, and a mismatch throws
     * ClassCastException.
     */
    public final Object payload;

    /**
     * Takes payload first and kind second, the reverse of the field order.
     */
    public ShizukuStatusCallable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() throws RemoteException {
        switch (kind) {
            case 0: {
                Context context = (Context) this.payload;
                StatusInfo status;
                try {
                    // Later checks run only after earlier ones pass: running service, then
                    // permission, then uid, then connection.
                    if (!ServiceBridge.isRunning()) {
                        boolean installed;
                        try {
                            // A missing package throws and is caught just below, and a disabled
                            // one reads as not installed, so both give code 0.
                            ApplicationInfo app = context.getPackageManager()
                                    .getApplicationInfo("moe.shizuku.privileged.api", 0);
                            installed = app.enabled;
                        } catch (Exception packageError) {
                            installed = false;
                        }
                        // Code 1 when the package is present and enabled, code 0 otherwise.
                        status = installed
                                ? new StatusInfo(
                                "\u670d\u52a1\u672a\u542f\u52a8", //$NON-NLS-1$
                                1,
                                "\u9996\u6b21\u9700\u8981\u914d\u5bf9\uff1b\u5df2\u914d\u5bf9\u65f6\u6253\u5f00"
                                        + "\u8fde\u63a5\u8bbe\u7f6e\u4e00\u952e\u542f\u52a8\u3002\u8bbe\u5907"
                                        + "\u91cd\u542f\u540e\u9700\u91cd\u65b0\u542f\u52a8\u670d\u52a1\u3002")
                                : new StatusInfo(
                                "\u5c1a\u672a\u5b89\u88c5", //$NON-NLS-1$
                                0,
                                "\u6253\u5f00\u8fde\u63a5\u8bbe\u7f6e\uff0c\u4e0b\u8f7d\u5e76\u5b89\u88c5 Shizuku\u3002"); //$NON-NLS-1$
                    } else if (ServiceBridge.checkPermission() != PackageManager.PERMISSION_GRANTED) {
                        // Code 2: the service runs, but the permission check does not return
                        // PERMISSION_GRANTED.
                        status = new StatusInfo(
                                "\u670d\u52a1\u5df2\u8fd0\u884c \u00b7 VsTool \u5f85\u6388\u6743", //$NON-NLS-1$
                                2,
                                "\u6253\u5f00\u8fde\u63a5\u8bbe\u7f6e\uff0c\u70b9\u51fb\u8fde\u63a5\u5e76"
                                        + "\u5141\u8bb8 VsTool \u4f7f\u7528 Shizuku\u3002"); //$NON-NLS-1$
                    } else {
                        // Only root (0) and shell (2000) service identities are accepted.
                        int uid = ServiceBridge.getUid();
                        if (uid != Process.ROOT_UID && uid != Process.SHELL_UID) {
                            // Code 3 for any other uid.
                            status = new StatusInfo(
                                    "\u670d\u52a1\u8eab\u4efd\u65e0\u6548", //$NON-NLS-1$
                                    3,
                                    "Shizuku \u670d\u52a1\u8eab\u4efd\u4e0d\u53d7\u652f\u6301\uff0c"
                                            + "\u8bf7\u91cd\u65b0\u542f\u52a8 Shizuku\u3002\u652f\u6301 "
                                            + "ADB \u4e0e Root \u542f\u52a8\u6a21\u5f0f\u3002"); //$NON-NLS-1$
                        } else if (!BridgeConnector.isConnected()) {
                            // A pairing that is busy takes precedence over one that asks to wake the manager.
                            // Otherwise the generic not-connected text is used.
                            String message = PairingService.busy
                                    ? "\u6b63\u5728\u5efa\u7acb\u540e\u53f0\u8fde\u63a5\uff0c\u8bf7\u7a0d\u5019\u3002" //$NON-NLS-1$
                                    : PairingService.wakeManager
                                    ? "\u540e\u53f0\u672a\u8fd4\u56de\u3002\u6253\u5f00\u8fde\u63a5\u8bbe\u7f6e\uff0c"
                                            + "\u5524\u9192 Shizuku \u7ba1\u7406\u5668\u540e\u8fd4\u56de\u7eed"
                                            + "\u8fde\uff1bZUI \u7b49\u7cfb\u7edf\u8bf7\u5141\u8bb8"
                                            + "\u7ba1\u7406\u5668\u81ea\u542f\u52a8\u548c\u540e\u53f0"
                                            + "\u8fd0\u884c\u3002"
                                    : "\u7cfb\u7edf\u670d\u52a1\u5df2\u8fd0\u884c\uff0c\u4f46\u5bfc\u5165"
                                            + "\u670d\u52a1\u5c1a\u672a\u8fde\u63a5\u3002\u6253\u5f00\u8fde"
                                            + "\u63a5\u8bbe\u7f6e\u5b8c\u6210\u8fde\u63a5\u3002"; //$NON-NLS-1$
                            // Code 4: the uid is accepted but BridgeConnector reports no
                            // connection, and only the message varies with the pairing flags.
                            status = new StatusInfo(
                                    "\u5df2\u6388\u6743 \u00b7 \u5bfc\u5165\u670d\u52a1\u5f85\u8fde\u63a5", //$NON-NLS-1$
                                    4,
                                    message);
                        } else {
                            // Code 5 is reached only when every earlier check has passed.
                            status = new StatusInfo(
                                    "\u5df2\u8fde\u63a5 \u00b7 \u76ee\u5f55\u5f85\u6309\u6e38\u620f\u6838\u5bf9", //$NON-NLS-1$
                                    5,
                                    "\u670d\u52a1\u3001VsTool \u6388\u6743\u4e0e\u5bfc\u5165\u8fde\u63a5"
                                            + "\u5747\u5df2\u5c31\u7eea\uff1b\u6bcf\u4e2a\u6e38\u620f\u76ee\u5f55"
                                            + "\u7684\u8bfb\u5199\u6743\u9650\u4f1a\u5728\u64cd\u4f5c\u524d"
                                            + "\u5355\u72ec\u68c0\u67e5\u3002"); //$NON-NLS-1$
                        }
                    }
                } catch (Exception disconnected) {
                    // Any exception from the ServiceBridge, BridgeConnector or package calls maps
                    // to code 1, the same code as an installed but stopped service. Callers
                    // therefore get a StatusInfo rather than an exception from these checks.
                    status = new StatusInfo(
                            "\u8fde\u63a5\u5df2\u65ad\u5f00", //$NON-NLS-1$
                            1,
                            "\u6253\u5f00\u8fde\u63a5\u8bbe\u7f6e\u91cd\u65b0\u8fde\u63a5\uff1b"
                                    + "\u5982\u521a\u91cd\u542f\u8bbe\u5907\uff0c\u8bf7\u5148\u542f\u52a8 Shizuku\u3002"); //$NON-NLS-1$
                }
                return status;
            }
            case 1: {
                IBridge bridge = (IBridge) this.payload;
                // A RemoteException from identity is not caught here and propagates out of call.
                return bridge.identity();
            }
            default: {
                ServiceHandle service = (ServiceHandle) this.payload;
                // configure is called with false before true on the same handle, and this branch
                // always returns null.
                ServiceBridge.configure(service, false);
                ServiceBridge.configure(service, true);
                return null;
            }
        }
    }
}
