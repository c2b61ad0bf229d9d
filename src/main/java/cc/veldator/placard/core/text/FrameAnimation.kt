/*
 * Picks the frame shown at a given tick, stepping one frame per interval and wrapping around after
 * the last.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.text.Animation

/** [Animation] реализация покадровой смены. */
public data class FrameAnimation(
    override val id: String,
    override val intervalTicks: Int,
    val frames: List<String>,
) : Animation {
    override fun frameAt(tick: Long): String {
        if (frames.isEmpty()) return ""
        // Clamping keeps a zero or negative interval from dividing by zero.
        val interval = intervalTicks.coerceAtLeast(1)
        // E.g. interval 5, three frames, tick 12: 12/5=2, index 2; floorMod maps tick -6 (quotient
        // -1) to index 2.
        val index = Math.floorMod(tick / interval, frames.size.toLong()).toInt()
        return frames[index]
    }
}
