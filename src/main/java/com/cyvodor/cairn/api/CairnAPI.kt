/*
 * Builds the OkHttp client and Retrofit service used to reach the server. The client always puts
 * the auth interceptor first, followed by any extra interceptors in list order. Setting apiBaseUrl
 * rebuilds the service on the same client. withCallback adapts plain lambdas to Retrofit's
 * Callback.
 */
package com.cyvodor.cairn.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class CairnAPI(extraIntereptors: List<Interceptor> = emptyList()) {
    companion object {
        val GUEST_UID = "android-guest-v1"
        val API_VERSION = "2"
    }

    /**
     * Starts at the first entry of ApiHelper.apiServers.
     */
    private var internalApiBaseUrl = ApiHelper.apiServers[0].absolteUrl
    val authIntereptor = CairnAuthInterceptor()

    /**
     * The auth interceptor is added before the extras, so it sees each request first and the
     * extras receive the signed URL.
     */
    val httpClient: OkHttpClient by lazy {
        var builder = OkHttpClient.Builder().addInterceptor(authIntereptor)
        extraIntereptors.forEach { builder = builder.addInterceptor(it) }
        builder.build()
    }

    /**
     * This initializer reads internalApiBaseUrl and httpClient, so they must stay declared above
     * it. It also forces the lazy client to be built during construction.
     */
    var service = ApiHelper.getApiService(internalApiBaseUrl, httpClient)

    /**
     * Callers that kept a reference to the old service still use the old URL.
     */
    var apiBaseUrl: String
        set(value) {
            internalApiBaseUrl = value
            Timber.d("Set server to $value")
            service = ApiHelper.getApiService(internalApiBaseUrl, httpClient)
        }
        get() {
            return internalApiBaseUrl
        }
}

// Wraps optional success and failure lambdas into a Retrofit Callback
fun <T> withCallback(success: ((Response<T>) -> Unit)?, failure: ((Throwable) -> Unit)? = null): Callback<T> {
    return object : Callback<T> {
        /**
         * Retrofit also delivers non-2xx HTTP responses here, so success must check the status
         * itself.
         */
        override fun onResponse(call: Call<T>, response: Response<T>) {
            success?.invoke(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            failure?.invoke(t)
        }
    }
}
