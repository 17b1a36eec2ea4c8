/*
 * Checks how I18nKonfig.setLocale normalises locale codes and falls back to English, by switching
 * the locale and then reading one translated title.
 */
package io.github.brimera.imagepickerkmp.scanner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class I18nKonfigTest {
    /**
     * Resets to English after each test, so a changed locale does not carry into later tests.
     */
    @After
    fun backToEnglish() = I18nKonfig.setLocale("en")

    /**
     * The read has to come after setLocale, because the string reflects whichever locale was set
     * last.
     */
    private fun titleIn(locale: String): String {
        I18nKonfig.setLocale(locale)
        return I18nKonfig.General.camera_permission_required
    }

    @Test
    fun regionsAndThreeLetterCodesNormalise() {
        // Region suffixes joined by "-" or "_", and three-letter codes in any case, all land on
        // the two-letter language.
        assertEquals("Camera permission required", titleIn("en-US"))
        assertEquals("Autorisation de la caméra requise", titleIn("fr_FR"))
        assertEquals("Camera permission required", titleIn("eng"))
        assertEquals("Kameraberechtigung erforderlich", titleIn("DEU"))
    }

    @Test
    fun aLanguageWithoutStringsAndAnUnknownCodeFallBackToEnglish() {
        assertEquals("Camera permission required", titleIn("pt"))
        // "pt" is still set here from the line above, so this shows the English fallback covers
        // the Common strings too.
        assertEquals("Cancel", I18nKonfig.Common.cancel_option)
        assertEquals("Camera permission required", titleIn("xx-YY"))
    }
}
