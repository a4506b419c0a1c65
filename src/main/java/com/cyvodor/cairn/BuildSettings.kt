/*
 * Holds ROBO_TEST, a compile-time flag fixed to false.
 */
package com.cyvodor.cairn

class BuildSettings {
    companion object {
        const val ROBO_TEST = false
    }
}
