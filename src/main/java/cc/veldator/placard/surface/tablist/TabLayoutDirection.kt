package cc.veldator.placard.surface.tablist

/**
 * Tab 布局中槽位的遍历方向。
 */
enum class TabLayoutDirection { COLUMNS, ROWS }
