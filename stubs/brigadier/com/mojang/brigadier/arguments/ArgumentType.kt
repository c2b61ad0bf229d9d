// Stand-in for Brigadier's ArgumentType: reads one typed argument from the line.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException

interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

/** Returns [value] if it lies in [min]..[max]; else moves the cursor back to [start] and throws. */
internal fun <T : Comparable<T>> StringReader.inRange(kind: String, start: Int, value: T, min: T, max: T): T {
    val bound = if (value < min) "less than $min" else if (value > max) "more than $max" else return value
    cursor = start
    throw CommandSyntaxException("$kind must not be $bound, found $value", this)
}
