/*
 * Stand-in for PacketEvents' entry point: the API object the host sets when its packetevents
 * plug-in starts, with its event manager and player manager.
 */
package com.github.retrooper.packetevents

import com.github.retrooper.packetevents.event.EventManager
import com.github.retrooper.packetevents.protocol.player.PlayerManager

object PacketEvents {
    @Volatile private var api: PacketEventsAPI? = null

    @JvmStatic fun getAPI(): PacketEventsAPI? = api
    @JvmStatic fun setAPI(api: PacketEventsAPI?) { this.api = api }
}

class PacketEventsAPI {
    val eventManager = EventManager()
    val playerManager = PlayerManager()
}
