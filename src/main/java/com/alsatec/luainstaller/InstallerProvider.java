/*
 * Shares two files from the app's files directory with other apps for reading. The exact URI path
 * "/shizuku.apk" maps to files/shizuku.apk and "/update.apk" maps to files/updates/update.apk.
 * Both query and openFile go through resolveFile, so both reject the same URIs. query reports a
 * display name and byte size, getType gives the package-archive type, and the write operations
 * throw.
 */
package com.alsatec.luainstaller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 以只读方式提供 shizuku.apk 与 updates/update.apk 两个安装包文件。
 * <p>
 * 只接受精确的路径匹配，并拒绝经符号链接指向别处的文件。
 */
public final class InstallerProvider extends ContentProvider {

    /**
     * A URI with any query or fragment is refused, so "/shizuku.apk?x" does not match. Every
     * failure, including an IOException while canonicalizing, surfaces as FileNotFoundException.
     */
    public final File resolveFile(Uri uri) throws FileNotFoundException {
        if (uri.getQuery() != null || uri.getFragment() != null)
            throw new FileNotFoundException();
        File root = getContext().getFilesDir();
        File file;
        if ("/shizuku.apk".equals(uri.getPath())) {
            file = new File(root, "shizuku.apk");
        } else if ("/update.apk".equals(uri.getPath())) {
            file = new File(new File(root, "updates"), "update.apk");
        } else {
            throw new FileNotFoundException();
        }
        try {
            File canonical = file.getCanonicalFile();
            // The canonical file must sit in the canonical parent under the same name and be a
            // regular file. For example, if files/shizuku.apk links to files/other.apk, the
            // canonical name other.apk differs and the lookup fails. Comparing against the
            // canonical parent keeps a linked files directory itself from being rejected.
            if (!canonical.getParentFile().equals(file.getParentFile().getCanonicalFile())
                    || !canonical.getName().equals(file.getName())
                    || !file.isFile()) {
                throw new FileNotFoundException();
            }
        } catch (IOException error) { throw new FileNotFoundException(); }
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Any failure returns null rather than throwing, so a caller sees no row at all.
        try {
            File file = resolveFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Any resolved path other than "/update.apk" can only be the shizuku path.
            cursor.addRow(new Object[]{"/update.apk".equals(uri.getPath())
                    ? "VsTool-update.apk" : "Shizuku.apk", file.length()});
            return cursor;
        } catch (Exception error) { return null; }
    }

    /**
     * Returned for every URI, including ones resolveFile would reject.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and any other string fail.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * These three write operations throw, so the provider's content cannot be changed through it.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
