package app.update;

import android.content.Context;
import android.view.View;

/**
 * The plain page background laid under every screen's scroll view.
 */
public final class BackgroundView extends View {
    public BackgroundView(Context context) {
        super(context);
        setBackgroundColor(0xFFF2F6FC);
    }
}
