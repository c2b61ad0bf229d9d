/*
 * Enumerates collision rules, from ALWAYS through the two push variants to NEVER.
 */
package cc.veldator.placard.core.packet

enum class CollisionRule {
    ALWAYS, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM, NEVER
}
