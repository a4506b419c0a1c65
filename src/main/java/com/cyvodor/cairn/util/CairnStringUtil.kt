package com.cyvodor.cairn.util

import java.text.Normalizer
import java.util.regex.Pattern

class CairnStringUtil {

    companion object {
        val removeDiacriticsPattern: Pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

        fun stripAccents(input: String): String {
            // NFD splits accented letters into a base letter followed by combining marks, which
            // the pattern below then removes.
            val decomposed = StringBuilder(Normalizer.normalize(input, Normalizer.Form.NFD))
            convertRemainingAccentCharacters(decomposed)
            // Remove all the diacritical marks that we may have just decomposed.
            return removeDiacriticsPattern.matcher(decomposed).replaceAll("")
        }

        /**
         * Ł and ł have no decomposition under NFD, so they are swapped for plain L and l here;
         * replacing one char at the same index keeps the length and loop bounds unchanged.
         */
        private fun convertRemainingAccentCharacters(decomposed: StringBuilder) {
            for (i in 0 until decomposed.length) {
                // Les ł ne se normalisent pas, il faut les convertir avant
                if (decomposed[i] == 'Ł') {
                    decomposed.deleteCharAt(i)
                    decomposed.insert(i, 'L')
                } else if (decomposed[i] == 'ł') {
                    decomposed.deleteCharAt(i)
                    decomposed.insert(i, 'l')
                }
            }
        }
    }
}
