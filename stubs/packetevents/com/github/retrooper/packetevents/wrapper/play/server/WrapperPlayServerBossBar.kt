/* Stand-in for PacketEvents' boss bar packet wrapper: a holder whose action says which fields it carries. */
package com.github.retrooper.packetevents.wrapper.play.server

import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import java.util.EnumSet
import java.util.UUID

class WrapperPlayServerBossBar(val uuid: UUID, val action: Action) :
    PacketWrapper<WrapperPlayServerBossBar>(PacketType.Play.Server.BOSS_BAR) {
    var title: Component? = null
    var health: Float? = null
    var color: BossBar.Color? = null
    var overlay: BossBar.Overlay? = null
    var flags: EnumSet<BossBar.Flag>? = null

    enum class Action { ADD, REMOVE, UPDATE_TITLE, UPDATE_HEALTH, UPDATE_STYLE, UPDATE_FLAGS }
}
