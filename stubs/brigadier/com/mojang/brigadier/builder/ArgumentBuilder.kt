// Stand-in for Brigadier's ArgumentBuilder: the shared part of the literal and argument builders.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.RootCommandNode
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    /** Holds the children built so far; a root node only for its child map. */
    private val holder = RootCommandNode<S>()

    val arguments: Collection<CommandNode<S>> get() = holder.children

    var command: Command<S>? = null
        private set

    var requirement: Predicate<S> = Predicate { true }
        private set

    protected abstract fun getThis(): T

    fun then(argument: ArgumentBuilder<S, *>): T = then(argument.build())

    fun then(argument: CommandNode<S>): T = getThis().also { holder.addChild(argument) }

    fun requires(requirement: Predicate<S>): T = getThis().also { this.requirement = requirement }

    fun executes(command: Command<S>?): T = getThis().also { this.command = command }

    /** Adds the built children to [node] and returns it. */
    protected fun <N : CommandNode<S>> withChildren(node: N): N = node.also { arguments.forEach(it::addChild) }

    abstract fun build(): CommandNode<S>
}
