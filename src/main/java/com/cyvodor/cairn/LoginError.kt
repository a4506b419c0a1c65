/*
 * Turns a Retrofit response into a login error. A successful response gives null, a JSON error
 * body gives its fields plus the HTTP status, and an absent or non-JSON body gives an error
 * holding only the HTTP status.
 */
package com.cyvodor.cairn

import com.google.gson.Gson
import retrofit2.Response

/**
 * responseCode is a var because Gson builds the object from the body and the HTTP status is set
 * afterwards.
 */
data class LoginError ( var responseCode : Int = 0,
                         val code: Int = 0,

                         val userMessage : String = "" ) {



    companion object {
        fun <T> fromResult(result: Response<T>): LoginError? {
            if (result.isSuccessful) {
                return null
            }
            // string() reads and consumes the error body, so it can be read only once.
            var errStr = result.errorBody()?.string()
            if (errStr != null) {
                try {
                    val loginErr = Gson().fromJson(errStr, LoginError::class.java)
                    loginErr.responseCode = result.code()
                    return loginErr
                } catch (t: Throwable) {
                    //deserializing JSON error failed
                    println ("Non JSON error response:" + errStr)
                }
            }
            // For example, a 500 with body "oops" makes Gson throw, the body is printed, and the
            // result is LoginError(500, 0, "").
            return LoginError(result.code())
        }
    }
}
