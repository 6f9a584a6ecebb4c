package kr.pelvara.common.util;

public final class StringDefaults {
    public static final String orDefault(String value, String defaultStr) {
        String result = defaultStr;
        // Only null triggers the default. An empty string is returned as is.
        if (value != null) {
            result = value;
        }
        return result;
    }
}
