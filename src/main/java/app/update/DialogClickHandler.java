package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.DocumentsContract;

import com.alsatec.luainstaller.MainActivity;

import java.util.List;

/**
 * kind selects behaviour. By default, payload is a list of GameDirectory and the clicked index
 * picks one.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object payload;
    public final boolean flag;
    public final int kind;
    public DialogClickHandler(MainActivity a, Object o, boolean f, int k) { kind = k; activity = a; payload = o; flag = f; }
    @Override
    public final void onClick(DialogInterface d, int w) {
        var r = flag; var o = payload; var a = activity;
        switch (kind) { default -> a.checkAccessAndImport((GameDirectory) ((List) o).get(w), r);
        case 0 -> {
            // Target and restore flag are stored before launching so the result for request code
            // 70 can use them.
            var g = (GameDirectory) o; a.pendingSafTarget = g; a.pendingSafRestore = r;
            var i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            String installPath = "/storage/emulated/" + g.userId + '/';
            // Open the picker at the game directory, expressed relative to the primary volume.
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + g.getPath().substring(installPath.length())));
            try { a.startActivityForResult(i, 70); }
            catch (Exception exception) { a.pendingSafTarget = null; a.setStatus("\u7cfb\u7edf\u65e0\u6cd5\u6253\u5f00\u76ee\u5f55\u9009\u62e9\u5668\uff1a" + exception.getMessage()); }
        } }
    }
}
