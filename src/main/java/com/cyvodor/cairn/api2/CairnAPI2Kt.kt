/*
 * Turns optional success and failure lambdas into a Retrofit Callback; a null lambda drops that
 * outcome.
 */
package com.cyvodor.cairn.api2

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun <T> withCallback(
        success: ((Response<T>) -> Unit)?,
        failure: ((Throwable) -> Unit)? = null) : Callback<T> {

    return object: Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // Fires for every HTTP reply, error codes included, so callers must check
            // isSuccessful.
            success?.invoke(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            failure?.invoke((t))
        }
    }
}
