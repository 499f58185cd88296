/*
 * Handles a dialog click in one of two ways, chosen by kind. Kind 0 treats the payload as one game
 * directory and launches the system tree picker at that directory. Any other kind treats the
 * payload as a list and passes the clicked entry, with the restore flag, to the activity's
 * access-check-and-import path.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.DocumentsContract;

import com.alsatec.luainstaller.MainActivity;

import java.util.List;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object payload;
    public final boolean restore;
    public final int kind;
    public DialogClickHandler(MainActivity activity, Object payload, boolean restore, int kind) { this.kind = kind; this.activity = activity; this.payload = payload; this.restore = restore; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For list dialogs, which is the position of the chosen item, so the payload list must be
        // in the same order as the dialog's items.
        switch (kind) { default -> activity.checkAccessAndImport((GameDirectory) ((List) payload).get(which), restore);
        case 0 -> {
            // The game and restore flag are stored on the activity before launching, because the
            // picker's result arrives later through the activity rather than through this handler.
            var game = (GameDirectory) payload; activity.pendingSafTarget = game; activity.pendingSafRestore = restore;
            var picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // For example, userId 0 and path /storage/emulated/0/Android/data/x give the document
            // id primary:Android/data/x, so the path must begin with this root.
            String storageRoot = "/storage/emulated/" + game.userId + '/';
            // Open the picker at the game directory, expressed relative to the primary volume.
            picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + game.getPath().substring(storageRoot.length())));
            // The result returns through the activity with request code 70. If launching fails,
            // the pending target is cleared so no stale target waits for a result.
            try { activity.startActivityForResult(picker, 70); }
            catch (Exception exception) { activity.pendingSafTarget = null; activity.setStatus("\u7cfb\u7edf\u65e0\u6cd5\u6253\u5f00\u76ee\u5f55\u9009\u62e9\u5668\uff1a" + exception.getMessage()); }
        } }
    }
}
