/*
 * Boss bar overlay styles, paired with a color in updateStyle and BossBarSpec.
 */
package cc.veldator.placard.core.packet

enum class BossBarOverlay {
    PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
}
