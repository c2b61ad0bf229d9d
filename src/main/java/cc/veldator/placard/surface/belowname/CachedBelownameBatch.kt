/*
 * Holds one rendered set of below-name scores: scores and formats are parallel to entries,
 * indexByUuid maps a target to that index, and optional deltas describe changes from the batch
 * whose id is prevBatchId.
 */
package cc.veldator.placard.surface.belowname

import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.packet.ScoreNumberFormat

import java.util.UUID

public class CachedBelownameBatch(
    public val id: Long,
    public val prevBatchId: Long,
    @Volatile public var tick: Long,
    public val numberSpec: String,
    public val numberFormatSpec: String,
    public val supportsObjects: Boolean,
    public val supportsNumberFormat: Boolean,
    public val entries: List<ViewerSession>,
    public val scores: IntArray,
    public val formats: Array<ScoreNumberFormat>,
    public val indexByUuid: Map<UUID, Int>,
    public val deltaScores: List<DeltaScore>? = null,
    public val removedFromPrev: List<String>? = null,
) {
    /**
     * True only when both capability flags and the number and format specs equal those the batch
     * was built with; tick and entries aren't compared.
     */
    public fun matches(config: BelownameConfig, supportsObjects: Boolean, supportsNumberFormat: Boolean): Boolean =
        this.supportsObjects == supportsObjects &&
            this.supportsNumberFormat == supportsNumberFormat &&
            numberSpec == config.number &&
            numberFormatSpec == config.numberFormat
}
