/*
 * Stand-in for a Paper player held by the in-memory Server: position, state, permissions and op,
 * its entity scheduler and profile. Messages it receives print as `[chat <name>] text`.
 */
package org.bukkit.entity

import com.destroystokyo.paper.profile.PlayerProfile
import io.papermc.paper.threadedregions.scheduler.EntityScheduler
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeInstance
import org.bukkit.command.CommandSender
import org.bukkit.plugin.Plugin
import java.util.UUID
import java.util.concurrent.CompletableFuture

class Player(
    val server: Server,
    override val name: String,
    override val uniqueId: UUID,
    override val entityId: Int,
    @Volatile var location: Location,
) : Entity, CommandSender {
    @Volatile var isOnline = true
    @Volatile override var isOp = false
    @Volatile var ping = 0
    @Volatile var isSneaking = false
    @Volatile var isInvisible = false
    @Volatile var gameMode = GameMode.SURVIVAL
    @Volatile var health = 20.0
    @Volatile var level = 0
    private val permissions = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    private val maxHealth = AttributeInstance(20.0)

    val x: Double get() = location.x
    val y: Double get() = location.y
    val z: Double get() = location.z
    val world: World get() = location.world
    val scheduler = EntityScheduler(this)
    val playerProfile = PlayerProfile(uniqueId, name).apply { complete(true) }

    /** Messages printed to the console as this player's chat, kept for tests to read. */
    val received = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** An explicit permission wins; any other node is granted to ops only, as Bukkit's default. */
    override fun hasPermission(name: String): Boolean = permissions[name] ?: isOp

    fun setPermission(node: String, value: Boolean) { permissions[node] = value }

    fun getAttribute(attribute: Attribute): AttributeInstance? = if (attribute == Attribute.MAX_HEALTH) maxHealth else null

    fun performCommand(command: String): Boolean = server.dispatchCommand(this, command)

    fun teleportAsync(location: Location): CompletableFuture<Boolean> {
        this.location = location
        return CompletableFuture.completedFuture(true)
    }

    fun sendPluginMessage(source: Plugin, channel: String, message: ByteArray) =
        server.messenger.sendOutgoing(source, channel, this, message)

    override fun sendMessage(message: Component) {
        val text = PlainTextComponentSerializer.plainText().serialize(message)
        received += text
        println("[chat $name] $text")
    }
}
