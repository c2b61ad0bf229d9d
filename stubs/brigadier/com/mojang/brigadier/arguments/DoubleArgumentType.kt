// Stand-in for Brigadier's DoubleArgumentType: a double within bounds.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class DoubleArgumentType private constructor(private val min: Double, private val max: Double) : ArgumentType<Double> {
    override fun parse(reader: StringReader): Double {
        val start = reader.cursor
        return reader.inRange("Double", start, reader.readDouble(), min, max)
    }

    companion object {
        /**
         * Brigadier also offers doubleArg() and doubleArg(min); only this form exists here.
         */
        fun doubleArg(min: Double, max: Double) = DoubleArgumentType(min, max)

        fun getDouble(context: CommandContext<*>, name: String): Double = context.getArgument(name, Double::class.java)
    }
}
