/*
 * Prints a fixed message to standard output when invoked.
 */
package com.cyvodor.cairn

object CloseSearchCallback : ()->Unit {
    override fun invoke() {
        System.out.println("closing search")
    }

}
