/*
 * Signs every outgoing request. It takes the current UTC timestamp and gathers the decoded query
 * pairs plus "ts", sorted and joined with "&". It computes an HMAC over that string and appends
 * both "ts" and the signature "s" to the URL before passing the request on.
 */
package com.cyvodor.cairn.api

import com.cyvodor.cairn.util.toUTCExtended
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Calendar

class CairnAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val ts = Calendar.getInstance().toUTCExtended()

        // Every query parameter plus the timestamp, sorted and joined, is what gets signed
        val s = (0 until request.url().querySize()).map {
            "${request.url().queryParameterName(it)}=${request.url().queryParameterValue(it)}"
        }.toMutableList()

        // Sorting covers whole "name=value" strings, so a query "b=2&a=1" signs as "a=1&b=2&ts=…".
        s.add("ts=$ts")
        val str = s.sorted().joinToString("&")

        val newSig = ApiSigner.hashMac(str, "YOUR_API_SECRET")
        // "s" is appended after signing and is never part of the signed string.
        val url = request.url().newBuilder()
                .addQueryParameter("ts", ts)
                .addQueryParameter("s", newSig)
                .build()

        val newRequest = request.newBuilder()
                .url(url)
                .build()

        return chain.proceed(newRequest)
    }
}
