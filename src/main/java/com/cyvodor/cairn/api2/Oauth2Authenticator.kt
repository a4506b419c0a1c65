/*
 * Answers OkHttp authentication challenges by refreshing the OAuth2 token synchronously and saving
 * the result in TokenStore. It then rebuilds the failed request with the new bearer header and an
 * OAuth1 signature. Returning null makes OkHttp give up and hand back the failing response.
 */
package com.cyvodor.cairn.api2

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class Oauth2Authenticator(
    val tokenStore: TokenStore,
    val oauth1Interceptor: OAuth1Interceptor,
    val oauth2Interceptor: OAuth2Interceptor) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // A retry is attempted only for URLs containing /api2/user, and only while a refresh token
        // is held.
        if (!response.request().url().toString().contains("/api2/user") || tokenStore.refreshToken.isBlank()) {
            return null
        }

        val call = tokenStore.api2.service.refreshToken(tokenStore.refreshToken)
        // execute blocks the current OkHttp thread until the refresh call returns.
        val refreshResponse = call.execute()
        if (refreshResponse.isSuccessful) {
            val tokens = refreshResponse.body() ?: return null
            // When the server sends no new refresh token, the current one is kept alongside the
            // new tokens.
            if (tokens.refresh_token.isNullOrBlank())
                tokenStore.onUpdatedTokens(TokenAndUser(tokens, tokenStore.refreshToken))
            else
                tokenStore.onUpdatedTokens(tokens)
            // if that is successful, rerun the original
            val authedResponse = oauth2Interceptor.addAccessToken(response.request())
            // The bearer header is added first, and the OAuth1 signature is applied to that
            // rebuilt request.
            return oauth1Interceptor.signRequest(authedResponse)
        }

        return null
    }
}
