/*
 * Contract for an identified animation that returns frame text for a given tick.
 */
package cc.veldator.placard.api.text

interface Animation {
    val id: String
    val intervalTicks: Int

    fun frameAt(
        tick: Long,
    ): String
}
