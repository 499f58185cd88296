/*
 * Checks through the app's ContentResolver that the download authority serves only shizuku.apk
 * from the files directory and update.apk from its updates subfolder, and only for reading. setUp
 * writes both files with short known contents before each test. The read helper opens a URI built
 * from BASE and decodes all its bytes, so assertions compare directly against those contents.
 * Refusals show up as FileNotFoundException on open, or as a null cursor on query.
 */
package com.alsatec.luainstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** content://com.alsatec.luainstaller.download serves exactly the two installer files, read-only. */
@RunWith(RobolectricTestRunner.class)
public class InstallerProviderTest {
    static final String BASE = "content://com.alsatec.luainstaller.download";
    Application app;
    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Each file holds its own name as UTF-8 text, so a read that returns the wrong file fails
        // the equality check; "update" is 6 bytes, the size the query must report.
        Files.write(new File(app.getFilesDir(), "shizuku.apk").toPath(), "shizuku".getBytes(StandardCharsets.UTF_8));
        File updates = new File(app.getFilesDir(), "updates");
        // mkdirs has to run before the write, because Files.write does not create missing parent
        // directories.
        updates.mkdirs();
        Files.write(new File(updates, "update.apk").toPath(), "update".getBytes(StandardCharsets.UTF_8));
    }

    String read(String path) throws Exception {
        // try-with-resources closes the stream even when an assertion fails; a refused URI throws
        // FileNotFoundException here, which the refusal test relies on.
        try (InputStream in = resolver.openInputStream(Uri.parse(BASE + path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesTheTwoFiles() throws Exception {
        assertEquals("shizuku", read("/shizuku.apk"));
        assertEquals("update", read("/update.apk"));
        Uri update = Uri.parse(BASE + "/update.apk");
        assertEquals("application/vnd.android.package-archive", resolver.getType(update));
        resolver.openFileDescriptor(update, "r").close();
        try (Cursor cursor = resolver.query(update, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Column 0 is a display name that differs from the stored file name, and column 1 is
            // the byte length of "update", hence 6L.
            assertEquals("VsTool-update.apk", cursor.getString(0));
            assertEquals(6L, cursor.getLong(1));
        }
    }

    @Test
    public void refusesOtherPathsQueriesAndWriteModes() throws Exception {
        Files.write(new File(app.getFilesDir(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // Each path must be refused: an unserved file in the same directory, the real subfolder
        // path of update.apk, a served name with a query or a fragment appended, and the bare
        // root.
        for (String path : new String[] {"/secret.txt", "/updates/update.apk", "/update.apk?v=2", "/shizuku.apk#x", "/"}) {
            assertThrows(path, FileNotFoundException.class, () -> read(path));
            try (Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
                assertNull(path, cursor);
            }
        }
        // Every mode that writes, appends or truncates is refused even for a served file; only "r"
        // succeeded above.
        for (String mode : new String[] {"w", "wa", "rw", "rwt"}) {
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse(BASE + "/update.apk"), mode));
        }
        // A fixed name that links elsewhere is not followed.
        File shizuku = new File(app.getFilesDir(), "shizuku.apk");
        shizuku.delete();
        // shizuku.apk becomes a symlink to secret.txt, so the served name now resolves to a file
        // outside the two allowed ones.
        Files.createSymbolicLink(shizuku.toPath(), new File(app.getFilesDir(), "secret.txt").toPath());
        assertThrows(FileNotFoundException.class, () -> read("/shizuku.apk"));
    }
}
