/*
 * Boss bar flags, passed as a set to BossBarSpec and updateFlags.
 */
package cc.veldator.placard.core.packet

enum class BossBarFlag {
    DARKEN_SCREEN, PLAY_BOSS_MUSIC, CREATE_WORLD_FOG
}
