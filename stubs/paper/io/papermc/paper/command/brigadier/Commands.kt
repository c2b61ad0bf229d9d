/*
 * Stand-in for Paper's Brigadier command glue: the source stack, node factories and the registrar
 * that adds a plug-in's command (and its aliases) to the server's dispatcher.
 */
package io.papermc.paper.command.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.tree.LiteralCommandNode
import org.bukkit.command.CommandSender

interface CommandSourceStack {
    val sender: CommandSender
}

interface Commands {
    fun register(node: LiteralCommandNode<CommandSourceStack>, description: String?, aliases: Collection<String>): Set<String>

    companion object {
        @JvmStatic fun literal(literal: String): LiteralArgumentBuilder<CommandSourceStack> = LiteralArgumentBuilder.literal(literal)

        @JvmStatic fun <T> argument(name: String, argumentType: ArgumentType<T>): RequiredArgumentBuilder<CommandSourceStack, T> =
            RequiredArgumentBuilder.argument(name, argumentType)
    }
}
