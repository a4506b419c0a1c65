/*
 * Keeps the current refresh and bearer tokens, takes updated tokens and exposes a CairnAPI2.
 */
package com.cyvodor.cairn.api2

interface TokenStore {
    fun onUpdatedTokens(tokenAndUser : TokenAndUser)

    val refreshToken : String
    val bearerToken : String
    val api2 : CairnAPI2
}
