package com.cyvodor.cairn.api2

import com.cyvodor.cairn.models.SafetyContact
import com.google.i18n.phonenumbers.PhoneNumberUtil

data class CairnRecipient(
        val name: String,
        val email: String
    ) {

    constructor(safety: SafetyContact) : this(safety.displayName,
                    CairnRecipient.encodeEmailOrPhone(safety))

    companion object {
        // Throws NumberParseException when there is no email and the phone number cannot be parsed
        // for simCountryCode.
        fun encodeEmailOrPhone(safety: SafetyContact) : String {
            // Prefer the email when one is set; otherwise send the phone number as an E.164 sms: address.
            if (safety.email.isNotBlank()) {
                return safety.email
            }

            // simCountryCode is the default region, used only when the number has no leading +
            // country code.
            val number = PhoneNumberUtil.getInstance().parse(safety.phoneNumber, safety.simCountryCode)
            // E.164 form, e.g. +14155550123, gives "sms:+14155550123".
            return "sms:" + PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        }
    }
}
