/*
 * Captures a network's name and player counts once, wrapping each as a PlaceholderValue at
 * construction so repeated lookups reuse the same objects.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.placeholder.PlaceholderValue

data class NetworkSnapshot(
    val serverName: String,
    val networkOnline: Int,
    val networkMax: Int,
    val serverCounts: Map<String, Int>
) {
    val serverNameValue: PlaceholderValue = PlaceholderValue(serverName)
    val networkOnlineValue: PlaceholderValue = PlaceholderValue(networkOnline.toString())
    val networkMaxValue: PlaceholderValue = PlaceholderValue(networkMax.toString())
    /**
     * Keys match serverCounts exactly; an empty map gives an empty map.
     */
    val serverCountValues: Map<String, PlaceholderValue> = serverCounts.mapValues { PlaceholderValue(it.value.toString()) }
}
