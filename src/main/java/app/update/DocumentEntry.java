package app.update;

import android.net.Uri;

/**
 * One document row read from the documents provider: its URI under the granted tree, its
 * document ID (for the external storage provider "primary:relative/path"), name, MIME type and
 * flags.
 */
public final class DocumentEntry {
    public final Uri uri;
    public final String documentId;
    public final String displayName;
    public final String mimeType;
    public final int flags;

    public DocumentEntry(Uri uri, String documentId, String displayName, String mimeType, int flags) {
        this.uri = uri;
        this.documentId = documentId;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.flags = flags;
    }
}
