/*
 * Touch feedback that shrinks a view slightly on press and springs it back on release or cancel,
 * without consuming the event.
 */
package app.update;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public final class PressScaleTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!view.isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        // Cancelling first stops a running release animation, so the press starts from the current
        // scale.
        if (action == MotionEvent.ACTION_DOWN && ValueAnimator.areAnimatorsEnabled()) {
            view.animate().cancel();
            view.animate()
                    .scaleX(0.975f)
                    .scaleY(0.975f)
                    .setDuration(120)
                    .setInterpolator(UiHelper.interpolator)
                    .start();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.animate().cancel();
            // With animations turned off system-wide, the scale is reset directly so the view
            // never stays shrunk.
            if (ValueAnimator.areAnimatorsEnabled()) {
                view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(380)
                        .setInterpolator(new OvershootInterpolator(0.85f))
                        .start();
            } else {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        }
        // Returning false leaves click and other touch handling to the view.
        return false;
    }
}
