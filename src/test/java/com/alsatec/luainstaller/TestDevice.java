package com.alsatec.luainstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import app.update.CloudUpdate;
import stubs.cloud.CloudServer;

/** What every test needs of the device: installed games, the cloud check, and waiting. */
public final class TestDevice {
    public static final File STATE = new File(System.getenv().getOrDefault("VSTOOL_STUB_STATE", "/tmp/vstool-stub"));

    private TestDevice() {}

    /** Installs a game for user 0 in Robolectric's package manager and for the shell stand-ins, with its data folder. */
    public static File installGame(Context context, String packageName) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        STATE.mkdirs();
        Files.write(new File(STATE, "packages").toPath(), ("0 " + packageName + " " + packageName + ".Main\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        File folder = new File("/storage/emulated/0/Android/data/" + packageName + "/files");
        folder.mkdirs();
        return folder;
    }

    /** Starts the cloud stand-in and trusts its certificate. */
    public static CloudServer startCloud() throws Exception {
        CloudServer server = CloudServer.start();
        CloudServer.trust();
        return server;
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20L);
        }
        return false;
    }

    /** Waits for the start-up cloud check to pass. */
    public static boolean waitForCloud() throws InterruptedException {
        return waitFor(CloudUpdate::canProceed);
    }

    /** Puts the cloud check back to its state at process start; the app keeps it in statics shared by a test class. */
    public static void resetCloud() {
        CloudUpdate.initialized = CloudUpdate.shown = CloudUpdate.checking = CloudUpdate.ready = false;
        CloudUpdate.noticeShown = CloudUpdate.errorDismissed = CloudUpdate.updatePromptShown = CloudUpdate.installPrompted = false;
        CloudUpdate.notice = CloudUpdate.cloudError = CloudUpdate.dialogTag = "";
        CloudUpdate.updateInfo = null;
        CloudUpdate.updateRelease = null;
        CloudUpdate.dialog = null;
    }

    /** The view under root showing exactly this text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Removes what a test left on the host: installed games, logs and game folders. */
    public static void clean(String... packageNames) {
        for (String name : new String[] {"packages", "launches", "force-stops"}) new File(STATE, name).delete();
        for (String packageName : packageNames) deleteTree(new File("/storage/emulated/0/Android/data/" + packageName));
        for (String base : new String[] {"vstool_auto_v1", "vstool_auto_shizuku_root_v1", "vstool_auto_root_v1"}) deleteTree(new File("/data/local/tmp/" + base));
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) for (File child : children) deleteTree(child);
        file.delete();
    }
}
