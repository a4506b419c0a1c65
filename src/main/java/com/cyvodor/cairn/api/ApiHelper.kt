package com.cyvodor.cairn.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.cyvodor.cairn.util.cyvoDor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class ApiHelper {

    /**
     * The type decides the URL scheme in ApiServer (All gets https, the others http) and whether
     * serverTypeIsEnabled reports the server as enabled.
     */
    enum class ServerType {
        All,
        Debug,
        Emulator
    }

    companion object {
        /**
         * Order matters: getServerByName falls back to index 0, so Production is the default
         * whenever no stored name matches.
         */
        val apiServers = listOf(
            ApiServer(
                baseUrl = "api.trailmark.example",
                locateHost = "locate.trailmark.example",
                name = "Production"
            ),

            ApiServer(
                baseUrl = "api.staging.trailmark.example:9080",
                locateHost = "locate.staging.trailmark.example:9080",
                name = "Staging"
            ),

            ApiServer(
                baseUrl = "api.localhost.com:3000",
                locateHost = "locate.localhost.com:3000",
                name = "Localhost 3000",
                serverType = ApiHelper.ServerType.Debug
            ),
            ApiServer(
                baseUrl = "192.168.0.04:3000",
                locateHost = "192.168.0.04:3000",
                name = "192.168.0.04 3000",
                serverType = ApiHelper.ServerType.Debug
            ))

        /**
         * All is always enabled, Debug never is, and Emulator only when isEmulator detects an
         * emulator build.
         */
        fun serverTypeIsEnabled(serverType: ServerType): Boolean {
            if(serverType == ServerType.Emulator){
                return isEmulator()
            }
            if(serverType == ServerType.Debug) {
                return false
            }
            return true
        }

        fun isEmulator(): Boolean {
            // A heuristic that is true if any one of the fingerprint, model, manufacturer,
            // brand-and-device or product strings matches a known emulator marker.
            return (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT)
        }

        /**
         * Exact, case-sensitive match on name; an unknown name, or the "" that a missing
         * preference yields, returns the first entry.
         */
        fun getServerByName(name: String): ApiServer {
            for( n in 0..apiServers.size-1) {
                if(apiServers[n].name == name) {
                    return apiServers[n]
                }
            }
            return apiServers[0]
        }

        fun loadApiBaseUrl(context: Context): String {
            // Gives the full URL with scheme and trailing slash, in the form getApiService expects
            // as a base URL.
            return getApiServer(context).absolteUrl
        }

        fun getApiServer(context: Context): ApiServer {
            val settingsFileKey = "ApiSettings"
            val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(settingsFileKey, Context.MODE_PRIVATE)
            val key = "ApiServerType"
            // A missing key reads as "", which getServerByName maps to the first listed server.
            val apiServerType = prefs.getString(key, "")
            // A value "http://HOST:PORT/" is a custom server's base URL rather than a listed name.
            if (apiServerType != null && apiServerType.startsWith("http://")) {
                val host = apiServerType.removePrefix("http://").trimEnd('/')
                return ApiServer(host, host, apiServerType, ServerType.Debug)
            }

            return getServerByName(apiServerType ?: "")
        }

        fun saveApiServer(server: ApiServer, context: Context) {
            val settingsFileKey = "ApiSettings"
            val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(settingsFileKey, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            val key = "ApiServerType"
            editor.putString(key, server.name)
            Timber.d("Save api server: ${server.name}: ${server.absolteUrl}")
            // This updates the live base URL at once, while apply() writes the preference
            // asynchronously.
            context.cyvoDor.setApiBaseUrl(server.absolteUrl)
            editor.apply()
        }

        /**
         * Retrofit rejects a base URL that does not end in "/", which absolteUrl always supplies.
         */
        fun getApiService(apiBaseUrl: String, client: OkHttpClient): CairnApiService {
            // Configure Retrofit to send a request, parse the response to
            // a Java object, etc
            val retrofit = Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()

            // Use the created instance of Retrofit to instantiate the service interface
            return retrofit.create(CairnApiService::class.java)
        }

    }
}
