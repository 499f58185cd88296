package stubs.saf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which the system folder picker and the Storage Access
 * Framework use for shared storage. It is backed by a folder of this machine: the document ID
 * "primary:relative/path" is the file root/relative/path, with root /storage/emulated/0 as on the
 * device, and "primary:" is the root itself.
 *
 * It answers the documents protocol that DocumentsContract speaks: queries of a document and of
 * a folder's children (plain and tree URIs; a tree URI reaches only documents inside its tree),
 * opening a document for "r", "w" or "wt", and the calls to create, rename and delete a document.
 * Like the real provider it gives a new name " (1)" etc. when the name is taken, and sets the
 * write, delete and rename flags on what it can write.
 *
 * It extends ContentProvider rather than DocumentsProvider because Robolectric's ContentResolver
 * queries a provider through the pre-O query form, which DocumentsProvider refuses. Register it
 * with Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY).
 */
public final class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String ROOT_ID = "primary";
    public static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    // The key of DocumentsContract's calls (a hidden constant of the platform).
    public static final String EXTRA_URI = "uri";

    /**
     * The folder that stands for the primary shared storage.
     */
    public static volatile File root = new File("/storage/emulated/0");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String documentId = checkedDocumentId(uri);
            MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
            List<String> segments = uri.getPathSegments();
            if ("children".equals(segments.get(segments.size() - 1))) {
                File parent = fileFor(documentId, true);
                File[] children = parent.listFiles();
                if (children != null) {
                    for (File child : children) {
                        includeFile(result, documentIdFor(child), child);
                    }
                }
            } else {
                includeFile(result, documentId, fileFor(documentId, true));
            }
            return result;
        } catch (FileNotFoundException e) {
            // As the real provider: a missing document is no cursor.
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(checkedDocumentId(uri), !mode.contains("w"));
        if (file.isDirectory()) throw new FileNotFoundException("Not a file: " + uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try {
            File file = fileFor(checkedDocumentId(uri), true);
            return file.isDirectory() ? Document.MIME_TYPE_DIR : mimeTypeOf(file.getName());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri uri = extras.getParcelable(EXTRA_URI);
            String documentId = checkedDocumentId(uri);
            Bundle out = new Bundle();
            switch (method) {
                case "android:createDocument": {
                    String created = createDocument(documentId, extras.getString(Document.COLUMN_MIME_TYPE),
                            extras.getString(Document.COLUMN_DISPLAY_NAME));
                    out.putParcelable(EXTRA_URI, buildUriLike(uri, created));
                    return out;
                }
                case "android:renameDocument": {
                    String renamed = renameDocument(documentId, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (renamed != null) out.putParcelable(EXTRA_URI, buildUriLike(uri, renamed));
                    return out;
                }
                case "android:deleteDocument":
                    deleteDocument(documentId);
                    return out;
                default:
                    throw new UnsupportedOperationException("Method not supported " + method);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Failed call " + method, e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    /**
     * The document a URI names. Through a tree URI only the tree's own document and documents
     * inside it are reached; anything else is refused as the real provider refuses it.
     */
    public String checkedDocumentId(Uri uri) throws FileNotFoundException {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) throw new FileNotFoundException("Unknown URI " + uri);
        String documentId = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            if (!treeId.equals(documentId) && !isChildDocument(treeId, documentId)) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + treeId);
            }
        }
        return documentId;
    }

    public static Uri buildUriLike(Uri uri, String documentId) {
        return DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, documentId)
                : DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = fileFor(parentDocumentId, true);
        if (!parent.isDirectory()) throw new IllegalArgumentException("Parent is not a directory: " + parentDocumentId);
        File file = uniqueFile(parent, displayName);
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) throw new IllegalStateException("Failed to create " + file);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return documentIdFor(file);
    }

    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File before = fileFor(documentId, true);
        File after = uniqueFile(before.getParentFile(), displayName);
        if (!before.renameTo(after)) throw new IllegalStateException("Failed to rename to " + after);
        String afterId = documentIdFor(after);
        // As the real provider: null when the document ID did not change.
        return afterId.equals(documentId) ? null : afterId;
    }

    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = fileFor(documentId, true);
        if (!deleteTree(file)) throw new IllegalStateException("Failed to delete " + file);
    }

    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = fileFor(parentDocumentId, false).getCanonicalPath();
            String child = fileFor(documentId, false).getCanonicalPath();
            return child.equals(parent) || child.startsWith(parent.endsWith("/") ? parent : parent + "/");
        } catch (IOException e) {
            return false;
        }
    }

    public static File fileFor(String documentId, boolean mustExist) throws FileNotFoundException {
        int split = documentId == null ? -1 : documentId.indexOf(':');
        if (split < 0 || !ROOT_ID.equals(documentId.substring(0, split))) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        String path = documentId.substring(split + 1);
        File file = path.isEmpty() ? root : new File(root, path);
        if (mustExist && !file.exists()) throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        return file;
    }

    public static String documentIdFor(File file) throws FileNotFoundException {
        String base = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(base)) return ROOT_ID + ":";
        if (!path.startsWith(base + "/")) throw new FileNotFoundException("Outside the root: " + file);
        return ROOT_ID + ":" + path.substring(base.length() + 1);
    }

    public static void includeFile(MatrixCursor result, String documentId, File file) {
        int flags = 0;
        String mimeType;
        if (file.isDirectory()) {
            mimeType = Document.MIME_TYPE_DIR;
            if (file.canWrite()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE;
            }
        } else {
            mimeType = mimeTypeOf(file.getName());
            if (file.canWrite()) {
                flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE;
            }
        }
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file == root ? "Internal shared storage" : file.getName());
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    public static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    // "name.ext", then "name (1).ext", "name (2).ext" and so on, as the real provider names a copy.
    public static File uniqueFile(File parent, String displayName) {
        File file = new File(parent, displayName);
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, base + " (" + n + ")" + extension);
        }
        return file;
    }

    public static boolean deleteTree(File file) {
        File[] children = file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (!deleteTree(child)) return false;
            }
        }
        return file.delete();
    }
}
