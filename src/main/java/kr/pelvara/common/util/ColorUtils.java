/*
 * Resolves a color resource id to its int value for the given context through ContextCompat.
 */
package kr.pelvara.common.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class ColorUtils {
    public static int toColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
