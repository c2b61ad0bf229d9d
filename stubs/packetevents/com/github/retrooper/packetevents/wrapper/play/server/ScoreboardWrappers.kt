/*
 * Stand-in for PacketEvents' scoreboard packet wrappers (teams, objectives, display slots and
 * scores), as plain holders. DisplayScoreboard can also be built from a PacketSendEvent.
 */
package com.github.retrooper.packetevents.wrapper.play.server

import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.score.ScoreFormat
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

class WrapperPlayServerTeams(
    val teamName: String,
    val teamMode: TeamMode,
    val teamInfo: ScoreBoardTeamInfo?,
    val players: Collection<String>,
) : PacketWrapper<WrapperPlayServerTeams>(PacketType.Play.Server.TEAMS) {
    enum class TeamMode { CREATE, REMOVE, UPDATE, ADD_ENTITIES, REMOVE_ENTITIES }

    enum class NameTagVisibility { ALWAYS, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM, NEVER }

    enum class CollisionRule { ALWAYS, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM, NEVER }

    /**
     * Only NONE is offered, unlike PacketEvents, which also has friendly-fire and see-invisible
     * options.
     */
    enum class OptionData { NONE }

    class ScoreBoardTeamInfo(
        val displayName: Component,
        val prefix: Component,
        val suffix: Component,
        val tagVisibility: NameTagVisibility,
        val collisionRule: CollisionRule,
        val color: NamedTextColor,
        val optionData: OptionData,
    )
}

class WrapperPlayServerScoreboardObjective(
    val name: String,
    val mode: ObjectiveMode,
    val displayName: Component,
    val renderType: RenderType,
    val scoreFormat: ScoreFormat?,
) : PacketWrapper<WrapperPlayServerScoreboardObjective>(PacketType.Play.Server.SCOREBOARD_OBJECTIVE) {
    enum class ObjectiveMode { CREATE, REMOVE, UPDATE }

    enum class RenderType { INTEGER, HEARTS }
}

class WrapperPlayServerDisplayScoreboard(val position: Int, val scoreName: String) :
    PacketWrapper<WrapperPlayServerDisplayScoreboard>(PacketType.Play.Server.DISPLAY_SCOREBOARD) {
    private constructor(w: WrapperPlayServerDisplayScoreboard) : this(w.position, w.scoreName)

    /**
     * Casts the event's packet to this wrapper instead of decoding its bytes as PacketEvents does.
     */
    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerDisplayScoreboard)
}

class WrapperPlayServerUpdateScore(
    val entityName: String,
    val action: Action,
    val objectiveName: String,
    val value: Int,
    val entityDisplayName: Component?,
    val scoreFormat: ScoreFormat?,
) : PacketWrapper<WrapperPlayServerUpdateScore>(PacketType.Play.Server.UPDATE_SCORE) {
    /**
     * Only this action is offered, unlike PacketEvents, which also has REMOVE_ITEM.
     */
    enum class Action { CREATE_OR_UPDATE_ITEM }
}

class WrapperPlayServerResetScore(val targetName: String, val objective: String?) :
    PacketWrapper<WrapperPlayServerResetScore>(PacketType.Play.Server.RESET_SCORE)
