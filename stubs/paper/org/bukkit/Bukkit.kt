/*
 * Stand-in for Paper's static Bukkit facade: every call goes to the one in-memory Server the
 * stand-in host sets up.
 */
package org.bukkit

import com.destroystokyo.paper.profile.PlayerProfile
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler
import io.papermc.paper.threadedregions.scheduler.RegionScheduler
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.util.CachedServerIcon
import java.io.File
import java.util.UUID

object Bukkit {
    private var current: Server? = null

    /**
     * Throws when no server is set, unlike Bukkit, which returns null.
     */
    @JvmStatic fun getServer(): Server = current ?: error("No server is running")
    /**
     * Replaces or clears the server freely, unlike Bukkit, which throws once a server is already
     * set.
     */
    @JvmStatic fun setServer(server: Server?) { current = server }

    @JvmStatic fun getPlayer(uuid: UUID): Player? = getServer().getPlayer(uuid)
    @JvmStatic fun getPlayerExact(name: String): Player? = getServer().getPlayerExact(name)
    @JvmStatic fun getOnlinePlayers(): Collection<Player> = getServer().onlinePlayers
    @JvmStatic fun getMaxPlayers(): Int = getServer().maxPlayers
    @JvmStatic fun getWorld(name: String): World? = getServer().getWorld(name)
    @JvmStatic fun getName(): String = getServer().name
    @JvmStatic fun getVersion(): String = getServer().version
    @JvmStatic fun getMinecraftVersion(): String = getServer().minecraftVersion
    @JvmStatic fun getOnlineMode(): Boolean = getServer().onlineMode
    @JvmStatic fun getTPS(): DoubleArray = getServer().tps
    @JvmStatic fun getScheduler(): BukkitScheduler = getServer().scheduler
    @JvmStatic fun getGlobalRegionScheduler(): GlobalRegionScheduler = getServer().globalRegionScheduler
    @JvmStatic fun getRegionScheduler(): RegionScheduler = getServer().regionScheduler
    @JvmStatic fun getAsyncScheduler(): AsyncScheduler = getServer().asyncScheduler
    @JvmStatic fun getConsoleSender(): ConsoleCommandSender = getServer().consoleSender
    @JvmStatic fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean =
        getServer().dispatchCommand(sender, commandLine)
    @JvmStatic fun isOwnedByCurrentRegion(entity: Entity): Boolean = getServer().isOwnedByCurrentRegion(entity)
    @JvmStatic fun createProfile(name: String): PlayerProfile = getServer().createProfile(null, name)
    @JvmStatic fun createProfile(uuid: UUID): PlayerProfile = getServer().createProfile(uuid, null)
    @JvmStatic fun loadServerIcon(file: File): CachedServerIcon = getServer().loadServerIcon(file)
    @JvmStatic fun spigot(): Server.Spigot = getServer().spigot()
}
