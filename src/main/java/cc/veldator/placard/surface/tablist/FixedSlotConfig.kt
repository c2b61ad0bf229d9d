package cc.veldator.placard.surface.tablist

/**
 * 声明式排版中的"固定槽位"（fixed slot）。
 *
 * @property slot 目标槽位索引。
 * @property text 固定槽位的原始文本。
 * @property skin 可选的皮肤名。
 * @property ping 可选的 ping 值。
 */
data class FixedSlotConfig(
    val slot: Int,
    val text: String,
    val skin: String? = null,
    val ping: Int? = null
)
