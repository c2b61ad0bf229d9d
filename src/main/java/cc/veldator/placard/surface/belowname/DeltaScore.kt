/*
 * One changed score row: entry name, score value and its number format.
 */
package cc.veldator.placard.surface.belowname

import cc.veldator.placard.core.packet.ScoreNumberFormat

public class DeltaScore(
    public val entry: String,
    public val score: Int,
    public val format: ScoreNumberFormat,
)
