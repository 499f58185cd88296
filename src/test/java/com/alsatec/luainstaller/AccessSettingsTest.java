/*
 * Drives AccessActivity under Robolectric to check four things: how the chosen access mode is
 * saved in the "access_mode" preferences and shown, how the Root check reports a pass, a failure
 * and a reboot, how a folder picked through the document-tree picker appears in the data list, and
 * that mode changes are blocked while ImportService.importing is set. The helpers find a shown
 * TextView by its exact text, click it or its nearest clickable parent, and read the title of the
 * dialog on screen. tearDown resets the static importing flag, stops any cloud server and removes
 * the game package, because the tests share that state.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import app.update.AccessDetector;
import app.update.AccessModeInfo;
import stubs.cloud.CloudServer;
import stubs.saf.ExternalStorageProvider;

/** The access settings: mode switches, the Root check through su, and the Data-direct folder grant. */
@RunWith(RobolectricTestRunner.class)
public class AccessSettingsTest {
    /**
     * Package that the folder test installs and that tearDown removes again.
     */
    static final String GAME = "com.example.game.global";
    /**
     * Only the folder test starts a server, so elsewhere this stays null and tearDown skips the
     * stop.
     */
    CloudServer cloud;

    @After public void tearDown() {
        // The flag is static, so a test that sets it would otherwise leave later tests seeing an
        // import in progress.
        ImportService.importing = false;
        if (cloud != null) cloud.stop();
        TestDevice.clean(GAME);
    }

    static AccessActivity start() {
        // setup() runs create, start, resume and visible, so the views and their first refresh are
        // ready before the test touches them.
        return Robolectric.buildActivity(AccessActivity.class).setup().get();
    }

    static int savedMode(Activity a) {
        // -1 means no mode was ever saved; the saved numbers 0, 1 and 2 match the indexes of
        // modeButtons.
        return a.getSharedPreferences("access_mode", 0).getInt("mode", -1);
    }

