package app.update;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.alsatec.luainstaller.BridgeConnection;

import java.util.ArrayList;
import java.util.List;

import moe.shizuku.server.IShizukuService;
import rikka.shizuku.Shizuku;

/**
 * The app's Shizuku client layer over the Shizuku library. The library receives the server binder
 * through its ShizukuProvider; this class links its own death handler to that binder, keeps the
 * app's binder-dead listeners and permission-result dispatchers, and adds and removes the app's
 * user services with its own connections. listenerLock guards both listener lists.
 */
public final class ServiceBridge {
    public static final Object listenerLock = new Object();
    public static final List<ListenerEntry> listeners = new ArrayList<>();
    public static final List<HandlerBinding> dispatchers = new ArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final BinderDeathHandler deathHandler = new BinderDeathHandler();
    /**
     * The server binder the death handler is linked to.
     */
    public static IBinder binder;

    static {
        // Sticky: a binder received before this class loaded is linked at once.
        Shizuku.addBinderReceivedListenerSticky(() -> resetBridge(Shizuku.getBinder(), null));
        Shizuku.addRequestPermissionResultListener(ServiceBridge::dispatchPermissionResult);
    }

    public static boolean isRunning() {
        return Shizuku.pingBinder();
    }

    public static int getUid() {
        return Shizuku.getUid();
    }

    public static int checkPermission() {
        return Shizuku.checkSelfPermission();
    }

    public static IShizukuService getService() {
        IShizukuService service = IShizukuService.Stub.asInterface(Shizuku.getBinder());
        if (service == null) {
            throw new IllegalStateException("binder haven't been received");
        }
        return service;
    }

    /**
     * Takes a new server binder, or null once it died: the library drops its binder too, and every
     * binder-dead listener is told.
     */
    public static void resetBridge(IBinder newBinder, String packageName) {
        Shizuku.onBinderReceived(newBinder, packageName);
        synchronized (listenerLock) {
            if (binder == newBinder) {
                return;
            }
            if (binder != null) {
                binder.unlinkToDeath(deathHandler, 0);
            }
            binder = newBinder;
            if (newBinder != null) {
                try {
                    newBinder.linkToDeath(deathHandler, 0);
                } catch (RemoteException e) {
                    // Already dead: the library's own death handler resets it.
                }
                return;
            }
            for (ListenerEntry entry : listeners) {
                entry.listener.onBinderDead();
            }
        }
    }

    public static void addListener(ActivityDispatcher dispatcher) {
        synchronized (listenerLock) {
            dispatchers.add(new HandlerBinding(dispatcher));
        }
    }

    public static void removeListener(ActivityDispatcher dispatcher) {
        synchronized (listenerLock) {
            dispatchers.removeIf(new PredicateFilter(dispatcher, 1));
        }
    }

    /**
     * Posts a permission result to every dispatcher, on its handler or else on the main thread.
     */
    public static void dispatchPermissionResult(int requestCode, int grantResult) {
        synchronized (listenerLock) {
            for (HandlerBinding binding : dispatchers) {
                if (binding.handler != null) {
                    binding.handler.post(new CallbackRunnable(binding, requestCode, grantResult, 0));
                } else {
                    mainHandler.post(new CallbackRunnable(binding, requestCode, grantResult, 1));
                }
            }
        }
    }

    public static void bindUserService(ServiceHandle service, BridgeConnection pending) {
        try {
            new BridgeCallable(pending, service, 2).call();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public static void unbindUserService(BridgeConnection pending) {
        new ShizukuToggleCall(pending, 0).call();
    }

    public static boolean removeUserService(ServiceHandle service) {
        configure(service, true);
        return true;
    }

    /**
     * remove false drops the app's connection to the service; remove true asks the server to
     * remove the service itself.
     */
    public static void configure(ServiceHandle service, boolean remove) {
        Bundle arguments = ServiceHandle.toArguments(service);
        arguments.putBoolean("shizuku:user-service-remove", remove);
        try {
            if (remove) {
                getService().removeUserService(null, arguments);
                return;
            }
            BinderConnection connection = ShizukuServiceConnection.get(service);
            getService().removeUserService(connection, arguments);
            connection.callbacks.clear();
            ShizukuServiceConnection.connections.values().remove(connection);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
