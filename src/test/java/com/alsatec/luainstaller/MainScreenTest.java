/*
 * Drives MainActivity under Robolectric through its page stack, status refresh, launcher entries
 * and restore prompt, with a cloud server started before each test and the ASIA package's setup
 * removed after it. The helpers walk the shown view tree. texts collects visible labels in tree
 * order, find keeps the last shown TextView with matching text, and tap climbs from that view to
 * the first ancestor with a click listener. open and back pair a click or back press with settle,
 * which advances the main looper's clock 400 ms so the page change finishes before a.screen is
 * read.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import app.update.AccessModeInfo;
import app.update.CloudUpdate;
import app.update.GameDirectory;
import app.update.ImportTask;
import stubs.cloud.CloudServer;

/** The launcher screen: start, its pages and back, the status line, its entries and the restore prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String ASIA = "com.example.game.asia";
    CloudServer cloud;

    @Before public void startCloud() throws Exception { cloud = TestDevice.startCloud(); }

    @After public void stopCloud() {
        cloud.stop();
        // Removes what TestDevice.installGame set up for ASIA, so the restore test's installed
        // game does not carry over into the next test.
        TestDevice.clean(ASIA);
    }

    @Test public void startsAndNavigates() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestDevice.waitForCloud());
        List<String> shown = texts(a.getWindow().getDecorView(), new ArrayList<>());
        // Setting the vstool.print system property prints the collected labels one per line, for
        // reading the screen when the list assertion fails.
        if ("true".equals(System.getProperty("vstool.print"))) System.out.println(String.join("\n", shown));
        assertEquals(List.of("空白注入", "当前方式：Shizuku", "VsTool", "选择游戏", "连接与权限", "三种访问方式，按设备状态选择",
                "Shizuku 连接", "无线配对 · 无需 Root", "云版本检查"), shown);

        // The refresh loop shows what a background step saved as the last state.
        a.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putString("last", "已恢复").commit();
        // Advances main-looper time past one second so the pending refresh runs and reads the
        // "last" value just committed.
        settle(1100);
        assertTrue(a.statusText.isShown());
        assertEquals("已恢复", a.statusText.getText().toString());

        ShadowChoreographer.setPaused(true); // frames wait for the clock: the page change stays under way
        tap(a, "选择游戏");
        tap(a, "王者荣耀"); // ignored while the page change runs
        // screen is still 1 while frames are paused, which shows that the second tap was dropped
        // rather than queued.
        assertEquals(1, a.screen);
        ShadowChoreographer.setPaused(false);
        // Once frames resume, 400 ms of looper time lets the paused animation finish, so
        // transitioning is cleared before the next tap.
        settle(400);
        assertFalse(a.transitioning);
        open(a, "国服 · 国际服 · 亚服");
        assertEquals(2, a.screen);
        open(a, "亚服");
        assertEquals(3, a.screen);
        // The server page lists the package name and both actions, import and restore.
        assertTrue(visible(a).containsAll(List.of(ASIA, "自动导入", "恢复备份")));
        open(a, "返回");
        assertEquals(2, a.screen);
        // Back moves one level at a time: from page 2 it reaches 1, and the two backs from page 4
        // go through 1 to reach 0.
        back(a);
        assertEquals(1, a.screen);
        open(a, "王者荣耀");
        assertEquals(4, a.screen);
        assertTrue(visible(a).contains("王者荣耀"));
        back(a);
        back(a);
        assertEquals(0, a.screen);

        tap(a, "连接与权限");
        // getNextStartedActivity removes the recorded intent, so each check sees only the activity
        // started by the tap just before it.
        assertEquals(AccessActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "Shizuku 连接"); // Shizuku is not running: the connection center opens
        assertEquals(ConnectionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "云版本检查");
        assertEquals("center", CloudUpdate.dialogTag);
        assertTrue(CloudUpdate.dialog.isShowing());
        // The dialog is closed first, so the following back press acts on the home page, where it
        // finishes the activity.
        CloudUpdate.dismissDialog();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void restorePromptStartsTheRestore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The mode is stored before the activity is built, so the screen starts with it; 1 is also
        // the mode the ImportTask in the next test is built with.
        AccessModeInfo.setMode(context, 1);
        TestDevice.installGame(context, ASIA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestDevice.waitForCloud());
        open(a, "选择游戏");
        open(a, "国服 · 国际服 · 亚服");
        open(a, "亚服");
        tap(a, "恢复备份");
        // The prompt appears after background work, so the test polls until the latest dialog is
        // showing with the restore title.
        assertTrue(TestDevice.waitFor(() -> "恢复备份".equals(title(ShadowAlertDialog.getLatestAlertDialog()))));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关闭亚服（用户 0）并恢复备份文件。", shadowOf(prompt).getMessage().toString());
        assertFalse(a.busy);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the UI updates posted by the positive click, so the status
        // reads "restoring" while importRunning is still set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("恢复中…", a.statusText.getText().toString());
        assertTrue(AccessModeInfo.importRunning.get());
        assertTrue(TestDevice.waitFor(() -> !AccessModeInfo.importRunning.get() && !a.busy));
        // The restore ends in the "file changed, not overwritten" refusal, so the test covers
        // starting the restore and reporting its end, not replacing files.
        assertEquals("恢复失败：当前文件已变化，未覆盖", a.statusText.getText().toString());
    }

    @Test public void staleTaskAndAccessSetupBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The access_setup extra opens the folder grant list instead of the home page; accessSetup
        // stays true until back leaves that list.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("access_setup", true)).setup().get();
        assertTrue(TestDevice.waitForCloud());
        // A task built in Root mode finds Data direct chosen since: it stops without a prompt.
        AccessModeInfo.setMode(context, 2);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // run() is called on the test thread, so its status text is set when the call returns;
        // assertSame then shows that no new dialog was created.
        new ImportTask(a, 1, new GameDirectory(ASIA, 0), true).run();
        assertEquals("访问方式已变化，请重新选择操作", a.statusText.getText().toString());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // The folder grant list: back waits while a folder check runs, then returns to the home page.
        assertTrue(visible(a).contains("选择游戏并授权目录"));
        tap(a, "亚服");
        // The tap sets busy at once while the folder check keeps running in the background.
        assertTrue(a.busy);
        a.onBackPressed();
        // A back press while busy is ignored: the grant list stays open.
        assertTrue(a.accessSetup);
        assertTrue(TestDevice.waitFor(() -> !a.busy));
        assertEquals("选择游戏并授权目录", title(ShadowAlertDialog.getLatestAlertDialog())); // no grant yet: the folder picker is offered
        back(a);
        assertFalse(a.accessSetup);
        assertFalse(a.isFinishing());
        assertTrue(visible(a).contains("VsTool"));
    }

    static String title(AlertDialog dialog) {
        // Returns null for a missing or dismissed dialog, so waitFor conditions can compare titles
        // without their own null check.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static List<String> visible(MainActivity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The texts of the shown views, in tree order. */
    static List<String> texts(View view, List<String> out) {
        // A hidden view ends the walk for its whole subtree, since isShown is false under any
        // hidden ancestor.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Clicks the nearest clickable view around the newest shown text. */
    static void tap(MainActivity a, String text) {
        View found = find(a.getWindow().getDecorView(), text, null);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
    }

    /** Clicks and lets the page change end. */
    static void open(MainActivity a, String text) {
        tap(a, text);
        settle(400);
    }

    static void back(MainActivity a) {
        a.onBackPressed();
        settle(400);
    }

    static View find(View view, String text, View last) {
        if (!view.isShown()) return last;
        // last is overwritten on every match, so the result is the last shown match in tree order,
        // the "newest" text the tap comment means.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) last = view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) last = find(((ViewGroup) view).getChildAt(i), text, last);
        return last;
    }

    static void settle(long millis) {
        // idleFor moves the looper's clock forward and runs every task due in that span, including
        // delayed animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
