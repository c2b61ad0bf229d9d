/*
 * Holds one layout group's id, slot indices, optional format and overflow text and a condition,
 * with equality and hashing based on the slot array's contents.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.condition.Condition

/**
 * 声明式排版中的"玩家区域"（layout group）。
 *
 * @property id 组标识符。
 * @property condition 条件表达式，默认总是为 `true`。
 * @property slots 该组使用的槽位索引列表。
 * @property format 可选的组级格式模板。
 * @property overflowText 可选的溢出文本。
 */
data class LayoutGroupConfig(
    val id: String,
    val condition: Condition = Condition { true },
    val slots: IntArray,
    val format: String? = null,
    val overflowText: String? = null
) {
    // condition 不参与相等性比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayoutGroupConfig) return false
        // contentEquals is needed because an IntArray's default equals compares references, so two
        // configs listing the same slots would otherwise be unequal.
        return id == other.id
            && slots.contentEquals(other.slots)
            && format == other.format
            && overflowText == other.overflowText
    }

    // Uses the same fields as equals, so equal configs get equal hashes; a null format or
    // overflowText adds 0.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + slots.contentHashCode()
        result = 31 * result + (format?.hashCode() ?: 0)
        result = 31 * result + (overflowText?.hashCode() ?: 0)
        return result
    }
}
