/*
 * Turns number tokens in address text into written words, so entered text can match addresses
 * spelled either way. A table pairs each number from 0 to 99 with its suffixed form, its cardinal
 * word and its ordinal word, and the init block builds two maps from it once. wordReplaceMap
 * rewrites whole space-separated tokens. endExtraReplaceMap supplies extra spellings for the last
 * token only, which replaceNumbersWithWordsInPrefix adds as alternatives. Matching is exact and
 * case-sensitive, so only upper-case tokens are replaced.
 */
package com.cyvodor.cairn.util

// Some addresses use written out numbers instead of the number forms (Tenth Ave vs 10th Ave).
// This object contains code to turn entered numbers into their written out forms.
object NumbersToWords {
  // Handles numbers 0-99.
  val lookupTable: List<List<String>> =
      listOf(
          listOf("0TH", "ZERO", "ZEROTH"),
          listOf("1ST", "ONE", "FIRST"),
          listOf("2ND", "TWO", "SECOND"),
          listOf("3RD", "THREE", "THIRD"),
          listOf("4TH", "FOUR", "FOURTH"),
          listOf("5TH", "FIVE", "FIFTH"),
          listOf("6TH", "SIX", "SIXTH"),
          listOf("7TH", "SEVEN", "SEVENTH"),
          listOf("8TH", "EIGHT", "EIGHTH"),
          listOf("9TH", "NINE", "NINTH"),
          listOf("10TH", "TEN", "TENTH"),
          listOf("11TH", "ELEVEN", "ELEVENTH"),
          listOf("12TH", "TWELVE", "TWELFTH"),
          listOf("13TH", "THIRTEEN", "THIRTEENTH"),
          listOf("14TH", "FOURTEEN", "FOURTEENTH"),
          listOf("15TH", "FIFTEEN", "FIFTEENTH"),
          listOf("16TH", "SIXTEEN", "SIXTEENTH"),
          listOf("17TH", "SEVENTEEN", "SEVENTEENTH"),
          listOf("18TH", "EIGHTEEN", "EIGHTEENTH"),
          listOf("19TH", "NINETEEN", "NINETEENTH"),
          listOf("20TH", "TWENTY", "TWENTIETH"),
          listOf("21ST", "TWENTYONE", "TWENTYFIRST"),
          listOf("22ND", "TWENTYTWO", "TWENTYSECOND"),
          listOf("23RD", "TWENTYTHREE", "TWENTYTHIRD"),
          listOf("24TH", "TWENTYFOUR", "TWENTYFOURTH"),
          listOf("25TH", "TWENTYFIVE", "TWENTYFIFTH"),
          listOf("26TH", "TWENTYSIX", "TWENTYSIXTH"),
          listOf("27TH", "TWENTYSEVEN", "TWENTYSEVENTH"),
          listOf("28TH", "TWENTYEIGHT", "TWENTYEIGHTH"),
          listOf("29TH", "TWENTYNINE", "TWENTYNINTH"),
          listOf("30TH", "THIRTY", "THIRTIETH"),
          listOf("31ST", "THIRTYONE", "THIRTYFIRST"),
          listOf("32ND", "THIRTYTWO", "THIRTYSECOND"),
          listOf("33RD", "THIRTYTHREE", "THIRTYTHIRD"),
          listOf("34TH", "THIRTYFOUR", "THIRTYFOURTH"),
          listOf("35TH", "THIRTYFIVE", "THIRTYFIFTH"),
          listOf("36TH", "THIRTYSIX", "THIRTYSIXTH"),
          listOf("37TH", "THIRTYSEVEN", "THIRTYSEVENTH"),
          listOf("38TH", "THIRTYEIGHT", "THIRTYEIGHTH"),
          listOf("39TH", "THIRTYNINE", "THIRTYNINTH"),
          listOf("40TH", "FORTY", "FORTIETH"),
          listOf("41ST", "FORTYONE", "FORTYFIRST"),
          listOf("42ND", "FORTYTWO", "FORTYSECOND"),
          listOf("43RD", "FORTYTHREE", "FORTYTHIRD"),
          listOf("44TH", "FORTYFOUR", "FORTYFOURTH"),
          listOf("45TH", "FORTYFIVE", "FORTYFIFTH"),
          listOf("46TH", "FORTYSIX", "FORTYSIXTH"),
          listOf("47TH", "FORTYSEVEN", "FORTYSEVENTH"),
          listOf("48TH", "FORTYEIGHT", "FORTYEIGHTH"),
          listOf("49TH", "FORTYNINE", "FORTYNINTH"),
          listOf("50TH", "FIFTY", "FIFTIETH"),
          listOf("51ST", "FIFTYONE", "FIFTYFIRST"),
          listOf("52ND", "FIFTYTWO", "FIFTYSECOND"),
          listOf("53RD", "FIFTYTHREE", "FIFTYTHIRD"),
          listOf("54TH", "FIFTYFOUR", "FIFTYFOURTH"),
          listOf("55TH", "FIFTYFIVE", "FIFTYFIFTH"),
          listOf("56TH", "FIFTYSIX", "FIFTYSIXTH"),
          listOf("57TH", "FIFTYSEVEN", "FIFTYSEVENTH"),
          listOf("58TH", "FIFTYEIGHT", "FIFTYEIGHTH"),
          listOf("59TH", "FIFTYNINE", "FIFTYNINTH"),
          listOf("60TH", "SIXTY", "SIXTIETH"),
          listOf("61ST", "SIXTYONE", "SIXTYFIRST"),
          listOf("62ND", "SIXTYTWO", "SIXTYSECOND"),
          listOf("63RD", "SIXTYTHREE", "SIXTYTHIRD"),
          listOf("64TH", "SIXTYFOUR", "SIXTYFOURTH"),
          listOf("65TH", "SIXTYFIVE", "SIXTYFIFTH"),
          listOf("66TH", "SIXTYSIX", "SIXTYSIXTH"),
          listOf("67TH", "SIXTYSEVEN", "SIXTYSEVENTH"),
          listOf("68TH", "SIXTYEIGHT", "SIXTYEIGHTH"),
          listOf("69TH", "SIXTYNINE", "SIXTYNINTH"),
          listOf("70TH", "SEVENTY", "SEVENTIETH"),
          listOf("71ST", "SEVENTYONE", "SEVENTYFIRST"),
          listOf("72ND", "SEVENTYTWO", "SEVENTYSECOND"),
          listOf("73RD", "SEVENTYTHREE", "SEVENTYTHIRD"),
          listOf("74TH", "SEVENTYFOUR", "SEVENTYFOURTH"),
          listOf("75TH", "SEVENTYFIVE", "SEVENTYFIFTH"),
          listOf("76TH", "SEVENTYSIX", "SEVENTYSIXTH"),
          listOf("77TH", "SEVENTYSEVEN", "SEVENTYSEVENTH"),
          listOf("78TH", "SEVENTYEIGHT", "SEVENTYEIGHTH"),
          listOf("79TH", "SEVENTYNINE", "SEVENTYNINTH"),
          listOf("80TH", "EIGHTY", "EIGHTIETH"),
          listOf("81ST", "EIGHTYONE", "EIGHTYFIRST"),
          listOf("82ND", "EIGHTYTWO", "EIGHTYSECOND"),
          listOf("83RD", "EIGHTYTHREE", "EIGHTYTHIRD"),
          listOf("84TH", "EIGHTYFOUR", "EIGHTYFOURTH"),
          listOf("85TH", "EIGHTYFIVE", "EIGHTYFIFTH"),
          listOf("86TH", "EIGHTYSIX", "EIGHTYSIXTH"),
          listOf("87TH", "EIGHTYSEVEN", "EIGHTYSEVENTH"),
          listOf("88TH", "EIGHTYEIGHT", "EIGHTYEIGHTH"),
          listOf("89TH", "EIGHTYNINE", "EIGHTYNINTH"),
          listOf("90TH", "NINETY", "NINETIETH"),
          listOf("91ST", "NINETYONE", "NINETYFIRST"),
          listOf("92ND", "NINETYTWO", "NINETYSECOND"),
          listOf("93RD", "NINETYTHREE", "NINETYTHIRD"),
          listOf("94TH", "NINETYFOUR", "NINETYFOURTH"),
          listOf("95TH", "NINETYFIVE", "NINETYFIFTH"),
          listOf("96TH", "NINETYSIX", "NINETYSIXTH"),
          listOf("97TH", "NINETYSEVEN", "NINETYSEVENTH"),
          listOf("98TH", "NINETYEIGHT", "NINETYEIGHTH"),
          listOf("99TH", "NINETYNINE", "NINETYNINTH"),
      )

