// Stand-in for Brigadier's StringArgumentType: a single word or the rest of the line.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class StringArgumentType private constructor(private val greedy: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader): String =
        if (greedy) reader.remaining.also { reader.cursor = reader.string.length } else reader.readUnquotedString()

    companion object {
        // Brigadier's quotable string() factory has no counterpart here.
        fun word() = StringArgumentType(false)

        fun greedyString() = StringArgumentType(true)

        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
