/*
 * Lists four name tag visibility modes, from always shown to never.
 */
package cc.veldator.placard.core.packet

enum class NameTagVisibility {
    ALWAYS,
    HIDE_FOR_OTHER_TEAMS,
    HIDE_FOR_OWN_TEAM,
    NEVER
}
