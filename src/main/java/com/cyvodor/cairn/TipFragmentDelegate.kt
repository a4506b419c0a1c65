/*
 * Callback that a host implements to learn that a tip's OK button was pressed.
 */
package com.cyvodor.cairn

interface TipFragmentDelegate {
    fun tipFragmentDidClickOK(fragment: TipFragment)
}
