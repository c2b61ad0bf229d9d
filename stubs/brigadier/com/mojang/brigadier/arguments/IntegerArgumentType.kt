// Stand-in for Brigadier's IntegerArgumentType: an integer within bounds.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class IntegerArgumentType private constructor(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(reader: StringReader): Int {
        val start = reader.cursor
        return reader.inRange("Integer", start, reader.readInt(), min, max)
    }

    companion object {
        /**
         * Brigadier also offers integer() and integer(min); only this form exists here.
         */
        fun integer(min: Int, max: Int) = IntegerArgumentType(min, max)

        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name, Int::class.java)
    }
}
