/*
 * Stand-in for PacketEvents' users and player manager: the host connects a User per joining
 * player with its client version. The user's client is the console: each packet that reaches it
 * prints as `-> <player> <PacketName> field=value ...` (components as MiniMessage text) and is
 * kept in [User.received].
 */
package com.github.retrooper.packetevents.protocol.player

import com.github.retrooper.packetevents.wrapper.PacketWrapper
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class ConnectionState { PLAY }

class User(val uuid: UUID, val name: String, val clientVersion: ClientVersion) {
    @Volatile var connectionState: ConnectionState? = ConnectionState.PLAY

    val received = CopyOnWriteArrayList<PacketWrapper<*>>()

    fun sendPacketSilently(wrapper: PacketWrapper<*>) {
        received += wrapper
        val packetName = wrapper.javaClass.simpleName.removePrefix("WrapperPlayServer").removePrefix("WrapperPlayClient")
        println("-> $name $packetName ${fields(wrapper)}")
    }

    private fun fields(holder: Any): String = holder.javaClass.declaredFields
        .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .mapNotNull { field -> field.isAccessible = true; field.get(holder)?.let { "${field.name}=${format(it)}" } }
        .joinToString(" ")

    private fun format(value: Any): String = when (value) {
        // MiniMessage has no text for a head carrying profile properties; such a line prints plain.
        is Component -> "\"" + runCatching { MiniMessage.miniMessage().serialize(value) }
            .getOrElse { PlainTextComponentSerializer.plainText().serialize(value) } + "\""
        is Optional<*> -> value.map { format(it) }.orElse("none")
        is IntArray -> value.joinToString(",", "[", "]")
        is Collection<*> -> value.joinToString(", ", "[", "]") { it?.let(::format) ?: "null" }
        is Enum<*> -> value.name
        else -> if (value.javaClass.name.startsWith("com.github.retrooper") &&
            value.javaClass.getMethod("toString").declaringClass == Any::class.java
        ) "{${fields(value)}}" else value.toString()
    }
}

class PlayerManager {
    private val users = ConcurrentHashMap<UUID, User>()

    /** Called by the host when a player joins, before its join event. */
    fun connect(uuid: UUID, name: String, version: ClientVersion): User = User(uuid, name, version).also { users[uuid] = it }

    /** Called by the host when a player leaves: the user loses its connection and is dropped. */
    fun disconnect(uuid: UUID) {
        users.remove(uuid)?.connectionState = null
    }

    fun getUser(player: Any): User? = users[(player as org.bukkit.entity.Player).uniqueId]
}
