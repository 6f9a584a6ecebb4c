/*
 * Converts dp to pixels with the system density, rounding to the nearest pixel; for example, 10 dp
 * at density 2.75 gives 28.
 */
package kr.pelvara.common.util;

import android.content.res.Resources;

public final class DimensionUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