  /**
   * Maps each digit string to its cardinal ("10" → "TEN") and each suffixed form to its ordinal
   * ("10TH" → "TENTH"), plus the abbreviations "MT", "MT." and "ST".
   */
  val wordReplaceMap: Map<String, String>
  /**
   * Keys are cardinal words and suffixed forms missing their last letter; values are the spellings
   * tried in place of the last word.
   */
  val endExtraReplaceMap: Map<String, List<String>>

  init {
    val wordReplaceMapIntermediate: MutableMap<String, String> = mutableMapOf()
    val endExtraReplaceMapIntermediate: MutableMap<String, MutableList<String>> = mutableMapOf()

    // The row index is the number itself, so the table rows must stay in order from 0 to 99.
    for (i in lookupTable.indices) {
      val (number, cardinalNumber, ordinalNumber) = lookupTable[i]
      wordReplaceMapIntermediate[i.toString()] = cardinalNumber
      wordReplaceMapIntermediate[number] = ordinalNumber
      // dump ordinal into end extra alternates for known cardinal numbers
      endExtraReplaceMapIntermediate[cardinalNumber] = mutableListOf(ordinalNumber)
      // Dropping the last character turns "10TH" into "10T" and "1ST" into "1S", so a suffix
      // without its final letter still yields "TENTH" or "FIRST". wordReplaceMap never changes
      // these tokens, so they reach this lookup as typed.
      endExtraReplaceMapIntermediate[number.substring(0, number.length - 1)] =
          mutableListOf(ordinalNumber)

      // Tens and ones
      if (i in 1..9) {
        // Column 1 holds the cardinal, so "TWO" gets ["SECOND", "TWENTY"]. i*10 is at most 90,
        // which stays inside the table. This step must follow the put above, because the add needs
        // the list created there.
        val tensOrdinal = lookupTable[i * 10][1]
        endExtraReplaceMapIntermediate[cardinalNumber]?.add(tensOrdinal)
      }
    }

    // None of these keys clash with the number keys, and a bare "ST" differs from suffixed keys
    // such as "1ST".
    wordReplaceMapIntermediate["MT"] = "MOUNT"
    wordReplaceMapIntermediate["MT."] = "MOUNT"
    wordReplaceMapIntermediate["ST"] = "SAINT"

    wordReplaceMap = wordReplaceMapIntermediate
    endExtraReplaceMap = endExtraReplaceMapIntermediate
  }

