// Stand-in for Brigadier's FloatArgumentType: a float within bounds.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class FloatArgumentType private constructor(private val min: Float, private val max: Float) : ArgumentType<Float> {
    override fun parse(reader: StringReader): Float {
        val start = reader.cursor
        return reader.inRange("Float", start, reader.readFloat(), min, max)
    }

    companion object {
        /**
         * Brigadier also offers floatArg() and floatArg(min); only this form exists here.
         */
        fun floatArg(min: Float, max: Float) = FloatArgumentType(min, max)

        fun getFloat(context: CommandContext<*>, name: String): Float = context.getArgument(name, Float::class.java)
    }
}
