package app.update;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the scrolling content by the system bars, so the page drawn behind transparent bars stays
 * readable. Kind 1 also makes room for the keyboard, for screens with input fields.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final View target;
    public final int kind;

    public InsetsListener(View target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int bottom = bars.bottom;
        switch (kind) {
            case 0 -> { }
            default -> bottom = Math.max(bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
        }
        target.setPadding(bars.left, bars.top, bars.right, bottom);
        return insets;
    }
}
