package kr.pelvara.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

public final class ToastUtils {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The form callers use for the default duration: mask bit 2 makes it a short toast.
     */
    public static void show(Context context, int resId, int duration, int mask, Object marker) {
        if ((mask & 2) != 0) {
            duration = Toast.LENGTH_SHORT;
        }
        Toast.makeText(context, resId, duration).show();
    }
}
