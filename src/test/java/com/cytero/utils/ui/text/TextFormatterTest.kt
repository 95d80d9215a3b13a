/*
 * Robolectric tests for TextFormatter and StringUtils against a fixed now, with the app's
 * resources supplying the relative-date phrases. Each ago call formats a moment the given amount
 * before now, so the edges of each range are tested with values just inside them.
 */
package com.cytero.utils.ui.text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextFormatterTest {

    private val resources = RuntimeEnvironment.getApplication().resources
    private val now = Date(1_700_000_000_000)

    private fun ago(amount: Long, unit: TimeUnit) =
        TextFormatter.dateFormat(Date(now.time - unit.toMillis(amount)), now, resources)

    @Test
    fun dateFormatPicksThePhraseOfEachRange() {
        // A moment after now, 5 ms here, still reads as now.
        assertEquals("now", TextFormatter.dateFormat(Date(now.time + 5), now, resources))
        assertEquals("1 second ago", ago(1, TimeUnit.SECONDS))
        assertEquals("59 seconds ago", ago(59, TimeUnit.SECONDS))
        // Counts are whole units rounded down: 61 s is 1 minute, 5 min 1 s is 5 minutes, and 29
        // days is 4 weeks.
        assertEquals("1 minute ago", ago(61, TimeUnit.SECONDS))
        assertEquals("5 minutes ago", ago(5 * 60 + 1, TimeUnit.SECONDS))
        assertEquals("1 hour ago", ago(61, TimeUnit.MINUTES))
        assertEquals("23 hours ago", ago(23 * 60 + 1, TimeUnit.MINUTES))
        assertEquals("1 day ago", ago(25, TimeUnit.HOURS))
        // Exactly seven days is still counted in days; eight days is one week.
        assertEquals("7 days ago", ago(7, TimeUnit.DAYS))
        assertEquals("1 week ago", ago(8, TimeUnit.DAYS))
        assertEquals("4 weeks ago", ago(29, TimeUnit.DAYS))
        // Past thirty days the date itself is shown.
        val date = Date(now.time - TimeUnit.DAYS.toMillis(31))
        // The expected text is built with the same d MMM yyyy pattern in the default locale.
        assertEquals(SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date), ago(31, TimeUnit.DAYS))
    }

    @Test
    fun formatsCountsDurationsPatternsAndCountries() {
        assertEquals("-", TextFormatter.countFormat(null))
        assertEquals("12", TextFormatter.countFormat(12))
        assertEquals("00:00", TextFormatter.formatVideoDuration(0))
        assertEquals("01:05", TextFormatter.formatVideoDuration(65))
        // From one hour on, the unpadded hours come first: 3725 s = 1 h 2 min 5 s.
        assertEquals("1:02:05", TextFormatter.formatVideoDuration(3725))
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", TextFormatter.countryFlagEmojiByCountryCode("US"))
        assertEquals("Germany", TextFormatter.countryNameCountryCode("DE"))
    }

    @Test
    fun formatPatternInsertsTheLiteralsAndCutsToThePattern() {
        assertEquals("12-34", TextFormatter.formatPattern("1234", "##-##"))
        // Text already in the pattern's shape comes back unchanged.
        assertEquals("12-34", TextFormatter.formatPattern("12-34", "##-##"))
        // Literals are only checked up to the text's starting length.
        assertEquals("(123", TextFormatter.formatPattern("123", "(##) ##"))
        // Text longer than the pattern is cut, since "##-#" has room for three digits.
        assertEquals("12-3", TextFormatter.formatPattern("12345", "##-#"))
    }

    @Test
    fun stringUtilsFindEmojiLettersAndDigits() {
        assertTrue(StringUtils.hasEmoji("hi \uD83D\uDE00"))
        assertTrue(StringUtils.hasEmoji("\u2602"))
        assertFalse(StringUtils.hasEmoji("hi 1"))
        // One matching character anywhere in the string is enough.
        assertTrue(StringUtils.hasLetters("1a"))
        assertFalse(StringUtils.hasLetters("12"))
        assertTrue(StringUtils.hasDigits("a1"))
        assertFalse(StringUtils.hasDigits("ab"))
    }
}
