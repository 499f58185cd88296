package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.TextView;

/**
 * The shared view kit of the screens built in code: sizes in dp, text views, buttons, rounded
 * backgrounds, dialog and system bar styling, and the fade between screens.
 */
public abstract class UiHelper {
    /**
     * Ease-out curve shared by the entry, page and press animations.
     */
    public static final Interpolator interpolator = new PathInterpolator(0.2f, 0f, 0f, 1f);

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    /**
     * A primary button is filled with the accent colour; any other is a light card with accent
     * text. Both shrink slightly while pressed.
     */
    public static Button createButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15f);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{-7102028, primary ? Color.WHITE : -16221703}));
        button.setGravity(Gravity.CENTER);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        GradientDrawable shape = createRoundedDrawable(context, primary ? -16221703 : -1377045764, 17);
        if (!primary) shape.setStroke(dpToPx(context, 1), -973078529);
        Drawable background = new RippleDrawable(ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x220879F9), shape, null);
        button.setBackground(background);
        button.setOnTouchListener(new PressScaleTouchListener());
        return button;
    }

    public static GradientDrawable createRoundedDrawable(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    /**
     * A rounded fill; with outline set, a thin accent border is drawn around it.
     */
    public static void setStyledBackground(View view, int color, float radiusDp, boolean outline) {
        GradientDrawable drawable = createRoundedDrawable(view.getContext(), color, radiusDp);
        if (outline) drawable.setStroke(dpToPx(view.getContext(), 1), 2097707513);
        view.setBackground(drawable);
    }

    /**
     * A card: a soft shadow layer under a translucent white face. With selected set, the face gets
     * an accent border.
     */
    public static void setLayeredBackground(View view, float radiusDp, boolean selected) {
        Context context = view.getContext();
        GradientDrawable shadow = createRoundedDrawable(context, 0x140F2A4A, radiusDp);
        GradientDrawable face = createRoundedDrawable(context, -117440513, radiusDp);
        face.setStroke(dpToPx(context, selected ? 2 : 1), selected ? -16221703 : -973078529);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{shadow, face});
        layers.setLayerInset(0, 0, dpToPx(context, 2), 0, 0);
        layers.setLayerInset(1, 0, 0, 0, dpToPx(context, 2));
        view.setBackground(layers);
    }

    /**
     * Must run after show(), when the window and the buttons exist.
     */
    public static void styleDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(createRoundedDrawable(dialog.getContext(), -117440513, 24));
        }
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int w : which) {
            Button button = dialog.getButton(w);
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(w == AlertDialog.BUTTON_POSITIVE ? -16221703 : -9536626);
            }
        }
    }

    /**
     * Draws behind transparent status and navigation bars with dark bar icons.
     */
    public static void styleSystemBars(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        CompatHelper.disableNavBarContrast(window);
        CompatHelper.disableForceDark(decor);
    }

    /**
     * Cross-fades the activity change that has just been started or finished.
     */
    public static void fadeTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
