/* Stand-in for Paper's server-list ping event: what the answer to one ping will carry. */
package com.destroystokyo.paper.event.server

import net.kyori.adventure.text.Component
import org.bukkit.event.Event
import org.bukkit.util.CachedServerIcon
import java.util.UUID

/**
 * Not cancellable here, unlike Paper's event, which a listener can cancel to drop the ping.
 */
class PaperServerListPingEvent(
    val client: StatusClient,
    private var motd: Component,
    var numPlayers: Int,
    var maxPlayers: Int,
    private var versionText: String,
    var protocolVersion: Int,
) : Event() {
    class StatusClient(val protocolVersion: Int)

    class ListedPlayerInfo(val name: String, val id: UUID)

    val listedPlayers: MutableList<ListedPlayerInfo> = ArrayList()
    private var icon: CachedServerIcon? = null
    val serverIcon: CachedServerIcon? get() = icon
    val version: String get() = versionText
    private var hidePlayers = false

    fun motd(): Component = motd
    fun motd(motd: Component) { this.motd = motd }
    fun setVersion(version: String) { versionText = version }
    fun setServerIcon(icon: CachedServerIcon?) { this.icon = icon }
    fun setHidePlayers(hide: Boolean) { hidePlayers = hide }
    fun shouldHidePlayers(): Boolean = hidePlayers
}
