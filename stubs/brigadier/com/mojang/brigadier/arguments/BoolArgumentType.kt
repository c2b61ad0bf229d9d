// Stand-in for Brigadier's BoolArgumentType: true or false.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

class BoolArgumentType private constructor() : ArgumentType<Boolean> {
    override fun parse(reader: StringReader): Boolean = reader.readBoolean()

    companion object {
        fun bool() = BoolArgumentType()

        fun getBool(context: CommandContext<*>, name: String): Boolean = context.getArgument(name, Boolean::class.java)
    }
}
