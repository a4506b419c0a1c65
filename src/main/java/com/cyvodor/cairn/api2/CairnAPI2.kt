/*
 * Builds the Retrofit service for the api2 endpoints on one OkHttp client that runs both OAuth
 * interceptors, an authenticator and a five-second whole-call timeout. Setting apiBaseUrl rebuilds
 * the service on that same client, so auth and timeout settings carry over to the new server.
 */
package com.cyvodor.cairn.api2

import android.os.Handler
import android.os.Looper
import com.cyvodor.cairn.api.ApiHelper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class CairnAPI2(val tokenStore: TokenStore) {
    /**
     * Declared before service because property initializers run top to bottom and service reads
     * this value.
     */
    private var internalApiBaseUrl = ApiHelper.apiServers[0].absolteUrl

    val oauth2Interceptor = OAuth2Interceptor(tokenStore)

    val oauth1Interceptor = OAuth1Interceptor.Builder()
                                .consumerKey("YOUR_CONSUMER_KEY")
                                .consumerSecret("YOUR_CONSUMER_SECRET")
                                .accessToken("")
                                .accessSecret("")
                                .build()

    val oauth2Authenticator = Oauth2Authenticator(tokenStore, oauth1Interceptor, oauth2Interceptor)

    /**
     * Interceptors run in the order they are added, oauth2 before oauth1, and OkHttp consults the
     * authenticator on 401 replies.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(oauth2Interceptor)
            .addInterceptor(oauth1Interceptor)
            .authenticator(oauth2Authenticator)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    var service = CairnAPI2.getApiService(internalApiBaseUrl, httpClient)

    var apiBaseUrl: String
        get() = internalApiBaseUrl
        set(value) {
            // Service instances taken before this point keep the old base URL.
            this.internalApiBaseUrl = value;
            Timber.d("Set server to $value")
            service = CairnAPI2.getApiService(internalApiBaseUrl, httpClient)
        }

    companion object {
        fun getApiService(apiBaseUrl: String, client: OkHttpClient): CairnOauthService {
            // Retrofit needs a trailing slash here: a base ending in "/" yields ".../api2/", and
            // every relative endpoint path resolves under it.
            val retrofit = Retrofit.Builder()
                    .baseUrl("${apiBaseUrl}api2/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) } // as Retrofit does on Android
                    .build();

            return retrofit.create(CairnOauthService::class.java);
        }
    }
}
