/*
 * Boss bar colors accepted by BossBarSpec and BossBarPackets.updateStyle.
 */
package cc.veldator.placard.core.packet

enum class BossBarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
