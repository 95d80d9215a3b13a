/*
 * Scans a string one UTF-16 char at a time and returns true at the first character of the wanted
 * kind; an empty string gives false.
 */
package com.cytero.utils.ui.text

object StringUtils {

    fun hasEmoji(text: String): Boolean {
        text.forEach {
            // Any surrogate half matches, so every character above U+FFFF counts, emoji or not.
            if (Character.getType(it) == Character.SURROGATE.toInt() || Character.getType(it) == Character.OTHER_SYMBOL.toInt()) {
                return true
            }
        }
        return false
    }

    fun hasLetters(text: String): Boolean {
        text.forEach {
            if (Character.isLetter(it)) {
                return true
            }
        }
        return false
    }

    fun hasDigits(text: String): Boolean {
        text.forEach {
            if (Character.isDigit(it)) {
                return true
            }
        }
        return false
    }
}
