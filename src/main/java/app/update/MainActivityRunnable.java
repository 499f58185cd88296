/*
 * Runs one of several deferred MainActivity actions, chosen by kind. Kinds 1 to 3 first check that
 * the activity is still active, then clear the authorization-wait or busy flags and update the
 * status or UI. Kind 0 posts kind 1 back to the UI handler when its timed call fails. The default
 * kind asks for confirmation before cancelling an import, but only while an import is running.
 */
package app.update;

import com.alsatec.luainstaller.ImportService;
import com.alsatec.luainstaller.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public MainActivityRunnable(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public final void run() {
        switch (kind) { default -> {
            var a = activity;
            // The negative button has no listener, so it only dismisses the dialog. The positive
            // button hands control to ImportDialogListener kind 0.
            if (ImportService.importing) new DialogBuilder(a).setTitle("\u53d6\u6d88\u672c\u6b21\u5bfc\u5165\uff1f").setMessage("\u5c06\u8bf7\u6c42\u540e\u53f0\u505c\u6b62\u5f53\u524d\u64cd\u4f5c\u3002\u5b8c\u6210\u524d\u8bf7\u4fdd\u6301\u5e94\u7528\u8fd0\u884c\uff1b\u5df2\u5199\u5165\u7684\u6587\u4ef6\u53ef\u901a\u8fc7\u6062\u590d\u5907\u4efd\u8fd8\u539f\u3002").setNegativeButton("\u7ee7\u7eed\u5bfc\u5165", null).setPositiveButton("\u53d6\u6d88\u5bfc\u5165", new ImportDialogListener(a, 0)).show();
        }
        case 0 -> {
            // The ShizukuCheckCall gets a 2500 ms limit. Any exception, including running out of
            // time, posts kind 1 to the UI thread to report that the window didn't respond.
            var a = activity; try { TaskRunner.runWithTimeout("\u6253\u5f00\u6388\u6743\u7a97\u53e3", 2500L, new ShizukuCheckCall(2)); }
            catch (Exception ignored) { a.uiHandler.post(new MainActivityRunnable(a, 1)); }
        }
        // The active check keeps a callback that arrives after the activity is no longer active
        // from touching its state.
        case 1 -> { var a = activity; if (a.active) { a.awaitingAuthorization = false; a.setStatus("\u6388\u6743\u7a97\u53e3\u672a\u54cd\u5e94\uff0c\u8bf7\u5728\u8fde\u63a5\u4e2d\u5fc3\u91cd\u8bd5\u3002"); } }
        case 2 -> { var a = activity; if (a.active) { a.busy = false; a.setStatus("\u8bf7\u5b8c\u6210\u6e38\u620f\u8d44\u6e90\u4e0b\u8f7d\uff0c\u9000\u51fa\u6e38\u620f\u540e\u518d\u8fd4\u56de\u5bfc\u5165\u3002"); a.refreshUi(); } }
        case 3 -> { var a = activity; if (a.active) { a.busy = false; a.refreshUi(); } }
        case 4 -> activity.handleBack();
        case 5 -> CloudUpdate.showCenterDialog(activity);
        case 6 -> activity.openAccessActivity();
        }
    }
}
