/*
 * Handles the result of resolving one discovered service for a ServiceDiscovery. A service that
 * resolves to a local address with a port from 1 to 65535 stores the port and counts down the
 * latch. Every outcome, failure included, posts a task to the owner's handler to move on to the
 * next pending service.
 */
package app.update;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class ResolveCallback implements NsdManager.ResolveListener {
    public final ServiceDiscovery owner;

    public ResolveCallback(ServiceDiscovery owner) {
        this.owner = owner;
    }

    public final void resolveNext() {
        this.owner.handler.post(new ResolveNextRunnable(this, 2));
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        resolveNext();
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        ServiceDiscovery discovery = this.owner;
        try {
            // The port counts only while discovery is still running and the host is a local
            // address; any other result, or an exception, is skipped, and the finally block still
            // moves on.
            if (discovery.running.get() && DownloadSecurity.isLocalAddress(serviceInfo.getHost())) {
                int port = serviceInfo.getPort();
                if (port > 0 && port <= 65535) {
                    discovery.port.set(serviceInfo.getPort());
                    discovery.latch.countDown();
                    return;
                }
                return;
            }
        } catch (Exception ignored) {
        } finally {
            resolveNext();
        }
    }
}
