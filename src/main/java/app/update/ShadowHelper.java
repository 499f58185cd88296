/*
 * Sets a view's spot or ambient outline shadow color to the same fixed color value.
 */
package app.update;

import android.view.View;

public abstract class ShadowHelper {
    public static void applySpotShadow(View view) {
        view.setOutlineSpotShadowColor(-7891020);
    }

    public static void applyAmbientShadow(View view) {
        view.setOutlineAmbientShadowColor(-7891020);
    }
}
