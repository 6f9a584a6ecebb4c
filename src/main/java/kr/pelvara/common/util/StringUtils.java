/*
 * String checks built on TextUtils.isEmpty, which treats both null and zero-length strings as
 * empty.
 */
package kr.pelvara.common.util;

import android.text.TextUtils;

public abstract class StringUtils {
    public static String nullToEmpty(String value) {
        if (StringUtils.isAnyEmpty(value)) {
            return "";
        }
        return value;
    }

    public static boolean isAnyEmpty(String ... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) continue;
            return true;
        }
        return false;
    }

    public static boolean allEqual(String ... values) {
        // Any null or empty entry makes the result false, so ("a", "a") is true but ("a", "") and
        // ("a", "b") are false.
        if (StringUtils.isAnyEmpty(values)) {
            return false;
        }
        String first = values[0];
        for (String value : values) {
            if (first.equals(value)) continue;
            return false;
        }
        return true;
    }
}
