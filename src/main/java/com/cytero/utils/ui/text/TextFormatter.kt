/*
 * Turns raw values into display strings: counts, video durations, relative ages of past dates,
 * pattern-masked text, and country flags or names from a two-letter code. The internal dateFormat
 * takes the reference time as a parameter, and the public overload only supplies the current
 * clock, so callers can pin "now".
 */
package com.cytero.utils.ui.text

import android.content.res.Resources
import com.cytero.utils.ui.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object TextFormatter {

    fun countFormat(count: Int?): String {
        if (count == null) return "-"
        return count.toString()
    }

    fun formatVideoDuration(seconds: Int) : String {
        // Integer division truncates each unit: 3725 s gives 62 min, shown as "1:02:05"; 125 s
        // shows "02:05", since hours appear only when nonzero and are never padded.
        val minutes = seconds / 60
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        val remainingSeconds = seconds % 60

        val formattedRemainingMinutes = String.format("%02d", remainingMinutes)
        val formattedRemainingSeconds = String.format("%02d", remainingSeconds)
        return  if (hours > 0) {
            "$hours:$formattedRemainingMinutes:$formattedRemainingSeconds"
        } else  {
            "$formattedRemainingMinutes:$formattedRemainingSeconds"
        }
    }

    fun dateFormat(date: Date, resources: Resources) : String {
        return dateFormat(date, Date(System.currentTimeMillis()), resources)
    }

    internal fun dateFormat(date: Date, currentDate: Date, resources: Resources) : String {
        // This is negative when date is after currentDate, so future and equal times both read as
        // now.
        val intervalMillis = currentDate.time - date.time

        return when {
            // Not in the past
            intervalMillis <= 0 -> resources.getString(R.string.now)
            // More than 30 days passed: absolute date
            intervalMillis > TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS) -> {
                val pattern = "d MMM yyyy"
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                sdf.format(date)
            }
            // Weeks passed
            intervalMillis > TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS) -> {
                // Thresholds are strict, so exactly 7 days lands in the days branch. Whole weeks
                // are truncated here: 20 days gives 2 and the plural phrase, and 10 days gives 1
                // and the singular.
                val difference = TimeUnit.DAYS.convert(intervalMillis, TimeUnit.MILLISECONDS) / 7
                val phrase = if(difference > 1) {
                    resources.getString(R.string.weeks_ago)
                } else {
                    resources.getString(R.string.week_ago)
                }
                String.format(phrase, difference)
            }
            // Days passed
            intervalMillis > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) -> {
                val difference = TimeUnit.DAYS.convert(intervalMillis, TimeUnit.MILLISECONDS)
                val phrase = if(difference > 1) {
                    resources.getString(R.string.days_ago)
                } else {
                    resources.getString(R.string.day_ago)
                }
                String.format(phrase, difference)
            }
            // Hours passed
            intervalMillis > TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS) -> {
                val difference = TimeUnit.HOURS.convert(intervalMillis, TimeUnit.MILLISECONDS)
                val phrase = if(difference > 1) {
                    resources.getString(R.string.hours_ago)
                } else {
                    resources.getString(R.string.hour_ago)
                }
                String.format(phrase, difference)
            }
            // Minutes passed
            intervalMillis > TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES) -> {
                val difference = TimeUnit.MINUTES.convert(intervalMillis, TimeUnit.MILLISECONDS)
                val phrase = if(difference > 1) {
                    resources.getString(R.string.minutes_ago)
                } else {
                    resources.getString(R.string.minute_ago)
                }
                String.format(phrase, difference)
            }
            // Seconds passed
            else -> {
                // This branch covers up to and including one minute, so 60000 ms reads as 60
                // seconds. Under one second gives 0, which takes the singular phrase because only
                // values above 1 are plural.
                val difference = TimeUnit.SECONDS.convert(intervalMillis, TimeUnit.MILLISECONDS)
                val phrase = if(difference > 1) {
                    resources.getString(R.string.seconds_ago)
                } else {
                    resources.getString(R.string.second_ago)
                }
                String.format(phrase, difference)
            }
        }
    }

    fun formatPattern(text: String, pattern: String) :String {
        // Example with pattern "##-##": "1234" fails validation at index 2, so '-' is inserted
        // there, giving "12-34"; "12" already matches and comes back unchanged.
        val result = StringBuilder(text)
        val isValidPattern = isValidPattern(result, pattern)
        if (!isValidPattern) {
            // The range is fixed at the text's starting length, so inserts don't extend it: "123"
            // becomes "12-3", and literals past that length are never added.
            for (i in 0 until result.length) {
                pattern.getOrNull(i)?.let {
                    if (it != '#' && it != result[i]) {
                        result.insert(i, it)
                    }
                }
            }
        }
        // Input longer than the pattern is cut to the pattern's length.
        return result.toString().take(pattern.length)
    }

    private fun isValidPattern(result: StringBuilder, pattern: String): Boolean {
        for (i in 0 until result.length) {
            // Text longer than the pattern is invalid. '#' accepts any character, and an empty
            // text is valid.
            val patternValue = pattern.getOrNull(i) ?: return false
            if((patternValue != '#' && patternValue != result[i]))  return  false
        }
        return true
    }

    fun countryFlagEmojiByCountryCode(countryCode: String): String {
        val regionalIndicatorA = 127462 // Code point of the regional indicator symbol for letter A

        // Shifts each of the first two characters from 'A' to its regional indicator symbol: "US"
        // gives 127482 and 127480, which render as a flag. Fewer than two characters makes
        // codePointAt throw.
        val emojiCode1 = Character.codePointAt(countryCode, 0) - 65 + regionalIndicatorA
        val emojiCode2 = Character.codePointAt(countryCode, 1) - 65 + regionalIndicatorA

        val emojiString1 = String(Character.toChars(emojiCode1))
        val emojiString2 = String(Character.toChars(emojiCode2))

        return emojiString1 + emojiString2
    }

    fun countryNameCountryCode(countryCode: String): String {
        // The locale has an empty language and only a region, so displayName is the country name
        // in the default locale's language.
        val locale = Locale("", countryCode)
        return locale.displayName
    }
}
