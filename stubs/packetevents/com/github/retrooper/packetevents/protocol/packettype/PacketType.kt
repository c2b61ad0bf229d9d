/* Stand-in for PacketEvents' packet types: the play-state packets the wrappers here carry. */
package com.github.retrooper.packetevents.protocol.packettype

interface PacketTypeCommon

object PacketType {
    object Play {
        enum class Server : PacketTypeCommon {
            SPAWN_ENTITY, ENTITY_METADATA, DESTROY_ENTITIES, SET_PASSENGERS, UPDATE_ATTRIBUTES,
            TEAMS, SCOREBOARD_OBJECTIVE, DISPLAY_SCOREBOARD, UPDATE_SCORE, RESET_SCORE,
            PLAYER_LIST_HEADER_AND_FOOTER, PLAYER_INFO_UPDATE, PLAYER_INFO_REMOVE, BOSS_BAR,
        }

        enum class Client : PacketTypeCommon { INTERACT_ENTITY }
    }
}
