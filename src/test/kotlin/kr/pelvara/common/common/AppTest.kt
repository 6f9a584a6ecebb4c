/*
 * Checks that starting the app applies the theme saved under "theme.mode": a stored DARK value
 * turns night mode on, and once the saved settings are gone a restart turns it off.
 */
package kr.pelvara.common.common

import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import kr.pelvara.common.util.PrefStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun theSavedThemeIsAppliedAtStart() {
        val app = RuntimeEnvironment.getApplication() as App
        PrefStore.putString("theme.mode", "DARK")
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Clearing this preferences file removes the saved theme, so the second start falls back
        // to day mode.
        app.getSharedPreferences("kr.pelvara.strangerchat", 0).edit().clear().commit()
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
