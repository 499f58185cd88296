package app.update;

import android.content.Context;

import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.PairingService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The chosen access mode (0 Shizuku, 1 Root, 2 Data direct), kept in the "access_mode"
 * preferences, and the busy state that refuses a switch.
 */
public abstract class AccessModeInfo {
    /**
     * Set while a game file task started from the main screen (the restore) runs; RestoreTask
     * clears it.
     */
    public static final AtomicBoolean importRunning = new AtomicBoolean();

    public static int currentMode(Context context) {
        return context.getSharedPreferences("access_mode", Context.MODE_PRIVATE).getInt("mode", 0);
    }

    public static void setMode(Context context, int mode) {
        context.getSharedPreferences("access_mode", Context.MODE_PRIVATE).edit().putInt("mode", mode).apply();
    }

    // Refused without a message while an import, restore, pairing or root check runs.
    public static void requestMode(Context context, int mode) {
        if (isBusy()) return;
        setMode(context, mode);
    }

    public static String modeName(int mode) {
        return new String[] {"Shizuku", "Root", "Data 直读"}[mode];
    }

    public static boolean hasActiveImport() {
        return ImportService.importing || importRunning.get();
    }

    public static boolean isBusy() {
        return hasActiveImport() || PairingService.busy || AccessDetector.rootCheckRunning.get();
    }
}
