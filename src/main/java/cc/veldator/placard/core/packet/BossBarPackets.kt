/*
 * Declares boss bar operations per viewer: add takes a full BossBarSpec, while remove and each
 * update take a bar uuid plus only the changed field.
 */
package cc.veldator.placard.core.packet

import java.util.UUID

import net.kyori.adventure.text.Component

interface BossBarPackets {

    /** Adds a boss bar described by [spec] for [viewer]. */
    fun add(viewer: UUID, spec: BossBarSpec)

    fun remove(viewer: UUID, uuid: UUID)

    fun updateTitle(viewer: UUID, uuid: UUID, title: Component)

    fun updateProgress(viewer: UUID, uuid: UUID, progress: Float)

    fun updateStyle(viewer: UUID, uuid: UUID, color: BossBarColor, overlay: BossBarOverlay)

    fun updateFlags(viewer: UUID, uuid: UUID, flags: Set<BossBarFlag>)
}
