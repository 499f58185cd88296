/*
 * Starts ShizukuServerStandIn with permission granted and drives BridgeConnector through it. The
 * tests check that connect binds a single BridgeService user service, that a pushed file lands in
 * the staging folder with the expected hash, that a killed binder clears the bridge and the next
 * GameFileOps call reconnects, and that an import reports the app's message when the server is
 * stopped. Blocking calls go through background() on one worker thread, while waitFor polls until
 * the step is done.
 */
package com.alsatec.luainstaller;

import static com.alsatec.luainstaller.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.update.BridgeConnector;
import app.update.DownloadSecurity;
import app.update.GameDirectory;
import app.update.GameFileOps;
import app.update.ServiceBridge;
import app.update.StagedFiles;
import stubs.cloud.CloudServer;
import stubs.shizuku.ShizukuServerStandIn;

/** BridgeConnector and BridgeService through the Shizuku server stand-in, as a user service. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    Application app;
    ShizukuServerStandIn server;
    CloudServer cloud;
    /**
     * A single thread, so background steps run one at a time in the order they were submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ShizukuServerStandIn.start(app);
        // Permission is granted before any connect, so the permission step succeeds.
        server.permissionGranted = true;
    }

    @After
    public void tearDown() {
        server.stop();
        if (cloud != null) cloud.stop();
        // shutdownNow interrupts a step that is still waiting.
        worker.shutdownNow();
        TestDevice.clean();
    }

    /** Runs a step off the main thread, as the app does, while the main looper keeps running. */
    <T> T background(Callable<T> step) throws Exception {
        Future<T> result = worker.submit(step);
        // If the step does not finish within waitFor's limit, the test fails here instead of
        // blocking in get().
        assertTrue(waitFor(result::isDone));
        try {
            return result.get();
        } catch (ExecutionException e) {
            // Rethrows the step's own exception, so a test can catch the IOException directly.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void connectBindsBridgeAndReachesIt() throws Exception {
        background(() -> { BridgeConnector.connect(app); return null; });
        assertTrue(BridgeConnector.isConnected());
        assertEquals(1, server.services.size());
        // The registered key starts with the service class name and the vstool_bridge_4_ tag.
        assertTrue(server.services.keySet().iterator().next().startsWith(BridgeService.class.getName() + ":vstool_bridge_4_"));
        // The bridge's identity ends with the uid the server side runs as.
        assertTrue(BridgeConnector.boundBridge.identity().endsWith(":" + ServiceBridge.getUid()));

        byte[] honor;
        try (InputStream in = app.getAssets().open("honor.bin")) { honor = in.readAllBytes(); }
        background(() -> { BridgeConnector.pushFile("honor.bin", honor); return null; });
        // The staging folder differs when the server side runs as uid 0.
        File base = new File(ServiceBridge.getUid() == 0 ? "/data/local/tmp/vstool_auto_shizuku_root_v1" : "/data/local/tmp/vstool_auto_v1");
        // The pushed file must hash to the value DownloadSecurity holds at index 2.
        assertEquals(DownloadSecurity.getHash(2), StagedFiles.sha256Hex(new File(base, "honor.bin")));

        // the probe's refusal is BridgeService's reply: the game folder is not there to be written
        try {
            // The empty strings fill the operation's remaining arguments.
            background(() -> BridgeConnector.performInPlaceFileOp("probe", new GameDirectory("com.tencent.tmgp.sgame", 0), "", "", ""));
            throw new AssertionError("probe passed");
        } catch (IOException refused) {
            // The refusal comes back as an IOException but leaves the connection up.
            assertTrue(BridgeConnector.isConnected());
        }
    }

    @Test
    public void deadBinderResetsBridgeAndNextActionReconnects() throws Exception {
        background(() -> { BridgeConnector.connect(app); return null; });
        BridgeConnection first = BridgeConnector.session;
        server.binder.kill();
        // The death handling has already run by the time kill() returns: the session holds the
        // stop message and the bridge is cleared.
        assertEquals("Shizuku 已停止，请重新启动并连接", first.result.getMessage());
        assertNull(BridgeConnector.boundBridge);
        server.stop();
        // A fresh server needs permission again before it can be reached.
        server = ShizukuServerStandIn.start(app);
        server.permissionGranted = true;
        // The bridge was cleared, so GameFileOps.init connects again and creates a new session
        // object.
        background(() -> { GameFileOps.init(app, 0); return null; });
        assertNotSame(first, BridgeConnector.session);
        assertTrue(BridgeConnector.isConnected());
    }

    @Test
    public void stoppedServerImportFailsWithAppMessage() throws Exception {
        cloud = TestDevice.startCloud();
        // MainActivity loads the cloud data that an import needs.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestDevice.waitForCloud());
        // The server is stopped before the import, so the connect inside it fails.
        server.stop();
        // Mode 0 is the Shizuku mode, and the import targets user 0.
        Robolectric.buildService(ImportService.class, new Intent(app, ImportService.class)
                .putExtra("brand", 2).putExtra("mode", 0).putExtra("package", "com.tencent.tmgp.sgame").putExtra("user", 0))
                .create().startCommand(0, 1);
        // importing is cleared when the service ends, and the outcome is stored as "last" in the
        // "state" preferences.
        assertTrue(waitFor(() -> !ImportService.importing));
        assertEquals("导入失败：Shizuku 未运行，请先启动", app.getSharedPreferences("state", 0).getString("last", null));
    }
}
