package cc.veldator.placard.core.packet

import java.util.UUID

import net.kyori.adventure.text.Component

/**
 * Sends the packets that drive the player list (tab).
 */
interface TabPackets {
    /** Applies a batch of display name, list order and latency updates. */
    fun sendPlayerInfoBatch(viewer: UUID, updates: List<TabPlayerUpdate>)

    /** Sets the tab list header and footer. */
    fun sendHeaderFooter(viewer: UUID, header: Component, footer: Component)

    /** Adds fake tab entries; a no-op unless overridden. */
    fun addFakeEntries(viewer: UUID, entries: List<TabFakeEntry>) {}

    /** Removes fake tab entries by uuid; a no-op unless overridden. */
    fun removeFakeEntries(viewer: UUID, uuids: List<UUID>) {}

    /** Hides or shows [targets] in [viewer]'s tab list; a no-op unless overridden. */
    fun setPlayersListed(viewer: UUID, targets: List<UUID>, listed: Boolean) {}
}
