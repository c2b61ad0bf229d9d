// Stand-in for Brigadier's StringReader: a cursor over a typed command line.
package com.mojang.brigadier

import com.mojang.brigadier.exceptions.CommandSyntaxException

class StringReader(val string: String) {
    var cursor = 0

    val remaining: String get() = string.substring(cursor)

    fun canRead(length: Int = 1) = cursor + length <= string.length

    fun peek() = string[cursor]

    fun skip() { cursor++ }

    /** Reads the chars [0-9A-Za-z_+.-] from the cursor; may be empty. */
    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && (peek() in '0'..'9' || peek() in 'A'..'Z' || peek() in 'a'..'z' || peek() in "_+.-")) skip()
        return string.substring(start, cursor)
    }

    fun readInt(): Int = readNumber("integer", String::toIntOrNull)

    /**
     * In this stub, readFloat and readDouble reject a value that overflows to infinity; Brigadier
     * accepts such a value.
     */
    fun readFloat(): Float = readNumber("float") { it.toFloatOrNull()?.takeIf { f -> f.isFinite() } }

    fun readDouble(): Double = readNumber("double") { it.toDoubleOrNull()?.takeIf { d -> d.isFinite() } }

    /**
     * Quoted words are not read here, but Brigadier's readBoolean also accepts a quoted true or
     * false.
     */
    fun readBoolean(): Boolean {
        val start = cursor
        return when (val word = readUnquotedString()) {
            "" -> throw CommandSyntaxException("Expected bool", this)
            "true" -> true
            "false" -> false
            else -> { cursor = start; throw CommandSyntaxException("Invalid bool, expected true or false but found '$word'", this) }
        }
    }

    private fun <T> readNumber(kind: String, convert: (String) -> T?): T {
        val start = cursor
        while (canRead() && (peek() in '0'..'9' || peek() == '.' || peek() == '-')) skip()
        val text = string.substring(start, cursor)
        if (text.isEmpty()) throw CommandSyntaxException("Expected $kind", this)
        return convert(text) ?: run { cursor = start; throw CommandSyntaxException("Invalid $kind '$text'", this) }
    }
}
