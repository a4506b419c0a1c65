/*
 * Lazily creates one Places autocomplete session token and reuses it until getAndExpireActiveToken
 * returns it and clears it, so the next read starts a new session.
 */
package com.cyvodor.cairn.util

import com.google.android.libraries.places.api.model.AutocompleteSessionToken

class GooglePlacesSessionManager {
    private var _token: AutocompleteSessionToken? = null

    val activeToken: AutocompleteSessionToken get() = _token ?: AutocompleteSessionToken.newInstance().also {
        _token = it
    }

    fun getAndExpireActiveToken(): AutocompleteSessionToken = activeToken.also { _token = null }
}
