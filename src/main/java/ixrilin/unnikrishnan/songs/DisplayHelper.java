/*
 * Reads two resource values through the context, so the results follow the configuration's
 * resource qualifiers.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Context;

/**
 * Layout figures that the adaptive grid reads from the app's resources.
 */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The width, in pixels, that the minimum column count shares.
     */
    public static int getBaseWidth(Context context) {
        // getDimensionPixelSize converts the dimension to pixels for this display and rounds it to
        // a whole number.
        return context.getResources().getDimensionPixelSize(R.dimen.base_width);
    }
}
