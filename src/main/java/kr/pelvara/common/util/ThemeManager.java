/*
 * Sets light or dark night mode for the whole app through AppCompatDelegate. When no theme is
 * given, it reads the saved choice from PrefStore, so PrefStore must be initialized first.
 */
package kr.pelvara.common.util;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeManager {
    public static final void applySavedTheme() {
        ThemeManager.applyTheme$default(null, 1, null);
    }

    public static final void applyTheme(Theme theme) {
        if (theme == null) {
            String savedMode = PrefStore.getString("theme.mode", Theme.LIGHT.name());
            // valueOf throws IllegalArgumentException if the stored text names no Theme constant.
            theme = Theme.valueOf(savedMode);
        }
        switch (theme) {
            // DEFAULT is handled the same as LIGHT and turns night mode off.
            case DEFAULT: 
            case LIGHT: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                return;
            }
            case DARK: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                return;
            }
        }
    }

    public static void applyTheme$default(Theme theme, int mask, Object marker) {
        if ((mask & 1) != 0) {
            theme = null;
        }
        ThemeManager.applyTheme(theme);
    }
}
