/* Stand-ins for the Bukkit player events Placard handles. */
package org.bukkit.event.player

import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.Event

abstract class PlayerEvent(val player: Player) : Event()

/**
 * Carries no join message, unlike Bukkit's.
 */
class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerChangedWorldEvent(player: Player, val from: World) : PlayerEvent(player)

class PlayerRespawnEvent(player: Player) : PlayerEvent(player)
