/*
 * Robolectric tests of small helpers: relative time text, empty-string checks and the join line
 * shown for a newly connected stranger.
 */
package kr.pelvara.common.util

import org.robolectric.RuntimeEnvironment
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.Gender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A negative count gives a time in the future.
     */
    private fun ago(minutes: Long) = Date(System.currentTimeMillis() - minutes * 60_000)

    @Test
    fun relativeTimeIsMinutesThenHoursThenADate() {
        assertEquals("5 minutes ago", LocaleFormat.formatRelativeTime(ago(5)))
        // A time 30 minutes ahead still reads 0 minutes.
        assertEquals("0 minutes ago", LocaleFormat.formatRelativeTime(ago(-30)))
        assertEquals("59 minutes ago", LocaleFormat.formatRelativeTime(ago(59)))
        // Hours are whole: 90 minutes reads 1 hours.
        assertEquals("1 hours ago", LocaleFormat.formatRelativeTime(ago(90)))
        assertEquals("23 hours ago", LocaleFormat.formatRelativeTime(ago(24 * 60 - 1)))
        // From a full day back, the text switches to a yy.MM.dd HH:mm date.
        val old = ago(24 * 60)
        assertEquals(SimpleDateFormat("yy.MM.dd HH:mm").format(old), LocaleFormat.formatRelativeTime(old))
        assertEquals("", LocaleFormat.formatRelativeTime(null))
    }

    @Test
    fun stringUtilsTreatNullAndEmptyAlike() {
        assertTrue(StringUtils.isAnyEmpty("a", null))
        assertTrue(StringUtils.isAnyEmpty("a", ""))
        // A blank string is not empty, and two empty strings are not all equal.
        assertFalse(StringUtils.isAnyEmpty("a", " "))
        assertEquals("", StringUtils.nullToEmpty(null))
        assertTrue(StringUtils.allEqual("x", "x"))
        assertFalse(StringUtils.allEqual("x", "y"))
        assertFalse(StringUtils.allEqual("", ""))
    }

    @Test
    fun strangerInLineNamesTheCountry() {
        fun line(code: String?) = ConnectFcmDto(1, "IOS", code, "n", Gender.MALE, 0,
            ConnectFcmDto.PreferGenderResult.NONE, null, 0).chatMessage.text
        assertEquals("A stranger from ${Locale("", "KR").displayCountry} has joined.", line("KR"))
        // A null country code leaves the name empty, hence the two spaces.
        assertEquals("A stranger from  has joined.", line(null))
    }
}
