/*
 * Two commit timings, Now and Soon.
 */
package com.cyvodor.cairn.util

enum class Commit {
    Now,
    Soon
}
