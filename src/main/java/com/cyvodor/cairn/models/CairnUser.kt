/*
 * User name, email and uid, with uid defaulting to the guest uid.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.api.CairnAPI

data class CairnUser (
    var firstName: String,
    var lastName: String,
    var email: String,
    var uid: String = CairnAPI.GUEST_UID
) {}
