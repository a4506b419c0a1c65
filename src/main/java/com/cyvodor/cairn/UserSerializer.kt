/*
 * Contract for storing and reloading a TokenAndUser, with null allowed both ways.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.api2.TokenAndUser

interface UserSerializer {
    abstract fun saveTokenAndUser(tokenAndUser: TokenAndUser?)
    abstract fun loadTokenAndUser(): TokenAndUser?
}
