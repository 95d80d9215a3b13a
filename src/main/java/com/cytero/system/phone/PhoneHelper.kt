/*
 * Declares phone number helpers that map a region code to its calling code, split a number into
 * its calling code and national number, and validate a number for a calling code.
 */
package com.cytero.system.phone

import io.michaelrocks.libphonenumber.android.NumberParseException

interface PhoneHelper {
    fun getCallingCodeForCountry(countryCode: String): String

    @Throws(NumberParseException::class)
    fun parseCallingCode(phoneNumber: String): String

    @Throws(NumberParseException::class)
    fun parseNationalNumber(phoneNumber: String): String

    fun isValidNumber(phoneNumber: String, countryCode: String): Boolean
}
