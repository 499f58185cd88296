/*
 * AlertDialog builder whose show() styles each dialog through UiHelper, only after super.show()
 * has created and displayed it.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogBuilder extends AlertDialog.Builder {
    public DialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        UiHelper.styleDialog(dialog);
        return dialog;
    }
}
