package app.update;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashSet;

import moe.shizuku.server.IShizukuServiceConnection;

/**
 * The connection the Shizuku server calls back for one user service. Each registered callback
 * gets the service binder on the main thread; when that binder dies, or the server reports it
 * died, each gets onServiceDisconnected once and the connection is dropped.
 */
public final class BinderConnection extends IShizukuServiceConnection.Stub {
    public final HashSet<ServiceConnection> callbacks = new HashSet<>();
    public final ComponentName component;
    public boolean dead;

    public BinderConnection(ServiceHandle service) {
        this.component = service.component;
    }

    @Override
    public void connected(IBinder binder) {
        ServiceBridge.mainHandler.post(new ActionRunnable(this, binder, 6));
        try {
            binder.linkToDeath(new BinderDeathRecipient(this, 1), 0);
        } catch (RemoteException e) {
            died();
        }
    }

    @Override
    public void died() {
        if (dead) {
            return;
        }
        dead = true;
        ServiceBridge.mainHandler.post(() -> {
            for (ServiceConnection connection : callbacks) {
                connection.onServiceDisconnected(component);
            }
            callbacks.clear();
            ShizukuServiceConnection.connections.values().remove(this);
        });
    }
}
