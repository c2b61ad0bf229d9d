/*
 * Stand-in for PlaceholderAPI: replaces %identifier_params% through the expansions registered
 * with it and leaves unknown placeholders as they are.
 */
package me.clip.placeholderapi

import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.entity.Player
import java.util.concurrent.ConcurrentHashMap

object PlaceholderAPI {
    private val expansions = ConcurrentHashMap<String, PlaceholderExpansion>()
    private val PATTERN = Regex("%([^%_]+)_([^%]+)%")

    @JvmStatic fun registerExpansion(expansion: PlaceholderExpansion): Boolean =
        expansions.putIfAbsent(expansion.identifier.lowercase(), expansion) == null

    @JvmStatic fun unregisterAll() = expansions.clear()

    @JvmStatic fun setPlaceholders(player: Player?, text: String): String = PATTERN.replace(text) { match ->
        val expansion = expansions[match.groupValues[1].lowercase()]
        expansion?.onPlaceholderRequest(player, match.groupValues[2]) ?: match.value
    }
}
