/*
 * Calls GameFileOps, BridgeConnector and SafImporter directly to test the refusals that import,
 * restore and launch depend on. These cover a payload brand that does not match the game, a
 * missing or unreachable game folder, a symlinked file or folder, and a file or backup changed
 * after an import. Games are installed through TestDevice, and the game helper writes each target
 * file. The file steps run through worker, off the main thread. importInto and restore repeat the
 * call order a real job uses: prepareAndWrite, then grantAccess, then backup and write, or
 * restore. ShadowDeviceOs and the ExternalStorageProvider registered in setUp serve the device
 * paths and the tree-document grants.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.DocumentsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import app.update.BridgeConnector;
import app.update.DownloadSecurity;
import app.update.GameDirectory;
import app.update.GameDirectoryException;
import app.update.GameFileOps;
import app.update.SafImporter;
import app.update.StagedFiles;
import stubs.cloud.CloudServer;
import stubs.os.ShadowDeviceOs;
import stubs.saf.ExternalStorageProvider;
import stubs.shizuku.ShizukuServerStandIn;

/** The rules import, restore and launch rest on: payload/game match, the game folder, links and changed files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceOs.class)
public class GameFilesTest {
    static final String CODEV = "com.tencent.tmgp.codev", UAM = "com.tencent.mf.uam", SGAME = "com.tencent.tmgp.sgame";
    /**
     * Every directory uses user 0, the same user the game helper and grant build their
     * GameDirectory for.
     */
    static final GameDirectory codev = new GameDirectory(CODEV, 0), uam = new GameDirectory(UAM, 0), sgame = new GameDirectory(SGAME, 0);
    /**
     * The backup base used in mode 1. Each game's backup folder under it is named by its
     * GameDirectory id, and holds previous.bin and its record.
     */
    static final String ROOT_BASE = "/data/local/tmp/vstool_auto_root_v1/";
    /**
     * A sibling of the backup base that symlinks point into. tearDown deletes it so that links
     * from one test do not reach the next.
     */
    static final File OUTSIDE = new File("/data/local/tmp/vstool_auto_root_v1-outside");
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.clean(CODEV, UAM, SGAME);
        // Registered before each test so that the tree URIs built in grant resolve through this
        // provider.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        TestDevice.clean(CODEV, UAM, SGAME);
        TestDevice.deleteTree(OUTSIDE);
    }

    @Test
    public void payloadOfAnotherGameIsRefused() throws Exception {
        // The target starts as "original", and the last assertion checks that none of the refused
        // calls changed it.
        File target = game(SGAME, "original");
        CloudServer cloud = TestDevice.startCloud();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(TestDevice.waitForCloud());
            // codev's payload for sgame: the service stops without starting an import.
            Intent start = new Intent(app, ImportService.class).putExtra("brand", 3).putExtra("mode", 1).putExtra("package", SGAME).putExtra("user", 0);
            ImportService service = Robolectric.buildService(ImportService.class, start).create().startCommand(0, 1).get();
            assertFalse(ImportService.importing);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertFalse(app.getSharedPreferences("state", 0).contains("last")); // not the cloud or restore refusal
        } finally {
            cloud.stop();
        }
        // Write, restore and payload import each check that the brand matches the game themselves,
        // so calling any one of them directly is refused with its own message.
        assertEquals("载荷与游戏不匹配", error(() -> { GameFileOps.init(app, 1); GameFileOps.writeChecked(sgame, 3); return null; }));
        assertEquals("所选载荷与游戏不匹配", error(() -> { GameFileOps.init(app, 1); GameFileOps.restorePrevious(sgame, 3); return null; }));
        // The hex token is only an argument passed through. The refusal happens before it matters.
        assertEquals("载荷与游戏不匹配", error(() -> { GameFileOps.init(app, 1); GameFileOps.importPayload(sgame, 0, "0123456789abcdef0123456789abcdef"); return null; }));
        assertEquals("original", read(target));
    }

    @Test
    public void missingGameFolderIsReported() throws Exception {
        game(SGAME, "original");
        // The game stays installed but its folder is removed, so grantAccess reports reason 1.
        TestDevice.deleteTree(sgame.getDirectory());
        GameDirectoryException missing = (GameDirectoryException) thrown(() -> { GameFileOps.init(app, 1); GameFileOps.grantAccess(sgame, 2); return null; });
        // In this file, reason 1 is a folder never generated, reason 2 a folder the chosen mode
        // cannot reach, and reason 3 a link.
        assertEquals(1, missing.reason);
        assertTrue(missing.getMessage().startsWith("游戏导入目录尚未生成：" + sgame.getPath()));
        // backupPrevious reports the same missing folder as a lack of access. Neither call creates
        // the folder again.
        assertEquals("所选访问方式无权访问游戏目录", error(() -> { GameFileOps.init(app, 1); GameFileOps.backupPrevious(sgame); return null; }));
        assertFalse(sgame.getDirectory().exists());

        // Data direct: the granted folder is gone, the grant no longer reaches it.
        game(CODEV, "original");
        // The read and write grant is persisted while the folder exists. Deleting the folder
        // afterwards leaves the grant pointing at nothing, which gives reason 2.
        grant(CODEV);
        TestDevice.deleteTree(codev.getDirectory());
        GameDirectoryException gone = (GameDirectoryException) thrown(() -> { GameFileOps.init(app, 2); GameFileOps.grantAccess(codev, 3); return null; });
        assertEquals(2, gone.reason);
        assertTrue(gone.getMessage().startsWith("Data 直读 无法读写这个游戏目录：" + codev.getPath()));
    }

    @Test
    public void symlinkedTargetOrFolderIsRefused() throws Exception {
        // Null content leaves the target absent, so a link can be created under its name.
        File target = game(SGAME, null);
        OUTSIDE.mkdirs();
        File outside = new File(OUTSIDE, "honor.pak");
        Files.write(outside.toPath(), "outside".getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(target.toPath(), outside.toPath());
        GameDirectoryException leaf = (GameDirectoryException) thrown(() -> { GameFileOps.init(app, 1); GameFileOps.grantAccess(sgame, 2); return null; });
        assertEquals(3, leaf.reason);
        // The write through the link must throw, and both the link and the file it points to stay
        // as they were.
        thrown(() -> { GameFileOps.prepareAndWrite(app, 2, 1); GameFileOps.writeChecked(sgame, 2); return null; });
        assertTrue(Files.isSymbolicLink(target.toPath()));
        assertEquals("outside", read(outside));

        // Second case: the game folder itself is replaced by a link to OUTSIDE, and it is refused
        // with the same reason 3.
        TestDevice.deleteTree(sgame.getDirectory());
        Files.createSymbolicLink(sgame.getDirectory().toPath(), OUTSIDE.toPath());
        assertEquals(3, ((GameDirectoryException) thrown(() -> { GameFileOps.init(app, 1); GameFileOps.grantAccess(sgame, 2); return null; })).reason);
        assertEquals("outside", read(outside));
    }

    @Test
    public void restoreRefusesAChangedFileOrBackup() throws Exception {
        // Mode 1 with brand 2 for sgame, the same pairing the import tests use.
        File root = game(SGAME, "original");
        importInto(1, sgame, 2);
        // After the overwrite, the file is neither the payload nor the original, so restore
        // refuses to overwrite it.
        Files.write(root.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals("当前文件已变化，未覆盖", error(restore(1, sgame, 2)));
        assertEquals("changed", read(root));
        // A first backup that no longer matches its record is not put back.
        importInto(1, sgame, 2);
        // Only previous.bin is overwritten and its record is left alone, so the two no longer
        // agree.
        Files.write(new File(ROOT_BASE + sgame.getId(), "previous.bin").toPath(), "tampered".getBytes(StandardCharsets.UTF_8));
        assertEquals("备份文件校验失败", error(restore(1, sgame, 2)));
        // After the refused restore, the file is still brand 2's payload written by the second
        // import.
        assertEquals(DownloadSecurity.getHash(2), StagedFiles.sha256Hex(root));

        // The same changed-file refusal, this time in mode 2 through the persisted tree grant.
        File data = game(CODEV, "original");
        grant(CODEV);
        importInto(2, codev, 3);
        Files.write(data.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals("当前文件已变化，未覆盖", error(restore(2, codev, 3)));
        assertEquals("changed", read(data));
    }

    @Test
    public void restoreWithoutAnOriginalOrARecord() throws Exception {
        // No file before the first import: the backup records ABSENT and a restore removes the import.
        File data = game(CODEV, null);
        grant(CODEV);
        importInto(2, codev, 3);
        // In mode 2 the first-backup record sits in the app's files directory under saf_backup, in
        // the game's id folder.
        assertEquals("ABSENT", read(new File(app.getFilesDir(), "saf_backup/" + codev.getId() + "/previous.sha")));
        worker(restore(2, codev, 3));
        // Because the record says the file was absent, restore deletes the file instead of writing
        // one back.
        assertFalse(data.exists());

        File root = game(SGAME, null);
        importInto(1, sgame, 2);
        worker(restore(1, sgame, 2));
        // Mode 1 follows the same rule: the import created the file and the restore removed it.
        assertFalse(root.exists());
        // No first-backup record at all (imported in another mode): the built-in backup is restored.
        importInto(1, sgame, 2);
        // Removing the whole backup folder removes both previous.bin and its record.
        TestDevice.deleteTree(new File(ROOT_BASE + sgame.getId()));
        worker(restore(1, sgame, 2));
        // toBackupIndex maps brand 2 to an entry in DownloadSecurity. The restored file hashes to
        // that entry's hash.
        assertEquals(DownloadSecurity.getHash(DownloadSecurity.toBackupIndex(2)), StagedFiles.sha256Hex(root));
    }

    @Test
    public void inPlaceWriteAndRestoreThroughTheBridge() throws Exception {
        // The original is given the same length as brand 4's payload, so the write and the restore
        // change only content, not size.
        char[] original = new char[DownloadSecurity.payloadSizes[4]];
        Arrays.fill(original, 'o');
        File target = game(UAM, new String(original));
        ShizukuServerStandIn shizuku = ShizukuServerStandIn.start(app);
        try {
            // With the permission granted up front, the bridge calls below are answered instead of
            // refused.
            shizuku.permissionGranted = true;
            // The bridge writes and restores the existing file in place once the probe confirms it.
            worker(() -> {
                GameFileOps.prepareAndWrite(app, 4, 0);
                GameFileOps.backupPrevious(uam);
                assertEquals("INPLACE_READY", BridgeConnector.performInPlaceFileOp("probe", uam, "", "", ""));
                // The probed id goes into readyTargets on the same worker thread that then calls
                // writeChecked.
                GameFileOps.readyTargets.get().add(uam.getId());
                GameFileOps.writeChecked(uam, 4);
                assertEquals(DownloadSecurity.getHash(4), StagedFiles.sha256Hex(target));
                GameFileOps.restorePrevious(uam, 4);
                return null;
            });
            // The restore put the original characters back in place.
            assertEquals(new String(original), read(target));
            // The current file is now the original rather than a payload, so asking the bridge to
            // restore over it is refused.
            assertEquals("当前文件不是已知 Mod，未覆盖", error(() -> { GameFileOps.init(app, 0); return BridgeConnector.performInPlaceFileOp("restore", uam,
                    "/data/local/tmp/vstool_auto_shizuku_root_v1/" + uam.getId() + "/previous.bin", StagedFiles.sha256Hex(target), StagedFiles.sha256Hex(target)); }));
            // A link in place of the file is not opened.
            target.delete();
            OUTSIDE.mkdirs();
            Files.write(new File(OUTSIDE, "arena.pak").toPath(), new String(original).getBytes(StandardCharsets.UTF_8));
            Files.createSymbolicLink(target.toPath(), new File(OUTSIDE, "arena.pak").toPath());
            // The probe throws on the link, and the linked file outside keeps its content.
            thrown(() -> { GameFileOps.init(app, 0); return BridgeConnector.performInPlaceFileOp("probe", uam, "", "", ""); });
            assertEquals(new String(original), read(new File(OUTSIDE, "arena.pak")));
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running into
            // the next test.
            shizuku.stop();
        }
    }

    /** The installed game's folder with its target file holding content (none for null). */
    File game(String pkg, String content) throws Exception {
        File folder = TestDevice.installGame(app, pkg);
        // The file name comes from DownloadSecurity for the package and user 0, the same name the
        // file steps write.
        File target = new File(folder, DownloadSecurity.getTargetName(new GameDirectory(pkg, 0)));
        if (content != null) Files.write(target.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return target;
    }

    void grant(String pkg) throws Exception {
        // appContext is set before persistGrant is called. open in ImportJobTest does the same
        // before persisting a grant.
        SafImporter.appContext = app;
        // The tree covers Android/data/<pkg>/files on the primary volume, with both read and write
        // flags so that the import can write and the restore can delete.
        SafImporter.persistGrant(new GameDirectory(pkg, 0), DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                "primary:Android/data/" + pkg + "/files"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** The steps ImportJob takes for a library game, without the launch. */
    void importInto(int mode, GameDirectory dir, int brand) throws Exception {
        worker(() -> {
            GameFileOps.prepareAndWrite(app, brand, mode);
            GameFileOps.grantAccess(dir, brand);
            GameFileOps.backupPrevious(dir);
            GameFileOps.writeChecked(dir, brand);
            return null;
        });
    }

    /** The steps RestoreTask takes. */
    Callable<Object> restore(int mode, GameDirectory dir, int brand) {
        return () -> {
            GameFileOps.prepareAndWrite(app, brand, mode);
            // The restore passes -1 where an import passes its brand.
            GameFileOps.grantAccess(dir, -1);
            GameFileOps.restorePrevious(dir, brand);
            return null;
        };
    }

    /** Runs the work on a thread of its own (the file steps refuse the main thread) while the main looper runs. */
    static Object worker(Callable<Object> work) throws Exception {
        // FutureTask keeps either the result or the exception, so the test thread can read it
        // after the worker ends.
        FutureTask<Object> task = new FutureTask<>(work);
        new Thread(task).start();
        // The test thread polls for completion rather than blocking in get.
        assertTrue(TestDevice.waitFor(task::isDone));
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping the cause lets callers see GameFileOps' own exception. An Error as the
            // cause would fail this cast with a ClassCastException.
            throw (Exception) e.getCause();
        }
    }

    static Exception thrown(Callable<Object> work) {
        try {
            worker(work);
        } catch (Exception e) {
            return e;
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no error");
        return null;
    }

    static String error(Callable<Object> work) {
        return thrown(work).getMessage();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
