/*
 * Implements the phone helpers on libphonenumber's PhoneNumberUtil, built from the context. The
 * two parse methods fall back to US as the default region, while validation derives the region
 * from the given calling code.
 */
package com.cytero.system.phone

import android.content.Context
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

internal class PhoneHelperImpl(
    context: Context,
) : PhoneHelper {
    /**
     * Lazy, so the instance is built only when a method first needs it.
     */
    private val phoneNumberUtil: PhoneNumberUtil by lazy {
        PhoneNumberUtil.createInstance(context)
    }

    override fun getCallingCodeForCountry(countryCode: String): String =
        phoneNumberUtil.getCountryCodeForRegion(countryCode).toString()

    /**
     * A number written with a leading + keeps its own calling code. Without one it is read as a US
     * number, so the result is 1.
     */
    @Throws(NumberParseException::class)
    override fun parseCallingCode(phoneNumber: String): String =
        phoneNumberUtil.parse(phoneNumber, "US").countryCode.toString()

    @Throws(NumberParseException::class)
    override fun parseNationalNumber(phoneNumber: String): String =
        phoneNumberUtil.parse(phoneNumber, "US").nationalNumber.toString()

    override fun isValidNumber(phoneNumber: String, countryCode: String): Boolean = try {
        // countryCode here is a numeric calling code such as 44, not a region. toInt throws on
        // non-digit input, and the catch below turns that into false.
        val regionCode = phoneNumberUtil.getRegionCodeForCountryCode(countryCode.toInt())
        val number: Phonenumber.PhoneNumber = phoneNumberUtil.parse(phoneNumber, regionCode)
        phoneNumberUtil.isValidNumber(number)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
