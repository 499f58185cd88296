// Stand-in for the Shizuku server app (moe.shizuku.privileged.api), a host program: the privileged
// server started over ADB that apps reach through moe.shizuku.server.IShizukuService. It serves the
// calls the app makes: it hands its binder to the app as the real server does (the app's
// ShizukuProvider "sendBinder" call with a BinderContainer), answers attachApplication, getUid (the
// uid of the device shell its commands run under, `id -u` through /system/bin/sh),
// checkSelfPermission and requestPermission (granted when asked, the result reported through the
// app's IShizukuApplication), and addUserService / removeUserService, which create the app's user
// service class in-process under Robolectric as the shell uid (ShadowProcess.setUid) and hand its
// binder to the app's IShizukuServiceConnection. start() installs the manager app with its launcher
// activity if needed and runs it; stop() ends it: its binder and the binders of the services it
// started die.
package stubs.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

public final class ShizukuServerStandIn extends IShizukuService.Stub {
    public static final String PACKAGE = "moe.shizuku.privileged.api";

    public final Context context;
    public final RemoteBinder binder = new RemoteBinder(this);
    public final int shellUid;
    /**
     * The app's own uid, given back when the server stops.
     */
    public final int appUid;
    public volatile boolean permissionGranted;
    public volatile IShizukuApplication application;
    public final Map<String, UserService> services = new HashMap<>();

    /**
     * One user service the server started: its binder as the app sees it and the connections
     * bound to it.
     */
    public static final class UserService {
        public final RemoteBinder binder;
        public final Set<IBinder> connections = new HashSet<>();

        public UserService(RemoteBinder binder) {
            this.binder = binder;
        }
    }

    public ShizukuServerStandIn(Context context, int shellUid) {
        this.context = context;
        this.shellUid = shellUid;
        this.appUid = android.os.Process.myUid();
    }

    /**
     * Installs the server app if needed, starts the server and sends its binder to the app.
     */
    public static ShizukuServerStandIn start(Context context) throws IOException, InterruptedException {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = new PackageInfo();
            info.packageName = PACKAGE;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = PACKAGE;
            info.applicationInfo.enabled = true;
            Shadows.shadowOf(packageManager).installPackage(info);
            // The manager app's launcher activity, which the app opens to wake the manager.
            ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
            Shadows.shadowOf(packageManager).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            Shadows.shadowOf(packageManager).addIntentFilterForActivity(main, filter);
        }
        ShizukuServerStandIn server = new ShizukuServerStandIn(context, shellUid());
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(server.binder));
        context.getContentResolver().call(
                Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return server;
    }

    /**
     * The uid `id -u` prints in the device shell.
     */
    public static int shellUid() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("/system/bin/sh", "-c", "id -u").redirectErrorStream(true).start();
        String output;
        try (InputStream input = process.getInputStream()) {
            output = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (process.waitFor() != 0) throw new IOException("id -u failed: " + output);
        return Integer.parseInt(output);
    }

    /**
     * The server ends: its binder dies, the services it started die with it, and the app runs under
     * its own uid again.
     */
    public void stop() {
        binder.kill();
        synchronized (services) {
            for (UserService service : services.values()) {
                service.binder.kill();
            }
            services.clear();
        }
        ShadowProcess.setUid(appUid);
    }

    public static String serviceKey(Bundle options) {
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        return component.getClassName() + ":" + options.getString("shizuku:user-service-arg-tag");
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", shellUid);
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putInt("shizuku:attach-reply-patch-version", 5);
        reply.putString("shizuku:attach-reply-secontext", shellUid == 0 ? "u:r:su:s0" : "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", permissionGranted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        application.bindApplication(reply);
    }

    @Override
    public int getUid() {
        return shellUid;
    }

    @Override
    public boolean checkSelfPermission() {
        return permissionGranted;
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        permissionGranted = true;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", true);
        application.dispatchRequestPermissionResult(requestCode, result);
    }

    /**
     * Starts the service class named by the options as the shell uid, unless it already runs, and
     * hands its binder to the connection.
     */
    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        String key = serviceKey(options);
        UserService service;
        synchronized (services) {
            service = services.get(key);
            if (service == null || !service.binder.isBinderAlive()) {
                ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
                ShadowProcess.setUid(shellUid);
                try {
                    Binder instance = (Binder) Class.forName(component.getClassName(), true, context.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                    service = new UserService(new RemoteBinder(instance));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot start " + component.getClassName(), e);
                }
                services.put(key, service);
            }
            service.connections.add(connection.asBinder());
        }
        connection.connected(service.binder);
        return 0;
    }

    /**
     * With the remove flag the service is removed and dies; without it only the connection is
     * dropped.
     */
    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle options) {
        String key = serviceKey(options);
        synchronized (services) {
            UserService service = services.get(key);
            if (service == null) return 0;
            if (options.getBoolean("shizuku:user-service-remove")) {
                services.remove(key);
                service.binder.kill();
            } else if (connection != null) {
                service.connections.remove(connection.asBinder());
            }
        }
        return 0;
    }

    // The calls below are not made by the app.

    @Override
    public int getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
