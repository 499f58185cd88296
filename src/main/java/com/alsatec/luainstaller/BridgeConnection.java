/*
 * Tracks one bind attempt to a bridge service and turns Android ServiceConnection callbacks into
 * one outcome that waiting threads read once the latch opens. A connected binder is stored in
 * bridge, while null bindings, disconnects and binding death record a failure. attachSuccess later
 * publishes the bridge into BridgeConnector's shared state only while this connection is still the
 * current session. All state changes synchronize on the connection itself.
 */
package com.alsatec.luainstaller;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.update.BinderDeathRecipient;
import app.update.BridgeConnector;
import app.update.ServiceHandle;
import app.update.ShizukuDisconnectedException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BridgeConnection implements ServiceConnection {
    public final ServiceHandle owner;
    public final int uid;
    public final int serviceVersion;
    public final long startTime = System.nanoTime();
    public final CountDownLatch latch = new CountDownLatch(1);
    public final BinderDeathRecipient deathRecipient = new BinderDeathRecipient(this, 0);
    /**
     * Volatile so a thread released by the latch sees the bridge or failure without taking the
     * lock.
     */
    public volatile IBridge bridge;
    public volatile ShizukuDisconnectedException result;
    public volatile boolean released;

    public BridgeConnection(ServiceHandle owner, int uid, int serviceVersion) {
        this.owner = owner;
        this.uid = uid;
        this.serviceVersion = serviceVersion;
    }

    /**
     * Refuses when released, already failed, replaced by a newer session, or the binder no longer
     * answers a ping.
     */
    public final synchronized boolean attachSuccess(IBridge next) {
        if (released || result != null || BridgeConnector.session != this || !next.asBinder().pingBinder())
            return false;
        BridgeConnector.boundBridge = next;
        return true;
    }

    // Records the failure, drops the shared bridge if this is the active session and wakes waiters.
    public final synchronized void fail(String message) {
        // Late callbacks on a released connection are ignored.
        if (released) return;
        result = new ShizukuDisconnectedException(message, null);
        // A stale connection's failure leaves a newer session's bridge untouched.
        if (BridgeConnector.session == this) BridgeConnector.boundBridge = null;
        latch.countDown();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (this) {
            if (released) return;
            if (binder == null) {
                fail("Shizuku 未返回后台服务，请重新连接");
                return;
            }
            IBridge next = IBridge.Stub.asInterface(binder);
            bridge = next;
            Log.i("VsToolBridge", "binder received uid=" + uid + " serviceVersion="
                    + serviceVersion + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
            // Success only stores the bridge here; boundBridge is set later by attachSuccess.
            latch.countDown();
        }
    }

    @Override
    public void onNullBinding(ComponentName name) {
        fail("Shizuku 未返回后台服务，请重新连接");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fail("Shizuku 后台已断开，请重新连接");
    }

    @Override
    public void onBindingDied(ComponentName name) {
        fail("Shizuku 后台连接已失效，请重新连接");
    }
}
