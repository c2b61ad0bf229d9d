// Stand-in for Brigadier's RootCommandNode: the nameless top of the command tree.
package com.mojang.brigadier.tree

import com.mojang.brigadier.StringReader
import java.util.function.Predicate

class RootCommandNode<S> : CommandNode<S>(null, Predicate { true }) {
    override val name get() = ""

    override fun parse(reader: StringReader, arguments: MutableMap<String, Any>) = Unit
}
