/*
 * Decides whether a phone number may be used. It checks the country calling code against a block
 * list and, for country code 1 only, the area code against a per-country block list. The String
 * overload parses with parseWithContext, then the PhoneNumber overload applies the checks; the
 * codes helpers also accept raw integers.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.util.parseWithContext
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

class PhoneNumbersAllowed {
    companion object {
        val disallowedCountryCodes = setOf(
            262, //Reunion
            594, //French Guiana
            689, //French Polynesia
            596, //Martinique
            225, //Ivory Coast
            224, //Guinea
            377, //Monaco
            245, //Guinea-Bissau
            994, //Azerbaijan
            237, //Cameroon
            687, //New Caledonia
            359, //Bulgaria
            239, //Sao Tome and Principe
            375, //Belarus
            500, //Falkland Islands
            963  //Syria
        )
        val disallowedAreaCodes = mapOf(
            1 to setOf(721)
        )

        fun codesAreNotAllowed(countryCode: Int, areaCode:Int?) : Boolean {
            if (disallowedCountryCodes.contains(countryCode)) {
                return true
            }
            if (areaCode != null) {
                // A country code with no entry in disallowedAreaCodes yields null, which is not
                // true, so its area codes always pass.
                if (disallowedAreaCodes[countryCode]?.contains(areaCode) == true) {
                    return true
                }
            }
            return false
        }

        fun codesAreAllowed(countryCode: Int, areaCode: Int?) : Boolean {
            return !codesAreNotAllowed(countryCode, areaCode)
        }

        fun countryCodeIsAllowed(code: Int) = codesAreAllowed(code, null)

        fun isAllowed(phone: String, context: Context) : Boolean {
            val util = PhoneNumberUtil.getInstance()
            return isAllowed(util.parseWithContext(phone, context))
        }

        fun isAllowed(number: Phonenumber.PhoneNumber) : Boolean {
            if (!countryCodeIsAllowed(number.countryCode)) {
                return false
            }
            if (number.countryCode == 1) { //North America
                // A ten-digit national number divided by 10,000,000 keeps its first three digits.
                // For example, 7215550123 / 10_000_000 = 721, which is in the set for country code
                // 1, so the number is rejected.
                val areaCode = (number.nationalNumber/10_000_000).toInt()
                return codesAreAllowed(number.countryCode, areaCode)
            }
            return true
        }
    }
}
