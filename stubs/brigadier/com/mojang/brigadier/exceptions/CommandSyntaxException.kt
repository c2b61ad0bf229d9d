// Stand-in for Brigadier's CommandSyntaxException: a typed line that does not parse or may not run.
package com.mojang.brigadier.exceptions

import com.mojang.brigadier.StringReader

class CommandSyntaxException(
    val rawMessage: String,
    val input: String? = null,
    val cursor: Int = -1,
) : Exception(if (input == null || cursor < 0) rawMessage else "$rawMessage at position $cursor: ${input.take(cursor)}<--[HERE]") {
    constructor(rawMessage: String, reader: StringReader) : this(rawMessage, reader.string, reader.cursor)
}
