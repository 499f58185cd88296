/*
 * Stand-in for the mDNS announcement of the device's wireless debugging, as NsdManager delivers
 * it to apps: once the app has registered a discovery listener for the service type
 * (_adb-tls-pairing._tcp or _adb-tls-connect._tcp), it hands that listener onServiceFound for the
 * stand-in's service, and each resolve the app then starts for it gets onServiceResolved with host
 * 127.0.0.1 and the stand-in's port. It works on Robolectric's ShadowNsdManager, which records the
 * listeners the app registers. It runs on a daemon thread and stops by itself after its lifetime.
 */
package stubs.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class NsdAnnouncer implements Runnable {
    public static final String PAIRING = "_adb-tls-pairing._tcp";
    public static final String CONNECT = "_adb-tls-connect._tcp";

    public final String type;
    public final String name;
    public final int port;
    public final long deadline;
    public final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    public volatile boolean stopped;

    /** Announces the service type with port until lifetimeMillis have passed. */
    public static NsdAnnouncer announce(String type, int port, long lifetimeMillis) {
        NsdAnnouncer announcer = new NsdAnnouncer(type, "adb-standin-" + port, port, lifetimeMillis);
        Thread thread = new Thread(announcer, "standin-mdns");
        thread.setDaemon(true);
        thread.start();
        return announcer;
    }

    public NsdAnnouncer(String type, String name, int port, long lifetimeMillis) {
        this.type = type;
        this.name = name;
        this.port = port;
        this.deadline = System.currentTimeMillis() + lifetimeMillis;
    }

    @Override
    public void run() {
        try {
            Context context = RuntimeEnvironment.getApplication();
            ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(this.name);
            found.setServiceType(this.type);
            while (!this.stopped && System.currentTimeMillis() < this.deadline) {
                // Either list is null until the app has registered a listener of its kind.
                List<NsdManager.DiscoveryListener> discovering = nsd.getDiscoveryListeners(this.type);
                List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(found);
                synchronized (this.answered) {
                    for (NsdManager.DiscoveryListener listener : discovering == null ? Collections.<NsdManager.DiscoveryListener>emptyList() : discovering) {
                        if (this.answered.add(listener)) {
                            listener.onServiceFound(found);
                        }
                    }
                    for (NsdManager.ResolveListener listener : resolving == null ? Collections.<NsdManager.ResolveListener>emptyList() : resolving) {
                        if (this.answered.add(listener)) {
                            NsdServiceInfo resolved = new NsdServiceInfo();
                            resolved.setServiceName(this.name);
                            resolved.setServiceType(this.type);
                            resolved.setHost(InetAddress.getByName("127.0.0.1"));
                            resolved.setPort(this.port);
                            listener.onServiceResolved(resolved);
                        }
                    }
                }
                Thread.sleep(20L);
            }
        } catch (Exception ignored) {
            // The run ended (interrupted, or Robolectric's environment is gone).
        }
    }

    public void stop() {
        this.stopped = true;
    }
}
