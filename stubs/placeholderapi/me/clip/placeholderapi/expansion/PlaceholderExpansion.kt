/* Stand-in for PlaceholderAPI's expansion base class: an identifier and its resolver. */
package me.clip.placeholderapi.expansion

import me.clip.placeholderapi.PlaceholderAPI
import org.bukkit.entity.Player

abstract class PlaceholderExpansion {
    abstract val identifier: String

    /** The value for `%identifier_params%`, or null when the expansion does not know it. */
    abstract fun onPlaceholderRequest(player: Player?, params: String): String?

    fun register(): Boolean = PlaceholderAPI.registerExpansion(this)
}
