/*
 * Exercises the cloud version check that runs when MainActivity starts, the dialogs it shows, and
 * how it blocks game actions. The first test runs against a live CloudServer, the second starts
 * with none, and the third starts a new check while an import is polling. Tests read CloudUpdate's
 * static dialog, dialogTag and requestId to tell which dialog is up and how many checks have run.
 * setUp resets the cloud state through TestDevice. tearDown stops any server a test started and
 * removes the installed game, so no dialog or check carries over into the next test.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.update.AccessModeInfo;
import app.update.CloudUpdate;
import app.update.GameDirectory;
import app.update.ImportProgressPoller;
import stubs.cloud.CloudServer;

/** The cloud check at start, its dialogs, and the gate on game actions. */
@RunWith(RobolectricTestRunner.class)
public class CloudCheckTest {
    /**
     * The game package that the second test installs and tearDown removes in every test.
     */
    static final String SGAME = "com.tencent.tmgp.sgame";
    Application app;
    /**
     * Stays null until a test starts a server, which is why tearDown checks it before calling
     * stop. The second test assigns it only partway through.
     */
    CloudServer cloud;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Needed because CloudUpdate's dialog, tag and request counter are static and outlive each
        // activity that the tests build.
        TestDevice.resetCloud();
    }

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
        TestDevice.clean(SGAME);
    }

    /**
     * Reads the message view of whichever dialog CloudUpdate holds. It fails with a
     * NullPointerException when no dialog is set, so callers wait for a dialogTag first.
     */
    static String message() {
        return ((TextView) CloudUpdate.dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(MainActivity activity, String text) {
        // The view that shows the label may not be the clickable one, so the loop climbs to the
        // nearest ancestor that has a click listener.
        View view = TestDevice.find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Advancing the main looper by a second lets the work posted by the click, such as a new
        // dialog, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startShowsNoticeOnceAndCenterDialogShowsState() throws Exception {
        cloud = TestDevice.startCloud();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The check finishes off the main thread, so both the result and the notice dialog are
        // polled for rather than asserted at once.
        assertTrue(TestDevice.waitForCloud());
        assertTrue(TestDevice.waitFor(() -> "notice".equals(CloudUpdate.dialogTag)));
        assertEquals(cloud.notice, message());
        // Back in front, the app neither checks again nor repeats the notice.
        int checks = CloudUpdate.requestId;
        // After the notice is dismissed, a pause and resume would show a repeated check as a
        // higher requestId. The unchanged value shows that no check was started.
        CloudUpdate.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CloudUpdate.dialog);
        assertEquals(checks, CloudUpdate.requestId);

        // The center dialog's message holds the current version, the check result and, after a
        // blank line, the server's notice.
        click(controller.get(), "云版本检查");
        assertEquals("center", CloudUpdate.dialogTag);
        assertEquals("当前版本：远山注入\n云版本检查：已是最新版\n\n远山注入\n" + cloud.notice, message());
    }

    @Test
    public void stoppedCloudShowsErrorRefusesGameActionsAndRetries() throws Exception {
        // No server is started, so the check at start fails and shows the cloud-error dialog. The
        // game is installed in mode 1 so that the game page can be reached.
        AccessModeInfo.setMode(app, 1);
        File folder = TestDevice.installGame(app, SGAME);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestDevice.waitFor(() -> "cloud-error".equals(CloudUpdate.dialogTag)));
        // The message is passed as the failure text, so a mismatch prints the dialog's actual
        // content.
        assertTrue(message(), message().startsWith("无法连接云服务，请检查网络后重试\n\n"));

        // The game page's import reaches ImportTask, which shows the center dialog instead.
        click(activity, "选择游戏");
        click(activity, "王者荣耀");
        click(activity, "自动导入");
        assertTrue(TestDevice.waitFor(() -> "center".equals(CloudUpdate.dialogTag)));
        assertTrue(message(), message().startsWith("云服务未就绪：无法连接云服务"));
        // No started service means the import was stopped before ImportService was launched.
        assertNull(shadowOf(app).getNextStartedService());
        // ImportService refuses an import intent on its own.
        Robolectric.buildService(ImportService.class, new Intent(app, ImportService.class).putExtra("brand", 2)
                .putExtra("mode", 1).putExtra("package", SGAME).putExtra("user", 0)).create().startCommand(0, 1);
        // Even when started directly with a complete intent, the service leaves importing false,
        // records the refusal under "last", and writes nothing into the game folder.
        assertFalse(ImportService.importing);
        assertEquals("请回到 VsTool 完成云版本检查后重试", app.getSharedPreferences("state", 0).getString("last", ""));
        assertEquals(0, folder.list().length);

        // Closing the center dialog brings the error dialog back; its retry passes once the cloud answers.
        CloudUpdate.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(TestDevice.waitFor(() -> "cloud-error".equals(CloudUpdate.dialogTag)));
        // The server starts only now, so the retry clicked next is the one that reaches it.
        cloud = TestDevice.startCloud();
        CloudUpdate.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestDevice.waitForCloud());
    }

    @Test
    public void newCheckStopsRunningImport() throws Exception {
        cloud = TestDevice.startCloud();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestDevice.waitForCloud());
        ImportService service = Robolectric.buildService(ImportService.class).create().get();
        // The first check has already passed. startCheck begins a second one, which the poller
        // must notice.
        CloudUpdate.startCheck();
        // run() is called on the test thread rather than on a thread of its own, so the
        // cancellation it causes is visible at the next assertion.
        new ImportProgressPoller(service, new AtomicBoolean(true), new GameDirectory(SGAME, 0), "token").run();
        assertTrue(service.cancelled.get());
        assertEquals("云端要求重新检查版本，正在停止自动导入", app.getSharedPreferences("state", 0).getString("last", ""));
    }
}
