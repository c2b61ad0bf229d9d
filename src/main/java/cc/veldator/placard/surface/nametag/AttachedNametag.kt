package cc.veldator.placard.surface.nametag

import net.kyori.adventure.text.Component

/** Per-viewer mutable state for a single attached nametag. */
internal class AttachedNametag(
    val displayEntityId: Int,
    var lastText: Component,
    var wasSneaking: Boolean,
    var offsetX: Float,
    var offsetY: Float,
    var offsetZ: Float,
)
