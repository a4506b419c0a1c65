/*
 * Doubles single quotes so the text can be placed inside a quoted SQL literal.
 */
@file:JvmName("TrailDBInternalKt")

package com.cyvodor.cairn.database

import java.util.regex.Pattern

val String.cleanForSQL : String
    get() = singleQuoteRegex.replace(this, "\'\'")

private val singleQuoteRegex = Pattern.compile("\'").toRegex()
