package cc.veldator.placard.surface.hologram

import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramStyle
import net.kyori.adventure.text.Component

/**
 * Internal bookkeeping for a spawned hologram.
 *
 * Fields are `var` / mutable so they can be updated in place instead of allocating
 * new holder objects.
 */
internal class SpawnedHologram(
    // ---- Handles ----
    val displayEntityId: Int,
    var interactionEntityId: Int?,

    // ---- Last-known state for deltas ----
    var lastText: Component,
    var lastLocation: HologramLocation,
    var lastStyle: HologramStyle,
    var lastViewDistance: Double = 48.0,

    // Raw (un-interpolated) lines.
    var lastRawLines: List<String> = emptyList(),

    // ---- Pre-compiled lines ----
    // null means "uncompiled".
    var compiled: CompiledHologramLines? = null,

    // Per-line components; empty by default.
    var lastLineComponents: Array<Component?> = emptyArray(),

    // ---- Interaction geometry ----
    var lastInteractionWidth : Float = 0f,
    var lastInteractionHeight: Float = 0f,
    var lastInteractionTx    : Float = 0f,
    var lastInteractionTy    : Float = 0f,
    var lastInteractionTz    : Float = 0f,
)
