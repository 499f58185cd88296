/*
 * When the watched binder dies, calls ServiceBridge.resetBridge with two null arguments.
 */
package app.update;

import android.os.IBinder;

public final class BinderDeathHandler implements IBinder.DeathRecipient {
    @Override
    public final void binderDied() {
        ServiceBridge.resetBridge(null, null);
    }
}