  val matchWhiteSpace = Regex("\\s")

  /**
   * For example, "10TH AVE" becomes "TENTH AVE" and "MT 5" becomes "MOUNT FIVE". Splitting is on
   * single spaces, so runs of spaces give empty tokens that are kept, and the original spacing
   * survives the rejoin.
   */
  fun replaceNumbersWithWords(input: String): String {
    val result = splitToWordsAndReplace(input)
    if (result.isEmpty()) {
      return input
    }
    return result.joinToString(" ")
  }

  private fun splitToWordsAndReplace(input: String): List<String> {
    return input.split(" ").map { token -> wordReplaceMap[token] ?: token }
  }

  /**
   * For "MAIN 2" the result is "MAIN TWO", "MAIN SECOND", "MAIN TWENTY", and for "ELM 10T" it is
   * "ELM 10T", "ELM TENTH". If the last word has no alternates, the list holds only the plain
   * replacement.
   */
  fun replaceNumbersWithWordsInPrefix(input: String): List<String> {
    val allNumbersReplaced = splitToWordsAndReplace(input)
    if (allNumbersReplaced.isEmpty()) {
      return listOf(input)
    }

    val inputs = mutableListOf<String>()
    // The plain replacement comes first, before the alternatives for the last word.
    inputs.add(allNumbersReplaced.joinToString(" "))

    // The lookup uses the last word after replacement. A typed "2" is checked as "TWO", but a
    // complete "2ND" has already become "SECOND", which is not a key, so it gets no alternates.
    val replaceNumbersForEndings = endExtraReplaceMap[allNumbersReplaced.last()]
    if (replaceNumbersForEndings != null) {
      val allNumbersReplacedWithPossibleEndings = allNumbersReplaced.toMutableList()
      // Create alternative replacements for the last word, e.g. "TEN" also as "TENTH".
      for (replaceExtraNumber in replaceNumbersForEndings) {
        // One copy is reused. Each pass overwrites only the final slot and joins at once, so
        // strings already added are unaffected.
        allNumbersReplacedWithPossibleEndings[allNumbersReplaced.size - 1] = replaceExtraNumber
        inputs.add(allNumbersReplacedWithPossibleEndings.joinToString(" "))
      }
    }
    return inputs
  }
}
