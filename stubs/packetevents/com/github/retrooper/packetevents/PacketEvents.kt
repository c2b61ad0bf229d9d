/*
 * Stand-in for PacketEvents' entry point: the API object the host sets when its packetevents
 * plug-in starts, with its event manager and player manager.
 */
package com.github.retrooper.packetevents

import com.github.retrooper.packetevents.event.EventManager
import com.github.retrooper.packetevents.protocol.player.PlayerManager

object PacketEvents {
    @Volatile private var api: PacketEventsAPI? = null

    /** Throws while no packetevents plug-in has set it. */
    @JvmStatic fun getAPI(): PacketEventsAPI = api ?: throw IllegalStateException("PacketEvents is not loaded")
    @JvmStatic fun setAPI(api: PacketEventsAPI?) { this.api = api }
}

class PacketEventsAPI {
    val eventManager = EventManager()
    val playerManager = PlayerManager()
}
