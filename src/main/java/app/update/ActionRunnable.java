/*
 * Packs several small tasks into one Runnable chosen by mode; each mode casts target and argument
 * to the types it expects, so a wrong pairing fails with ClassCastException inside run. Mode 0
 * renders grant-detection results into the access screen. Mode 1 drains a process's output into a
 * shared buffer. Modes 2 to 6 each forward one call: cancel a game file operation, stop network
 * service discovery, drop pending entries, remove an outgoing page view, deliver a binder to
 * connection callbacks. Mode 7 expires staged files on a timer, and the default mode hands an
 * update package to the system installer.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsatec.luainstaller.AccessActivity;
import com.alsatec.luainstaller.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    public ActionRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                AccessActivity target = (AccessActivity) this.target;
                IndexedList result = (IndexedList) this.argument;
                if (target.alive) {
                    target.rootChecking = false;
                    // dirCheckFailed is true exactly when detection returned null; rootChecking is
                    // cleared in both cases.
                    target.dirCheckFailed = result == null;
                    if (result != null) {
                        target.grantList = result;
                        // Old cards are removed first, so each result replaces the list rather
                        // than adding to it.
                        target.dataListLayout.removeAllViews();
                        // This is an unchecked cast: the items of the list are assumed to be
                        // AccessEntry objects.
                        List<AccessEntry> items = (List<AccessEntry>) target.grantList.items;
                        for (AccessEntry entry : items) {
                            LinearLayout card = new LinearLayout(target);
                            card.setOrientation(LinearLayout.VERTICAL);
                            card.setPadding(UiHelper.dpToPx(target, 14), UiHelper.dpToPx(target, 14), UiHelper.dpToPx(target, 14), UiHelper.dpToPx(target, 14));
                            UiHelper.setStyledBackground(card, -2064780292, 18, false);
                            target.addWithTopMargin(target.dataListLayout, card, 10);
                            LinearLayout header = new LinearLayout(target);
                            header.setGravity(Gravity.CENTER_VERTICAL);
                            header.addView(UiHelper.createTextView(target, entry.title, 14, -15261135, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                            boolean granted = entry.granted;
                            // An entry counts as done only when it is both granted and available;
                            // then the icon is "check" and both icon and summary use the first
                            // color, otherwise the icon is "clock" with the second color.
                            String icon = granted && entry.available ? "check" : "clock";
                            int iconColor = granted && entry.available ? -15557784 : -9536626;
                            IconView iconView = new IconView(target, icon, iconColor);
                            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiHelper.dpToPx(target, 18), UiHelper.dpToPx(target, 18));
                            header.addView(iconView, iconParams);
                            card.addView(header);
                            int textColor = granted && entry.available ? -15557784 : -9536626;
                            target.addWithTopMargin(card, UiHelper.createTextView(target, entry.summary, 12, textColor, false), 6);
                            // The selectable detail text is added only for entries that are
                            // available but not yet granted, so the user can select and copy it.
                            if (entry.available && !entry.granted) {
                                TextView detailView = UiHelper.createTextView(target, entry.detail, 11, -9536626, false);
                                detailView.setTextIsSelectable(true);
                                target.addWithTopMargin(card, detailView, 6);
                            }
                        }
                    } else {
                        target.grantList = null;
                        // The shared AccessDetector.cached is cleared along with this screen's
                        // list.
                        AccessDetector.cached = null;
                        target.dataListLayout.removeAllViews();
                    }
                    target.refreshUi();
                }
            }
            case 1 -> {
                ByteArrayOutputStream output = (ByteArrayOutputStream) this.argument;
                // Try-with-resources closes the process's output stream when reading ends or
                // fails; read errors are swallowed, keeping whatever was captured so far.
                try (InputStream input = ((Process) this.target).getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int receivedLength;
                    while ((receivedLength = input.read(buffer)) != -1) {
                        // keep at most 32 KiB of process output
                        synchronized (output) {
                            // Reading continues past the cap, so the stream is still drained to
                            // its end, but extra bytes are dropped. For example, with 32000 bytes
                            // held and 2048 just read, only 768 are written, and every later chunk
                            // is discarded.
                            if (output.size() < 32768) {
                                output.write(buffer, 0, Math.min(receivedLength, 32768 - output.size()));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            case 2 -> {
                GameDirectory target = (GameDirectory) this.target;
                String path = (String) this.argument;

                try {
                    GameFileOps.cancelOperation(target, path);
                } catch (Exception ignored) {
                }
            }
            case 3 -> {
                NsdManager target = (NsdManager) this.target;
                ServiceDiscovery listener = (ServiceDiscovery) this.argument;

                try {
                    target.stopServiceDiscovery(listener);
                } catch (Exception ignored) {
                }
            }
            case 4 -> {
                // Removes from the discovery's pending queue each entry that PredicateFilter,
                // built with this service info and mode 0, accepts.
                ArrayDeque pending = ((ServiceDiscovery) this.target).pending;
                NsdServiceInfo serviceInfo = (NsdServiceInfo) this.argument;
                pending.removeIf(new PredicateFilter(serviceInfo, 0));
            }
            case 5 -> {
                MainActivity target = (MainActivity) this.target;
                target.pageContainer.removeView((View) this.argument);
                // transitioning is cleared only after the outgoing page view has been removed from
                // the container.
                target.transitioning = false;
            }
            case 6 -> {
                BinderConnection binderConnection = (BinderConnection) this.target;
                // Each registered callback receives the same component name and binder.
                for (ServiceConnection connection : binderConnection.callbacks) {
                    connection.onServiceConnected(binderConnection.component, (IBinder) this.argument);
                }
            }
            case 7 -> {
                StageManager target = (StageManager) this.target;
                String token = (String) this.argument;
                // Holding the manager's lock keeps current from changing between the token check
                // and the reschedule or delete, for any code that also locks on the manager.
                synchronized (target) {
                    // A token mismatch means the stage this timer was set for is gone or replaced,
                    // so the timer ends with no further action.
                    if (target.current != null && target.current.token.equals(token)) {
                        if (!target.isExpired(target.current)) {
                            // check again once the idle or the 120 s creation limit runs out
                            long delay = Math.min(target.staleNanos - (System.nanoTime() - target.current.lastWriteNanos),
                                    TimeUnit.MILLISECONDS.toNanos(120000L) - (System.nanoTime() - target.current.createdNanos));
                            // Example: staleNanos of 30 s with the last write 10 s ago leaves 20
                            // s, and creation 110 s ago leaves 10 s, so the next check runs in 10
                            // s. Math.max keeps the delay at 1 ns or more when a limit has just
                            // passed.
                            StagedFiles.scheduler.schedule(new ActionRunnable(target, token, 7), Math.max(1L, delay), TimeUnit.NANOSECONDS);
                        } else {
                            try {
                                // A failed delete is ignored, and because no new timer is
                                // scheduled, it is not retried here.
                                target.deleteStage(target.current);
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
            default -> {
                Activity target = (Activity) this.target;
                String message;
                // When the activity is finishing or destroyed, no installer is launched and the
                // status is saved as ready with a fixed message.
                if (!target.isFinishing() && !target.isDestroyed())
                    try {
                        // Without the permission to install unknown apps, the status asks the user
                        // to grant it and nothing is launched.
                        if (!target.getPackageManager().canRequestPackageInstalls()) {
                            UpdateManager.saveStatus((Context) this.argument, "ready", "\u8BF7\u5141\u8BB8 VsTool \u5B89\u88C5\u5E94\u7528\uFF0C\u7136\u540E\u8FD4\u56DE\u786E\u8BA4\u5B89\u88C5");
                            return;
                        } else {
                            // The package is served by this app's own content provider under the
                            // .download authority, and FLAG_GRANT_READ_URI_PERMISSION lets the
                            // installer read it. RETURN_RESULT with request code 2046 sends the
                            // outcome back to the activity's onActivityResult.
                            Intent intent = (new Intent("android.intent.action.INSTALL_PACKAGE")).setDataAndType(Uri.parse("content://" + ((Context) this.argument).getPackageName() + ".download/update.apk"), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
                            UpdateManager.saveStatus((Context) this.argument, "installing", "\u8BF7\u5728\u7CFB\u7EDF\u5B89\u88C5\u7A97\u53E3\u786E\u8BA4\u66F4\u65B0");
                            target.startActivityForResult(intent, 2046);
                            return;
                        }
                    } catch (Exception ignored) {
                        // Any exception while checking the permission or launching the installer
                        // falls back to a ready status with a fixed message.
                        message = "\u65E0\u6CD5\u6253\u5F00\u7CFB\u7EDF\u5B89\u88C5\u5668\uFF0C\u8BF7\u68C0\u67E5\u5B89\u88C5\u6743\u9650\u540E\u91CD\u8BD5";
                    }
                else
                    message = "\u6821\u9A8C\u5B8C\u6210\uFF0C\u8FD4\u56DE\u5E94\u7528\u540E\u786E\u8BA4\u5B89\u88C5";

                UpdateManager.saveStatus((Context) this.argument, "ready", message);
            }
        }
    }
}
