/*
 * Prints a failed search task's exception and takes no other action.
 */
package com.cyvodor.cairn

import com.google.android.gms.tasks.OnFailureListener

internal object FindGoogleSearchFailureListener : OnFailureListener {

    override fun onFailure(failure: Exception) {
        println("Failed: $failure")
    }
}
