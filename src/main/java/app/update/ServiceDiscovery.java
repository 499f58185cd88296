/*
 * Listens for network service discovery events and resolves found services one at a time, looking
 * for a usable port. Found and lost services are posted to the handler, and found ones join the
 * pending queue. resolveNext takes the head of that queue only while running is set and no resolve
 * is in flight. The shared latch is counted down either when a service resolves to a usable port
 * or when discovery fails to start, with the error code then stored in errorCode.
 */
package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceDiscovery implements NsdManager.DiscoveryListener {
    public final AtomicBoolean running;
    public final NsdManager nsdManager;
    public final Handler handler;
    public final AtomicInteger port;
    public final CountDownLatch latch;
    public final AtomicInteger errorCode;
    public final ArrayDeque pending;
    /**
     * Set while a resolve request is outstanding, so only one resolve runs at a time.
     */
    public boolean resolving;

    public ServiceDiscovery(AtomicBoolean running, NsdManager nsdManager, Handler handler, AtomicInteger port, CountDownLatch latch, AtomicInteger errorCode) {
        this.running = running;
        this.nsdManager = nsdManager;
        this.handler = handler;
        this.port = port;
        this.latch = latch;
        this.errorCode = errorCode;
        this.pending = new ArrayDeque();
    }

    public final void resolveNext() {
        // Does nothing when stopped, already resolving, or with an empty queue; otherwise takes
        // the oldest found service first.
        if (this.running.get() && !this.resolving) {
            if (!pending.isEmpty()) {
                NsdServiceInfo info = (NsdServiceInfo) pending.removeFirst();
                this.resolving = true;
                try {
                    this.nsdManager.resolveService(info, new ResolveCallback(this));
                } catch (Exception e) {
                    this.resolving = false;
                    resolveNext();
                }
            }
        }
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        this.errorCode.set(errorCode);
        this.latch.countDown();
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        // The service is queued from a handler task rather than in this callback, and running is
        // passed along so the task can recheck it.
        DispatchTask task = new DispatchTask(this, this.running, serviceInfo, 0);
        handler.post(task);
    }

    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) {
        ActionRunnable task = new ActionRunnable(this, serviceInfo, 4);
        handler.post(task);
    }
}
