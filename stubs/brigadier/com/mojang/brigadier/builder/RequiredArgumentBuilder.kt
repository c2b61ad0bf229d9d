// Stand-in for Brigadier's RequiredArgumentBuilder: builds a node that parses a typed argument.
package com.mojang.brigadier.builder

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.tree.ArgumentCommandNode

class RequiredArgumentBuilder<S, T> private constructor(
    val name: String,
    val type: ArgumentType<T>,
) : ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    /** The console offers no completions, so the provider is not kept. */
    fun suggests(provider: SuggestionProvider<S>?) = this

    override fun getThis() = this

    override fun build() = withChildren(ArgumentCommandNode(name, type, command, requirement))

    companion object {
        fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type)
    }
}
