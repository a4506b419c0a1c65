package com.cyvodor.cairn.database

import org.apache.commons.codec.language.DoubleMetaphone

class DoubleMetaphoneHelper {

    /*
     * Simple helper class for converting strings into MetaPhone strings.
     */

    companion object {
        /**
         * Created on first use and shared by every caller of this companion.
         */
        val doubleMetaphone: DoubleMetaphone by lazy {
            DoubleMetaphone().apply {
                // bump up the max length of metaphone strings
                maxCodeLen = 15
            }
        }

        /**
         * Encodes each space-separated word on its own and concatenates the codes, so "Mount Si"
         * yields two joined codes; empty words from repeated spaces add nothing when their code is
         * null.
         */
        fun advanced(input: String): String {
            return input.split(" ").map { doubleMetaphone.doubleMetaphone(it) ?: "" }.joinToString("")
        }

        fun get(input: String): String {
            // Encodes the whole input as one string; a null code becomes the empty string.
            return doubleMetaphone.doubleMetaphone(input) ?: ""
        }
    }
}
