// Stand-in for Brigadier's ArgumentCommandNode: a node that parses a typed argument.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import java.util.function.Predicate

class ArgumentCommandNode<S, T>(
    override val name: String,
    val type: ArgumentType<T>,
    command: Command<S>?,
    requirement: Predicate<S>,
) : CommandNode<S>(command, requirement) {
    /**
     * Only the value is stored, unlike Brigadier, which keeps a ParsedArgument with its range.
     */
    override fun parse(reader: StringReader, arguments: MutableMap<String, Any>) {
        arguments[name] = type.parse(reader) as Any
    }
}
