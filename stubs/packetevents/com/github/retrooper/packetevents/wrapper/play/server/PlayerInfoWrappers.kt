/*
 * Stand-in for PacketEvents' player list packet wrappers (info update and remove, header and
 * footer), as plain holders. PlayerInfoUpdate can also be built from a PacketSendEvent.
 */
package com.github.retrooper.packetevents.wrapper.play.server

import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.player.GameMode
import com.github.retrooper.packetevents.protocol.player.UserProfile
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import net.kyori.adventure.text.Component
import java.util.EnumSet
import java.util.UUID

class WrapperPlayServerPlayerInfoUpdate(val actions: EnumSet<Action>, val entries: List<PlayerInfo>) :
    PacketWrapper<WrapperPlayServerPlayerInfoUpdate>(PacketType.Play.Server.PLAYER_INFO_UPDATE) {
    private constructor(w: WrapperPlayServerPlayerInfoUpdate) : this(w.actions, w.entries)

    /**
     * Casts the event's packet to this wrapper, where PacketEvents decodes the bytes instead.
     */
    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerPlayerInfoUpdate)

    /**
     * Has fewer actions than PacketEvents, which also has INITIALIZE_CHAT and UPDATE_GAME_MODE.
     */
    enum class Action { ADD_PLAYER, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_LIST_ORDER }

    class PlayerInfo(
        val gameProfile: UserProfile,
        val isListed: Boolean,
        val latency: Int,
        val gameMode: GameMode,
        val displayName: Component?,
        val chatSession: Any?,
        val listOrder: Int = 0,
    ) {
        val profileId: UUID get() = gameProfile.uuid
    }
}

class WrapperPlayServerPlayerInfoRemove(val profileIds: List<UUID>) :
    PacketWrapper<WrapperPlayServerPlayerInfoRemove>(PacketType.Play.Server.PLAYER_INFO_REMOVE)

class WrapperPlayServerPlayerListHeaderAndFooter(val header: Component, val footer: Component) :
    PacketWrapper<WrapperPlayServerPlayerListHeaderAndFooter>(PacketType.Play.Server.PLAYER_LIST_HEADER_AND_FOOTER)
