/*
 * Lists the fixed set of sort modes available for tab entries.
 */
package cc.veldator.placard.surface.tablist

public enum class TabSortMode {
    NONE,
    ALPHABETICAL,
    PROFILE_PRIORITY,
    GROUP_WEIGHT,
    PLACEHOLDER,
}
