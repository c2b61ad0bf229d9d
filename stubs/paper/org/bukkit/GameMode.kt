/* Stand-in for Bukkit's GameMode. */
package org.bukkit

enum class GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
