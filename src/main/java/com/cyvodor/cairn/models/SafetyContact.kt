/*
 * A parcelable contact record with a mutable selected flag and a derived display line.
 */
package com.cyvodor.cairn.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SafetyContact(
    val displayName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val label: String = "",
    val simCountryCode: String = "",
    var selected: Boolean = false,
    val photoUri: String? = null
    ) : Parcelable {

    /**
     * Email is preferred over phone. For example, a blank email, phone 12345 and label Mobile give
     * "12345 (Mobile)".
     */
    val secondaryLabel: String get() {
        return (if (email.isNotBlank()) email else phoneNumber) + if (label.isNotBlank()) " ($label)" else ""
    }
}
