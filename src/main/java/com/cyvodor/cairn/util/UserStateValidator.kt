/*
 * Checks the user manager's debugging token-and-user pair and reports any problems to the server.
 * validateUser runs validateTokenAndUser, which adds a coded message to the shared debugMessages
 * list for each failure. validateUser then joins the queued messages with newlines, enqueues them
 * in one testPost call and clears the list. The returned code is 0 when there is no pair or the
 * user is complete, 1 when there is a pair but no user, and 2 when the given name, surname or
 * email is missing.
 */
package com.cyvodor.cairn.util

import android.content.Context
import com.cyvodor.cairn.UserManager
import com.cyvodor.cairn.api2.withCallback

class UserStateValidator {
    companion object {

        /**
         * Shared by every caller; validateTokenAndUser fills it, and only validateUser empties it,
         * after sending.
         */
        val debugMessages = mutableListOf<String>()

        fun validateUser(context: Context, location: String) {
            val userManager = context.cyvoDor.userManager

            validateTokenAndUser(userManager, location, context)

            if (debugMessages.size > 0) {
                val message = debugMessages.joinToString("\n")
                context.cyvoDor.api2.service.testPost(message).enqueue(withCallback({ }))

                debugMessages.clear()
            }
        }

        fun validateTokenAndUser(userManager: UserManager, location: String, context: Context? = null): Int {
            if (userManager.tokenAndUserForDebugging != null) {
                var code: Int

                if (userManager.tokenAndUserForDebugging?.user == null) {
                    code = 1

                    debugAlert(context, "Logged in with token and null user")
                    debugMessages.add("UserManager validation failed in ${location} with code ${code}")

                } else {
                    val firstName = userManager.tokenAndUserForDebugging?.user?.givenName
                    val lastName = userManager.tokenAndUserForDebugging?.user?.surname
                    val email = userManager.tokenAndUserForDebugging?.user?.email

                    // A single missing field gives code 2; the message lists all three values, and
                    // a null one prints as the text null.
                    if (firstName == null || lastName == null || email == null) {
                        code = 2

                        debugAlert(context, "Logged in user has null fields: ${firstName}, ${lastName}, ${email}")
                        debugMessages.add("UserManager validation failed in ${location} with code ${code}: ${firstName}, ${lastName}, ${email}")

                    } else {
                        code = 0
                    }
                }

                return code
            }

            return 0
        }

        @Suppress("UNUSED_PARAMETER")
        fun debugAlert(context: Context?, message: String) {
        }
    }
}
