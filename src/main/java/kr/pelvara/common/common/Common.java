/*
 * Static helpers over the app context: resource strings, and whether the installed build is
 * flagged debuggable.
 */
package kr.pelvara.common.common;

import android.content.pm.ApplicationInfo;

public final class Common {
    public static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    public static boolean isDebug() {
        return (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
