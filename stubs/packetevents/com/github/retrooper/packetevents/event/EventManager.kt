/*
 * Stand-in for PacketEvents' event manager and packet events: listeners registered at a priority
 * see the server's own packets (onPacketSend) and the client's (onPacketReceive), lowest priority
 * first; a server packet nobody cancelled then reaches the user's client.
 */
package com.github.retrooper.packetevents.event

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon
import com.github.retrooper.packetevents.protocol.player.User
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import java.util.concurrent.CopyOnWriteArrayList

enum class PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

abstract class PacketListenerCommon(val priority: PacketListenerPriority) {
    open fun onPacketSend(event: PacketSendEvent) {}
    open fun onPacketReceive(event: PacketReceiveEvent) {}
}

abstract class PacketListenerAbstract(priority: PacketListenerPriority) : PacketListenerCommon(priority)

/** A packet on its way; the wrappers are built from it, as they are from the wire. */
abstract class ProtocolPacketEvent(val user: User, val packet: PacketWrapper<*>) {
    val packetType: PacketTypeCommon get() = packet.packetType
    var isCancelled = false
}

class PacketSendEvent(user: User, packet: PacketWrapper<*>) : ProtocolPacketEvent(user, packet)

class PacketReceiveEvent(user: User, packet: PacketWrapper<*>) : ProtocolPacketEvent(user, packet)

class EventManager {
    private val listeners = CopyOnWriteArrayList<PacketListenerCommon>()

    fun registerListener(listener: PacketListenerCommon): PacketListenerCommon {
        listeners += listener
        return listener
    }

    fun unregisterListener(listener: PacketListenerCommon) {
        listeners -= listener
    }

    private fun ordered() = listeners.sortedBy { it.priority }

    /** A packet of the server's own: through the send listeners, then to the client unless cancelled. */
    fun serverSend(user: User, wrapper: PacketWrapper<*>) {
        val event = PacketSendEvent(user, wrapper)
        for (listener in ordered()) listener.onPacketSend(event)
        if (!event.isCancelled) user.sendPacketSilently(wrapper)
    }

    /** A packet from the user's client, through the receive listeners. */
    fun clientSend(user: User, wrapper: PacketWrapper<*>) {
        val event = PacketReceiveEvent(user, wrapper)
        for (listener in ordered()) listener.onPacketReceive(event)
    }
}
