/*
 * Converts a 0–100 percentage to a 0–255 alpha using integer division; for example, 50 gives 12750
 * / 100 = 127.
 */
package com.cyvodor.cairn.util

private fun percentToAlpha(alphaPercent: Int) = alphaPercent.times(255) / 100
