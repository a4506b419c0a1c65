/*
 * Computes an HMAC-SHA256 of a text under a string key and returns it as lowercase hex. hashMac
 * encodes both strings as UTF-8, initialises a Mac with the key, digests the text and hands the
 * bytes to toHexString. Lookup and key failures are rethrown as SignatureException. getSignature
 * is a shortcut that signs only the "ts=<timestamp>" pair.
 */
package com.cyvodor.cairn.api

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.util.Formatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ApiSigner {
    companion object {

        val HASH_ALGORITHM = "HmacSHA256"

        /**
         * Each byte becomes exactly two hex digits, with negative bytes taken as unsigned: -1
         * gives "ff" and 10 gives "0a". A 32-byte SHA-256 MAC therefore yields 64 characters.
         */
        fun toHexString(bytes: ByteArray): String {
            val formatter = Formatter()
            for (b in bytes) {
                formatter.format("%02x", b)
            }
            return formatter.toString()
        }

        fun hashMac(text: String, secretKey: String): String {
            try {
                val key = SecretKeySpec(secretKey.toByteArray(), HASH_ALGORITHM)
                val mac = Mac.getInstance(key.algorithm)
                mac.init(key)

                val bytes = mac.doFinal(text.toByteArray())
                return toHexString(bytes)
            } catch (e: NoSuchAlgorithmException) {
                throw SignatureException("error building signature, no such algorithm in device " + HASH_ALGORITHM)
            } catch (e: InvalidKeyException) {
                throw SignatureException("error building signature, invalid key " + HASH_ALGORITHM)
            }
        }

        /**
         * Signs the same string the interceptor builds for a request with no query parameters,
         * under the same key literal, so both produce equal signatures for the same timestamp.
         */
        fun getSignature(ts: String) = hashMac("ts=$ts", "YOUR_API_SECRET")
    }
}
