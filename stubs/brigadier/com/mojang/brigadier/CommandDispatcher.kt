// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs a typed line against it.
package com.mojang.brigadier

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.RootCommandNode

class CommandDispatcher<S> {
    val root = RootCommandNode<S>()

    /**
     * Parses [input] (without a leading slash) against the tree and runs the command of the last
     * matched node. A node whose requirement fails for [source] is not there for it. Throws
     * [CommandSyntaxException] when the line matches no runnable node or an argument does not parse.
     */
    fun execute(input: String, source: S): Int {
        val (node, arguments) = parse(root, StringReader(input), source, emptyMap())
        return node.command!!.run(CommandContext(source, arguments))
    }

    private fun parse(
        node: CommandNode<S>,
        reader: StringReader,
        source: S,
        arguments: Map<String, Any>,
    ): Pair<CommandNode<S>, Map<String, Any>> {
        if (!reader.canRead()) {
            if (node.command != null) return node to arguments
            throw CommandSyntaxException("Unknown or incomplete command", reader)
        }
        val start = reader.cursor
        var error: CommandSyntaxException? = null
        // The deepest failure among the candidate children is the one reported.
        for (child in node.relevantNodes(reader)) {
            if (!child.canUse(source)) continue
            reader.cursor = start
            try {
                val parsed = HashMap(arguments)
                child.parse(reader, parsed)
                if (reader.canRead()) {
                    if (reader.peek() != ' ') throw CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader)
                    reader.skip()
                }
                return parse(child, reader, source, parsed)
            } catch (e: CommandSyntaxException) {
                if (error == null || e.cursor > error.cursor) error = e
            }
        }
        reader.cursor = start
        throw error ?: CommandSyntaxException("Unknown command", reader)
    }
}
