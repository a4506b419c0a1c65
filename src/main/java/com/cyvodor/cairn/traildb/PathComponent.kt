/*
 * Declares an empty marker interface with no members.
 */
package com.cyvodor.cairn.traildb

interface PathComponent {

}
