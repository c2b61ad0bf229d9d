package cc.veldator.placard.surface.tablist

import cc.veldator.placard.core.packet.ScoreNumberFormat

/** A single objective score for a tablist entry, with its number format. */
class TabObjectiveDelta(
    val entry: String,
    val score: Int,
    val format: ScoreNumberFormat,
)
