/*
 * Holds one score for an entry under a named objective, as passed to sendScore.
 */
package cc.veldator.placard.core.packet

import net.kyori.adventure.text.Component

/**
 * Without overrides, displayName stays null and numberFormat shows the raw score.
 */
data class ScoreSpec(
    val objective: String,
    val entry: String,
    val score: Int,
    val displayName: Component? = null,
    val numberFormat: ScoreNumberFormat = ScoreNumberFormat.Default,
)
