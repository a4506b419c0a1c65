/*
 * Holds a token response: the access and refresh tokens, the token type, the lifetime and the
 * signed-in user.
 */
package com.cyvodor.cairn.api2

import com.cyvodor.cairn.User

data class TokenAndUser(
        val access_token: String,
        val token_type: String,
        val expires_in: Int,
        val refresh_token: String?,
        val user: User
) {
    /**
     * Copies every field but swaps in the given refresh token.
     */
    constructor(clone : TokenAndUser, withRefreshToken: String) :
            this(clone.access_token,
                 clone.token_type,
                 clone.expires_in,
                 withRefreshToken,
                 clone.user)
}
