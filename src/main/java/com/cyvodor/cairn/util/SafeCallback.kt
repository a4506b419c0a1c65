/*
 * Wraps an optional callback so it fires once; the atomic flag lets concurrent callers race
 * safely.
 */
package com.cyvodor.cairn.util

import java.util.concurrent.atomic.AtomicBoolean

class SafeCallback(val callback: ((Boolean) -> Unit)?) {

    var callbackDone = AtomicBoolean(false)

    fun back(success: Boolean) {
        val wasDone = callbackDone.compareAndSet(false, true)
        if (wasDone) {
            callback?.invoke(success)
        }
    }
}
