/*
 * Dispatches a log call to the Android Log level chosen by a one-letter type, looking it up in a
 * lazily built map of logging lambdas.
 */
package com.cyvodor.cairn.locationutil

import android.util.Log

class TypeLog {
    companion object {
        val typeToLog by lazy {
            listOf<Pair<String, (String, String) -> Unit>>(
                "i" to { tag, message -> Log.i(tag, message) },
                "d" to { tag, message -> Log.d(tag, message) },
                "w" to { tag, message -> Log.w(tag, message) },
                "e" to { tag, message -> Log.e(tag, message) }
            ).toMap()
        }

        fun Log(
            type: String,
            tag: String,
            message: String
        ) {
            // Unknown types such as "v" throw an exception instead of being silently dropped.
            if (!typeToLog.containsKey(type)) {
                throw Exception("log type not found: $type")
            }
            typeToLog[type]?.invoke(tag, message)
        }
    }
}
