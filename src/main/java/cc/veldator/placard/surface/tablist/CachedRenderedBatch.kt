package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.packet.TabPlayerUpdate
import net.kyori.adventure.text.Component
import java.util.UUID

/**
 * 一帧 tablist 的原始输入与派生视图。
 *
 * 关键点：
 * * `entries` 保存本批次内参与渲染的 viewer。
 * * `names` 是每个 entry 已经渲染得到的目标名称。
 * * `deltaWithOrder` / `deltaNoOrder` 缓存“相对上一批次”的增量更新列表。
 * * 全量 updates 按 includeOrder 分别懒惰构造并缓存。
 */
internal class CachedRenderedBatch(
    val id: Long,
    val prevBatchId: Long,
    @kotlin.jvm.Volatile
    var tick: Long,
    val sortMode: TabSortMode,
    val sortPlaceholder: String,
    val format: String,
    val supportsObjects: Boolean,
    val entries: List<ViewerSession>,
    /** 与 entries 等长的已渲染名字列表。 */
    val names: List<Component>,
    val indexByUuid: Map<UUID, Int>,
    private val deltaWithOrder: List<TabPlayerUpdate>? = null,
    private val deltaNoOrder: List<TabPlayerUpdate>? = null,
) {
    // 按 includeOrder 分别缓存的全量 updates，首次请求时构造
    @kotlin.jvm.Volatile
    private var cachedFullWithOrder: List<TabPlayerUpdate>? = null

    @kotlin.jvm.Volatile
    private var cachedFullNoOrder: List<TabPlayerUpdate>? = null

    /** 返回与 includeOrder 一致的预计算 delta；若该分支不可用则返回 null。 */
    fun deltaUpdates(includeOrder: Boolean): List<TabPlayerUpdate>? =
        if (includeOrder) deltaWithOrder else deltaNoOrder

    /** 判断本批次是否与给定配置及客户端能力一致。 */
    fun matches(config: TablistConfig, supportsObjects: Boolean): Boolean =
        this.supportsObjects == supportsObjects
            && sortMode == config.sortMode
            && format == config.playerFormat
            && sortPlaceholder == config.sortPlaceholder

    /**
     * 懒惰 full updates：仅构造一次，然后缓存。
     *
     * `includeOrder=true` 时按 entries 顺序写入递减的排序值，否则排序值为 0。
     */
    fun fullUpdates(includeOrder: Boolean): List<TabPlayerUpdate> {
        (if (includeOrder) cachedFullWithOrder else cachedFullNoOrder)?.let {
            return it
        }
        // names is read by the entries index, so both lists must have the same length.
        val size = entries.size
        val updates = ArrayList<TabPlayerUpdate>(size)
        for (i in 0 until size) {
            // The list order is size minus index, so the first entry gets the largest value. With
            // three entries that is 3, 2, 1; without order every value is 0.
            updates += TabPlayerUpdate(
                target = entries[i].uuid,
                displayName = names[i],
                updateDisplayName = true,
                listOrder = if (includeOrder) (size - i) else 0,
                updateListOrder = includeOrder,
            )
        }
        // Concurrent first calls may each build a list with the same content. The volatile write
        // publishes the finished list.
        if (includeOrder) cachedFullWithOrder = updates else cachedFullNoOrder = updates
        return updates
    }
}