    /** The first shown view whose text is exactly text. */
    static TextView find(View view, String text) {
        // A view that is not shown is skipped together with its children, so text inside a hidden
        // card never matches.
        if (!view.isShown()) return null;
        // contentEquals needs the whole text to match, so a label that only contains the text is
        // not found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, and the first match in that order is
            // returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view that shows text, or the nearest parent that takes clicks. */
    static void click(Activity activity, String text) {
        // The text must be on screen: otherwise find returns null and the walk below throws.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is closed, so a wait can poll
        // until a given title appears.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test public void switchingModePersistsAndShows() throws Exception {
        AccessActivity a = start();
        // Index 2 is the Data-direct mode, which is saved as soon as it is clicked, with no check
        // first.
        a.modeButtons[2].performClick();
        assertEquals(2, savedMode(a));
        assertEquals("当前方式：Data 直读", a.statusText.getText().toString());
        assertEquals("当前使用 Data 直读", a.modeButtons[2].getText().toString());
        // The button of the current mode is disabled, so clicking it again does nothing.
        assertFalse(a.modeButtons[2].isEnabled());
        // a new screen shows the saved mode
        AccessActivity again = start();
        assertEquals("当前方式：Data 直读", again.statusText.getText().toString());
        again.modeButtons[0].performClick();
        assertEquals(0, savedMode(again));
        assertEquals("当前方式：Shizuku", again.statusText.getText().toString());
        assertEquals("当前使用 Shizuku", again.modeButtons[0].getText().toString());
        assertEquals("使用 Data 直读", again.modeButtons[2].getText().toString());
        // the Shizuku card shows AccessDetector's status: no Shizuku on this device
        assertTrue(TestDevice.waitFor(() -> { again.refreshUi(); return "尚未安装".contentEquals(again.modeNameText.getText()); }));
    }

    @Test public void rootCheckRunsIdThroughSuAndSwitchesToRoot() throws Exception {
        AccessActivity a = start();
        // Before any check, the Root button offers to check and then switch.
        assertEquals("检测并使用 Root", a.modeButtons[1].getText().toString());
        a.modeButtons[1].performClick();
        // The check runs off the main thread, so the test waits until mode 1 is saved and
        // rootCheckRunning is cleared.
        assertTrue(TestDevice.waitFor(() -> savedMode(a) == 1 && !AccessDetector.rootCheckRunning.get()));
        assertEquals("当前方式：Root", a.statusText.getText().toString());
        assertEquals("上次检测通过 · 导入时复核", a.rootStatusText.getText().toString());
        assertEquals("已确认超级用户 UID 0。权限可能被撤回，导入前仍会再次检查。", a.rootDetailText.getText().toString());
        // After a pass, the button offers to check again.
        assertEquals("重新检测 Root", a.modeButtons[1].getText().toString());
        // the stored result belongs to this boot: after a reboot it asks for a new check
        Settings.Global.putInt(a.getContentResolver(), Settings.Global.BOOT_COUNT, AccessDetector.bootCount(a) + 1);
        // The boot count was raised by one above, so the stored result no longer matches this boot
        // and refreshUi asks for a new check.
        a.refreshUi();
        assertEquals("设备已重启 · 请重新检测", a.rootStatusText.getText().toString());
    }

    @Test public void rootFailureTexts() {
        // su ran but the command did not run as uid 0, or su never answered
        assertEquals("未确认超级用户 UID 0，请在 Root 管理器允许 VsTool 后重试。", AccessActivity.rootErrorMessage("OK\n2000"));
        assertEquals("Root 检测超时。请在 Root 管理器允许 VsTool 后重试。", AccessActivity.rootErrorMessage("ERROR\n操作超时"));
        assertEquals("Permission denied", AccessActivity.rootErrorMessage("ERROR\nPermission denied\n"));
    }

    @Test public void pickedGameFolderShowsInTheList() throws Exception {
        // The cloud server supplies the game list that the main screen shows.
        cloud = TestDevice.startCloud();
        // Registers the document provider so that tree URIs under its authority resolve.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        AccessActivity access = start();
        TestDevice.installGame(access, GAME);
        // The pick button saves mode 2, closes this screen and starts MainActivity with
        // access_setup set to true.
        access.pickDirButton.performClick();
        assertEquals(2, savedMode(access));
        assertTrue(access.isFinishing());
        Intent setup = shadowOf(access).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("access_setup", false));

        // MainActivity is built from the recorded intent so it sees the access_setup extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, setup).setup().get();
        assertTrue(TestDevice.waitForCloud());
        click(main, "国际服");
        assertTrue(TestDevice.waitFor(() -> "选择游戏并授权目录".equals(dialogTitle())));
        // Confirming the dialog posts the picker launch, and idling the main looper lets it run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // 70 is the request code that the activity gives the tree picker; receiveResult below
        // routes the result back under it.
        assertEquals(70, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The tree points at the game's files folder under Android/data on primary storage.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Android/data/" + GAME + "/files");
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        // The result carries read, write and persistable flags, as the system picker would, so the
        // activity can keep the grant.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(flags));
        assertTrue(TestDevice.waitFor(() -> "目录已授权".equals(dialogTitle())));
        assertEquals("目录已授权，可以返回首页使用 Data 直读。", main.statusText.getText().toString());

        AccessActivity again = start();
        // grantList is loaded off the main thread and stays null until it is ready.
        assertTrue(TestDevice.waitFor(() -> again.grantList != null));
        assertEquals("1 个游戏目录可用", again.dataStatusText.getText().toString());
        assertTrue(find(again.dataListLayout, "国际服") != null && find(again.dataListLayout, "目录已授权") != null);

        // a grant the system no longer keeps shows as lost, with SafImporter's reason
        again.getContentResolver().releasePersistableUriPermission(tree, flags & 3);
        // The release above passed flags & 3, which is read (1) plus write (2) only; Refresh then
        // reloads the list and finds that the grant is gone.
        again.refreshButton.performClick();
        assertTrue(TestDevice.waitFor(() -> find(again.dataListLayout, "授权失效，请重新选择目录") != null));
        assertTrue(find(again.dataListLayout, "目录授权已失效，请重新选择目录") != null);
        // With its only grant lost, the count line falls back to saying no folder is available.
        assertEquals("尚无可用的游戏目录", again.dataStatusText.getText().toString());
    }

    @Test public void modeSwitchesAreRefusedWhileAnImportRuns() throws Exception {
        AccessActivity a = start();
        // The flag is set before refreshUi so that the redraw reads it.
        ImportService.importing = true;
        a.refreshUi();
        assertEquals("导入正在运行，完成或取消后才能切换方式。", a.warningText.getText().toString());
        assertEquals(View.VISIBLE, a.warningText.getVisibility());
        for (int i = 0; i < 3; i++) assertFalse(a.modeButtons[i].isEnabled());
        assertFalse(a.pickDirButton.isEnabled());
        // These clicks go to disabled buttons, and the asserts below confirm that none of them had
        // any effect.
        a.modeButtons[2].performClick();
        a.modeButtons[1].performClick();
        a.pickDirButton.performClick();
        assertFalse(AccessDetector.rootCheckRunning.get());
        // A null workerThread shows that no background job was started.
        assertNull(a.workerThread);
        assertNull(shadowOf(a).getNextStartedActivity());
        // currentMode still reports 0 and no activity was started, so the clicks changed nothing.
        assertEquals(0, AccessModeInfo.currentMode(a));
        assertEquals("当前方式：Shizuku", a.statusText.getText().toString());
    }
}
