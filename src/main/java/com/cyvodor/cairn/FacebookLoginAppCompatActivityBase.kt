/*
 * A base for login activities whose pending login is cancelled only on back press, which also
 * unregisters callbackManager from LoginManager.
 */
package com.cyvodor.cairn

import com.facebook.CallbackManager
import com.facebook.login.LoginManager

abstract class FacebookLoginAppCompatActivityBase : LoginAppCompatActivityBase(true) {

    override fun onBackPressed() {
        reallyCancelPendingLogin()
        super.onBackPressed()
    }

    /**
     * A no-op, so base-class cancellation calls leave the login running.
     */
    override fun cancelPendingLogin() {
        // don't do anything
    }

    private fun reallyCancelPendingLogin() {
        super.cancelPendingLogin()
        if (callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(callbackManager!!)
            callbackManager = null
        }
    }

    protected var callbackManager: CallbackManager? = null

}
