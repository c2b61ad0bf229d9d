// Stand-in for Brigadier's LiteralCommandNode: a node matched by a whole fixed word.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.function.Predicate

class LiteralCommandNode<S>(
    val literal: String,
    command: Command<S>?,
    requirement: Predicate<S>,
) : CommandNode<S>(command, requirement) {
    override val name get() = literal

    override fun parse(reader: StringReader, arguments: MutableMap<String, Any>) {
        if (reader.remaining.substringBefore(' ') != literal) throw CommandSyntaxException("Expected literal $literal", reader)
        reader.cursor += literal.length
    }
}
