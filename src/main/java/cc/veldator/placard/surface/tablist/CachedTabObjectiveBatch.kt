package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.packet.ScoreNumberFormat
import java.util.UUID

/**
 * Tab objective 一帧计算结果的原始输入与缓存。
 *
 * * `entries` 作为 viewer 目录，`scores` 作为数值，`formats` 作为每个 viewer 已解析好的
 *   [cc.veldator.placard.core.packet.ScoreNumberFormat]。
 * * `deltaScores` / `removedFromPrev` 是相对上一批次的可选增量信息。
 */
internal class CachedTabObjectiveBatch(
    val id: Long,
    val prevBatchId: Long,
    @kotlin.jvm.Volatile
    var tick: Long,
    val valueSpec: String,
    val numberFormatSpec: String,
    val supportsObjects: Boolean,
    val supportsNumberFormat: Boolean,
    val entries: List<ViewerSession>,
    /** 每个 viewer 的整数分数。 */
    val scores: IntArray,
    /** 每个 viewer 解析出的分数格式。 */
    val formats: Array<ScoreNumberFormat>,
    val indexByUuid: Map<UUID, Int>,
    val deltaScores: List<TabObjectiveDelta>? = null,
    val removedFromPrev: List<String>? = null,
) {
    /** 判断本批次是否与给定配置及客户端能力一致。 */
    fun matches(
        config: TabObjectiveConfig,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean
    ): Boolean = this.supportsObjects == supportsObjects
        && this.supportsNumberFormat == supportsNumberFormat
        && valueSpec == config.value
        && numberFormatSpec == config.numberFormat
}
