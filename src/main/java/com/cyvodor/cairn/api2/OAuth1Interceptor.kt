/*
 * Signs outgoing OkHttp requests with OAuth 1.0a. intercept passes each request to signRequest,
 * which draws a new nonce and timestamp and collects the encoded oauth, query and form parameters.
 * It then builds the base string with baseUrl and signs it with a key made from both secrets.
 * Builder requires all four credentials before it constructs the interceptor.
 */
package com.cyvodor.cairn.api2

import java.io.IOException
import java.net.URLEncoder
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.ByteString

/**
 * Signs every request with OAuth 1.0a HMAC-SHA1 (RFC 5849). The
 * signature covers the method, the base URL and the sorted oauth, query and form-body parameters;
 * the result is added as an "Authorization: OAuth ..." header.
 */
class OAuth1Interceptor private constructor(
    private val consumerKey: String,
    private val consumerSecret: String,
    private val accessToken: String,
    private val accessSecret: String) : Interceptor {

    /**
     * One generator per interceptor supplies the nonce bytes for every request it signs.
     */
    private val random = SecureRandom()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(signRequest(chain.request()))
    }

    fun signRequest(request: Request): Request {
        // Sixteen random bytes give a 32-character hex nonce, and oauth_timestamp is in whole
        // seconds.
        val nonceBytes = ByteArray(16)
        random.nextBytes(nonceBytes)
        // This is a sorted map, so the Authorization header lists its entries in name order, and
        // oauth_signature falls into that order too.
        val oauthParams = sortedMapOf(
            "oauth_consumer_key" to consumerKey,
            "oauth_nonce" to ByteString.of(*nonceBytes).hex(),
            "oauth_signature_method" to "HMAC-SHA1",
            "oauth_timestamp" to (System.currentTimeMillis() / 1000L).toString(),
            "oauth_token" to accessToken,
            "oauth_version" to "1.0")

        val params = mutableListOf<Pair<String, String>>()
        // Names and values are encoded before sorting, because the signature base sorts the
        // encoded forms.
        oauthParams.forEach { (name, value) -> params.add(percentEncode(name) to percentEncode(value)) }
        val url = request.url()
        for (i in 0 until url.querySize()) {
            // A query parameter that has no value, as in "?flag", is signed with an empty value.
            params.add(percentEncode(url.queryParameterName(i)) to percentEncode(url.queryParameterValue(i) ?: ""))
        }
        val body = request.body()
        // Only form bodies add parameters; any other body type is left out of the signature.
        if (body is FormBody) {
            for (i in 0 until body.size()) {
                params.add(percentEncode(body.name(i)) to percentEncode(body.value(i)))
            }
        }
        // Parameters sort by name, then by value when a name repeats: a=2&a=1 becomes a=1&a=2.
        params.sortWith(compareBy<Pair<String, String>> { it.first }.thenBy { it.second })
        val paramString = params.joinToString("&") { "${it.first}=${it.second}" }

        // The parameter string is encoded a second time, so its "=" and "&" appear as %3D and %26
        // inside the base string.
        val baseString = request.method().uppercase() + "&" +
                percentEncode(baseUrl(url)) + "&" +
                percentEncode(paramString)
        // The key always contains the "&" separator, even when one of the secrets is empty.
        val key = percentEncode(consumerSecret) + "&" + percentEncode(accessSecret)
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val signature = ByteString.of(*mac.doFinal(baseString.toByteArray(Charsets.UTF_8))).base64()

        // The signature is added only after signing, so it never covers itself.
        oauthParams["oauth_signature"] = signature
        val authorization = "OAuth " + oauthParams.entries.joinToString(", ") {
            "${percentEncode(it.key)}=\"${percentEncode(it.value)}\""
        }
        return request.newBuilder()
            .addHeader("Authorization", authorization)
            .build()
    }

    /**
     * Scheme and host in lower case; the port only when it is not the scheme's default.
     */
    private fun baseUrl(url: HttpUrl): String {
        // HttpUrl.defaultPort is 80 for http and 443 for https. So https on port 443 adds no port,
        // while port 8443 adds ":8443". The query is left out here because its parameters are
        // already in the parameter string.
        val port = if (url.port() == HttpUrl.defaultPort(url.scheme())) "" else ":${url.port()}"
        return "${url.scheme().lowercase()}://${url.host().lowercase()}$port${url.encodedPath()}"
    }

    /**
     * RFC 3986 encoding: only A-Z a-z 0-9 - . _ ~ stay as they are.
     */
    private fun percentEncode(value: String): String {
        // URLEncoder does form encoding, and these replacements bring it to the RFC 3986 set. For
        // example, "a b*~" encodes to "a+b*%7E" and ends as "a%20b%2A~". A literal "+" is already
        // encoded as %2B, so only spaces become %20.
        return URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
    }

    class Builder {
        private var consumerKey: String? = null
        private var consumerSecret: String? = null
        private var accessToken: String? = null
        private var accessSecret: String? = null

        fun consumerKey(consumerKey: String): Builder {
            this.consumerKey = consumerKey
            return this
        }

        fun consumerSecret(consumerSecret: String): Builder {
            this.consumerSecret = consumerSecret
            return this
        }

        fun accessToken(accessToken: String): Builder {
            this.accessToken = accessToken
            return this
        }

        fun accessSecret(accessSecret: String): Builder {
            this.accessSecret = accessSecret
            return this
        }

        /**
         * Throws IllegalStateException for the first credential that is unset, checked in
         * constructor order.
         */
        fun build(): OAuth1Interceptor {
            return OAuth1Interceptor(
                consumerKey ?: throw IllegalStateException("consumerKey not set"),
                consumerSecret ?: throw IllegalStateException("consumerSecret not set"),
                accessToken ?: throw IllegalStateException("accessToken not set"),
                accessSecret ?: throw IllegalStateException("accessSecret not set"))
        }
    }
}
