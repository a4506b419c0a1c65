/*
 * Saves and loads the logged-in TokenAndUser through the context's objectPref under one fixed key.
 * Saving uses Commit.Now.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.api2.TokenAndUser
import com.cyvodor.cairn.util.Commit
import com.cyvodor.cairn.util.objectPref

class ContextUserSerializer(val context: Context) : UserSerializer {
    override fun saveTokenAndUser(tokenAndUser: TokenAndUser?) {
        context.objectPref.set("LoggedInTokenAndUser", Commit.Now, tokenAndUser)
    }

    override fun loadTokenAndUser(): TokenAndUser? {
        // This key must match the one used in saveTokenAndUser, or loading will not see what was
        // saved.
        return context.objectPref.get("LoggedInTokenAndUser", TokenAndUser::class.java)
    }
}
