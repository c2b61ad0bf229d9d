/* Stand-in for PacketEvents' Spigot helper: fresh entity ids from the server's own counter. */
package io.github.retrooper.packetevents.util

import org.bukkit.Bukkit

object SpigotReflectionUtil {
    @JvmStatic fun generateEntityId(): Int = Bukkit.getServer().nextEntityId()
}
