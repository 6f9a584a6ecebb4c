/*
 * Turns language codes, country codes and timestamps into display text, using the device's default
 * locale and the app's string resources.
 */
package kr.pelvara.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.pelvara.common.R;
import kr.pelvara.common.common.Common;

public class LocaleFormat {
    public static String getLanguageName(String languageCode) {
        return new Locale(languageCode).getDisplayLanguage();
    }

    public static String formatRelativeTime(Date timestamp) {
        if (timestamp == null) {
            return "";
        }

        Date current = new Date();
        long minutes = (current.getTime() - timestamp.getTime()) / 1000 / 60;
        // A negative difference, from a timestamp later than now, is shown as 0 minutes because of
        // Math.max.
        if (minutes < 60) {
            return String.format(Common.getString(R.string.ago_minutes), Math.max(minutes, 0));
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return String.format(Common.getString(R.string.ago_hour), hours);
        }
        // Example: 90 minutes gives hours 1 and the hour text, while 1500 minutes gives hours 25
        // and falls through to an absolute date.
        return new SimpleDateFormat("yy.MM.dd HH:mm").format(timestamp);
    }

    public static String getCountryName(String countryCode) {
        if (StringUtils.isAnyEmpty(countryCode)) {
            return "";
        }
        return new Locale("", countryCode).getDisplayCountry();
    }
}
