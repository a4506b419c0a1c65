/*
 * Base activity holding at most one login response handler. Replacing or nulling
 * loginResponseHandler calls clear(endCallOnClear) on the old handler, and onStop does this
 * through cancelPendingLogin, which subclasses may override.
 */
package com.cyvodor.cairn

import androidx.appcompat.app.AppCompatActivity

abstract class LoginAppCompatActivityBase constructor (val endCallOnClear : Boolean) : AppCompatActivity() {

    var loginResponseHandler : UserManager.LoginResponseHandler? = null
        set(value) {
            when {
                field != null -> {

                    field?.clear(endCallOnClear)
                }
                else -> {}
            }
            field = value
        }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        cancelPendingLogin()
        super.onStop()
    }

    open fun cancelPendingLogin () {
        loginResponseHandler = null
    }


}
