/*
 * A single-method contract for stopping the handling of a response.
 */
package com.cyvodor.cairn

interface EndCairnResponseHandlerManager {
    fun stopHandlingResponse()
}
