/*
 * One viewer's rank data from LuckPerms, compared by value, with the placeholder values wrapped
 * once at construction as NetworkSnapshot does.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.placeholder.PlaceholderValue

data class PlayerRankSnapshot(
    val primaryGroup: String,
    /** The primary group plus every inherited one, lowercased. */
    val groups: Set<String>,
    val prefix: String,
    val suffix: String,
    val weight: Int,
    val meta: Map<String, String>,
) {
    val primaryGroupValue: PlaceholderValue = PlaceholderValue(primaryGroup)
    val prefixValue: PlaceholderValue = PlaceholderValue(prefix)
    val suffixValue: PlaceholderValue = PlaceholderValue(suffix)
    val weightValue: PlaceholderValue = PlaceholderValue(weight.toString())
}
