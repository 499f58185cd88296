/*
 * Groups three platform calls that exist only from Android 10 (API 29) on: turning off force dark
 * on a view, turning off navigation-bar contrast enforcement, and starting AppUpdateService in the
 * foreground as a data-sync service.
 */
package app.update;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.Window;

import com.alsatec.luainstaller.AppUpdateService;

public abstract class CompatHelper {
    public static void disableForceDark(View v) {
        v.setForceDarkAllowed(false);
    }

    public static void disableNavBarContrast(Window w) {
        w.setNavigationBarContrastEnforced(false);
    }

    public static void startForegroundNotification(AppUpdateService service, Notification notification) {
        service.startForeground(AppUpdateService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
