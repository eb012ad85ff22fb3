/*
 * Converts between pixels and density-independent pixels using the context's display density, and
 * reports whether the screen size class is large or bigger.
 */
package ru.drasazo.ordermachine.util;

import android.content.Context;
import android.content.res.Configuration;

public class ViewUtils {
    public static float pxToDp(float px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // With a density of 2.0, 30 px gives 15 dp. dpToPx is the inverse.
        return px / density;
    }

    public static float dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public static boolean isLargeScreen(Context c) {
        // The mask keeps only the size bits. The size constants rise from small to xlarge, so >=
        // also accepts xlarge.
        int sizeMask = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return sizeMask >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
