/*
 * Theme choices whose names are stored under "theme.mode" and read back by ThemeManager.
 */
package kr.pelvara.common.util;

public enum Theme {
    LIGHT,
    DARK,
    DEFAULT
}
