/*
 * Adds a bearer Authorization header to outgoing OkHttp requests whenever the shared TokenStore
 * holds a token, and passes requests through untouched when it does not.
 */
package com.cyvodor.cairn.api2

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class OAuth2Interceptor(val tokens: TokenStore) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // With no bearer token, the request is sent exactly as built.
        if (tokens.bearerToken.isEmpty())
            return chain.proceed(request)

        // requestRequiresAuth checks only for a non-empty token, so any request that reaches here
        // with a token gets the header.
        if (requestRequiresAuth(request))
            request = addAccessToken(request)

        return chain.proceed(request)
    }

    fun requestRequiresAuth(request: Request): Boolean {
        return tokens.bearerToken.isNotEmpty()
    }

    /**
     * Replaces any Authorization header, so a retry after a refresh carries only the new token.
     */
    fun addAccessToken(originalRequest: Request): Request {
        return originalRequest
            .newBuilder()
            .header("Authorization", "Bearer " + tokens.bearerToken)
            .build()
    }
}
