/*
 * Reads the screen width in pixels from the system-wide display metrics.
 */
package kr.pelvara.common.util;

import android.content.res.Resources;

public final class ScreenUtils {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
