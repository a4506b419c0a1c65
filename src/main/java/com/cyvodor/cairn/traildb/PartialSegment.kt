/*
 * Declares an empty class with no members or behavior.
 */
package com.cyvodor.cairn.traildb

class PartialSegment {
}
