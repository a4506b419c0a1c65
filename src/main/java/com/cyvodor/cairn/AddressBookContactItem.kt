package com.cyvodor.cairn

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Patterns
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.SimpleFlexibleItem
import com.cyvodor.cairn.util.getSimCountryCode
import com.cyvodor.cairn.util.parseWithContext
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

/**
 * Item that holds contact information and display information for contact
 * name, phone, email and label.
 *
 * To use:
 * ```
 *      val item = AddressBookContactItem(name, phone, email, label, isMobile, photoUri)
 * ```
 */
data class AddressBookContactItem(
        val name:String,
        val phone:String?,
        val email:String?,
        val label: String,
        val isMobile: Boolean,
        val photoUri: String?
) : SimpleFlexibleItem() {
    /**
     * Secondary information to be displayed as subtext in RecyclerView entry.
     */
    val secondaryLabel: String
        get() = "${phone ?: email ?: ""}${ if (label.isNotBlank()) " ($label)" else "" }"

    /**
     * Prepares a formatted label to appear in RecyclerView entry as name with
     * [secondaryLabel] below in smaller font.
     *
     * @return Formatted label
     */
    fun getLabel(context: Context): SpannableStringBuilder {
        // The leading newline puts the secondary label on its own line under the name.
        val subtext = "\n$secondaryLabel"
        val spannableLabel = SpannableStringBuilder("$name$subtext")
        val nexaBold = ResourcesCompat.getFont(context, R.font.nexa_bold)
        // Only the name, from 0 to name.length, gets the bold font; the subtext keeps the default
        // typeface.
        spannableLabel.setSpan(CustomTypefaceSpan(nexaBold), 0, name.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableLabel
    }

    /**
     * Checks whether a phone number or email address is valid and whether the
     * country code is blocked accordingly.
     */
    fun getValidationResult(context: Context): ValidationResult {
        // Email takes priority: when email is non-null the phone is never checked, even if it is
        // also set.
        if (email != null) {
            if (email.isBlank())
                return ValidationResult(
                    isValid = false,
                    errorMessage = context.getString(R.string.error_email_is_blank)
                )

            // The address is trimmed before matching, so surrounding spaces alone do not make it
            // invalid.
            if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
                return ValidationResult(
                    isValid = false,
                    errorMessage = context.getString(R.string.error_contact_email_invalid)
                )
        } else if (phone != null) {
            val phoneUtil = PhoneNumberUtil.getInstance()

            /** Don't need to check for null since it can't be null up to here **/
            val number = phoneUtil.parseWithContext(phone.trim(), context)

            // Checking against libphonenumber's rules for valid numbers.
            if (!phoneUtil.isValidNumber(number)) {
                // A country code of 1 with a seven-digit national number, such as 5551234, is
                // reported as missing its area code rather than simply invalid.
                if( number.countryCode == 1  && number.nationalNumber.toString().length == 7){
                    return ValidationResult(
                        isValid = false,
                        errorMessage = context.getString(R.string.error_contact_phone_number_missing_area_code)
                    )
                }else{
                    return ValidationResult(
                        isValid = false,
                        errorMessage = context.getString(R.string.error_invalid_phone)
                    )
                }
            } else if (isBlockedCountry(number)) //Checking against our allowed countries
                // The blocked-country check runs only on numbers that passed libphonenumber
                // validation.
                return ValidationResult(
                        isValid = false,
                        errorMessage = context.getString(R.string.blocked_country_dialog_message),
                        isDisallowedCountry = true
                )
        }

        // With both email and phone null, the item counts as valid.
        return ValidationResult(isValid = true, errorMessage = null)
    }

    /**
     * Checks whether a phone number's country code is not in the allowed
     * countries.
     */
    fun isBlockedCountry(number: Phonenumber.PhoneNumber): Boolean =
        !PhoneNumbersAllowed.isAllowed(number)

    /**
     * isDisallowedCountry is true only for the blocked-country result, so callers can tell that
     * case apart from other failures.
     */
    class ValidationResult(
            val isValid: Boolean,
            val errorMessage: String?,
            val isDisallowedCountry: Boolean = false
    )

    /**
     * A missing email or phone becomes an empty string here, and the country code comes from the
     * SIM.
     */
    fun toSafetyContact(context: Context) = SafetyContact(
        name,
        email ?: "",
        phone ?: "",
        label,
        context.getSimCountryCode(),
        true,
        photoUri
    )

    override fun getLayoutRes(): Int
        = R.layout.layout_safety_circle

    /**
     * Fills in information for corresponding [name], [secondaryLabel] and
     * [photoUri] of the object.
     */
    override fun fillInView(itemView: View) {
        // Load image from uri
        glideImageTo(itemView, itemView.findViewById(R.id.profilePic), photoUri)

        // Set everything else
        itemView.findViewById<TextView>(R.id.contactName)
            ?.text = getLabel(itemView.context)
        // The checkmark and three-dots icons are hidden for address book entries.
        itemView.findViewById<ImageView>(R.id.checkmark)
            .visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.threeDots)
            .visibility = View.GONE
    }
}
