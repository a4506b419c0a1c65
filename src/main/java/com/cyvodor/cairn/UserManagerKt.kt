/*
 * Adapts two optional Kotlin lambdas into a Retrofit Callback, so a call site passes only the
 * handlers it cares about.
 */
@file:JvmName("UserManagerKt")

package com.cyvodor.cairn

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun <T> withCallback(success: ((response: Response<T>) -> Unit)?,
                     failure: ((t:Throwable) -> Unit)? = null): Callback<T>
{
    // A null handler makes that outcome a no-op.
    return object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            success?.invoke(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            failure?.invoke(t)
        }
    }
}
