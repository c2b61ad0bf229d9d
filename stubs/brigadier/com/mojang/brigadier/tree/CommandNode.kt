// Stand-in for Brigadier's CommandNode: a node of the command tree with its children.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import java.util.function.Predicate

abstract class CommandNode<S>(
    val command: Command<S>?,
    val requirement: Predicate<S>,
) {
    private val childMap = LinkedHashMap<String, CommandNode<S>>()

    abstract val name: String

    val children: Collection<CommandNode<S>> get() = childMap.values

    fun canUse(source: S) = requirement.test(source)

    /** Adds [node]; one of the same name is replaced. */
    fun addChild(node: CommandNode<S>) { childMap[node.name] = node }

    /** Reads this node's part of the line, adding a parsed argument to [arguments]. */
    abstract fun parse(reader: StringReader, arguments: MutableMap<String, Any>)

    /** The literal child naming the next word if there is one, else every argument child. */
    fun relevantNodes(reader: StringReader): Collection<CommandNode<S>> {
        val literal = childMap[reader.remaining.substringBefore(' ')] as? LiteralCommandNode<S>
        return if (literal != null) listOf(literal) else children.filterIsInstance<ArgumentCommandNode<S, *>>()
    }
}
