package cc.veldator.placard.core.packet

import java.util.UUID

import net.kyori.adventure.text.Component

/**
 * A fake tab-list player built from packet data. [textureValue] and [textureSignature] carry
 * its skin texture property. DTO only; no Paper types.
 */
data class TabFakeEntry(
    val uuid: UUID,
    val name: String,
    val displayName: Component,
    val latency: Int = 0,
    val listOrder: Int = 0,
    val textureValue: String? = null,
    val textureSignature: String? = null,
)
