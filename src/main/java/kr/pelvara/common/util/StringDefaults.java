/*
 * Null falls back to defaultStr, and an empty string is returned unchanged.
 */
package kr.pelvara.common.util;

public final class StringDefaults {
    public static final String orDefault(String value, String defaultStr) {
        return value != null ? value : defaultStr;
    }
}
