// Stand-in for Brigadier's LiteralArgumentBuilder: builds a node matched by a fixed word.
package com.mojang.brigadier.builder

import com.mojang.brigadier.tree.LiteralCommandNode

class LiteralArgumentBuilder<S> private constructor(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this

    override fun build() = withChildren(LiteralCommandNode(literal, command, requirement))

    companion object {
        fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}
