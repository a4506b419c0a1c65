/*
 * A callback contract for being told that the profile photo changed, with the new value passed as
 * a String.
 */
package com.cyvodor.cairn

interface ProfilePhotoChangeDelegate {
    fun onProfilePhotoChange(newValue: String)
}
