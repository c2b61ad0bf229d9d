/*
 * Enum of two nametag modes, DISPLAY and TEAM, with no members or behavior.
 */
package cc.veldator.placard.surface.nametag

enum class NametagMode { DISPLAY, TEAM }
