/*
 * Maps the core scoreboard model of teams, objectives, scores and number formats onto PacketEvents
 * wrappers, sending one packet per public call through the injected send function. Core enums are
 * translated name-for-name by when expressions, so adding a constant to any of them requires a
 * matching branch here. Objective and score packets both pass through mapScoreFormat, while team
 * packets use the visibility and collision mappers. The class keeps no state, so ordering, such as
 * creating an objective before displaying or scoring it, rests with the caller.
 */
package cc.veldator.placard.packets.packetevents

import cc.veldator.placard.core.packet.CollisionRule
import cc.veldator.placard.core.packet.NameTagVisibility
import cc.veldator.placard.core.packet.ObjectiveAction
import cc.veldator.placard.core.packet.ObjectiveRenderType
import cc.veldator.placard.core.packet.ObjectiveSpec
import cc.veldator.placard.core.packet.ScoreNumberFormat
import cc.veldator.placard.core.packet.ScoreSpec
import cc.veldator.placard.core.packet.ScoreboardPackets
import cc.veldator.placard.core.packet.TeamAction
import cc.veldator.placard.core.packet.TeamSpec

import com.github.retrooper.packetevents.protocol.score.BlankScoreFormat
import com.github.retrooper.packetevents.protocol.score.FixedScoreFormat
import com.github.retrooper.packetevents.protocol.score.ScoreFormat
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerResetScore
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore

import java.util.UUID

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

/**
 * [ScoreboardPackets] backed by PacketEvents.
 *
 * Each method builds and dispatches a single wrapper packet:
 * - [sendTeam]: [WrapperPlayServerTeams] with the mode mapped from [TeamAction].
 * - [sendObjective]: [WrapperPlayServerScoreboardObjective] with action, render type, number format.
 * - [displayObjective]: [WrapperPlayServerDisplayScoreboard] to show an objective in a display slot.
 * - [sendScore]: [WrapperPlayServerUpdateScore] with [WrapperPlayServerUpdateScore.Action.CREATE_OR_UPDATE_ITEM].
 * - [resetScore]: [WrapperPlayServerResetScore] to remove the entry from the objective.
 */
class PacketEventsScoreboardPackets(
    private val send: (UUID, PacketWrapper<*>) -> Unit,
) : ScoreboardPackets {

    /**
     * Each TeamAction maps to the TeamMode of the same name. Only CREATE and UPDATE carry a
     * ScoreBoardTeamInfo. REMOVE and the two entity actions send null info, while spec.entries is
     * passed for every action.
     */
    override fun sendTeam(viewer: UUID, spec: TeamSpec) {
        val mode = when (spec.action) {
            TeamAction.CREATE -> WrapperPlayServerTeams.TeamMode.CREATE
            TeamAction.UPDATE -> WrapperPlayServerTeams.TeamMode.UPDATE
            TeamAction.REMOVE -> WrapperPlayServerTeams.TeamMode.REMOVE
            TeamAction.ADD_ENTITIES -> WrapperPlayServerTeams.TeamMode.ADD_ENTITIES
            TeamAction.REMOVE_ENTITIES -> WrapperPlayServerTeams.TeamMode.REMOVE_ENTITIES
        }
        // A null displayName, prefix or suffix becomes Component.empty(). Colour is always WHITE
        // and option data always NONE, whatever the spec holds, so neither can be set through
        // TeamSpec.
        val info = if (spec.action == TeamAction.CREATE || spec.action == TeamAction.UPDATE) {
            WrapperPlayServerTeams.ScoreBoardTeamInfo(
                spec.displayName ?: Component.empty(),
                spec.prefix ?: Component.empty(),
                spec.suffix ?: Component.empty(),
                mapVisibility(spec.visibility),
                mapCollision(spec.collision),
                NamedTextColor.WHITE,
                WrapperPlayServerTeams.OptionData.NONE,
            )
        } else null
        send(viewer, WrapperPlayServerTeams(spec.name, mode, info, spec.entries))
    }

    /**
     * Action and render type map by name to the wrapper enums. displayName is passed unchanged,
     * and numberFormat goes through mapScoreFormat, so Default yields a null format.
     */
    override fun sendObjective(viewer: UUID, spec: ObjectiveSpec) {
        val mode = when (spec.action) {
            ObjectiveAction.CREATE -> WrapperPlayServerScoreboardObjective.ObjectiveMode.CREATE
            ObjectiveAction.UPDATE -> WrapperPlayServerScoreboardObjective.ObjectiveMode.UPDATE
            ObjectiveAction.REMOVE -> WrapperPlayServerScoreboardObjective.ObjectiveMode.REMOVE
        }
        val type = when (spec.renderType) {
            ObjectiveRenderType.INTEGER -> WrapperPlayServerScoreboardObjective.RenderType.INTEGER
            ObjectiveRenderType.HEARTS -> WrapperPlayServerScoreboardObjective.RenderType.HEARTS
        }
        send(
            viewer,
            WrapperPlayServerScoreboardObjective(
                spec.name,
                mode,
                spec.displayName,
                type,
                mapScoreFormat(spec.numberFormat),
            ),
        )
    }

    /**
     * The wrapper takes slot first and objective second, the reverse of this method's parameter
     * order. The slot is forwarded as a raw int without any check.
     */
    override fun displayObjective(viewer: UUID, objective: String, slot: Int) {
        send(viewer, WrapperPlayServerDisplayScoreboard(slot, objective))
    }

    /**
     * Always sends CREATE_OR_UPDATE_ITEM, so this path only adds or changes an entry, and removal
     * goes through resetScore. For example, a spec with score 5 and Blank format sends 5 with
     * BlankScoreFormat.INSTANCE.
     */
    override fun sendScore(viewer: UUID, spec: ScoreSpec) {
        send(
            viewer,
            WrapperPlayServerUpdateScore(
                spec.entry,
                WrapperPlayServerUpdateScore.Action.CREATE_OR_UPDATE_ITEM,
                spec.objective,
                spec.score,
                spec.displayName,
                mapScoreFormat(spec.numberFormat),
            ),
        )
    }

    /**
     * The arguments are swapped relative to the parameters: the wrapper takes entry before
     * objective.
     */
    override fun resetScore(viewer: UUID, objective: String, entry: String) {
        send(viewer, WrapperPlayServerResetScore(entry, objective))
    }

    /**
     * Maps one-to-one by name. Because this when has no else branch, the code fails to compile if
     * a NameTagVisibility constant is added without a matching branch.
     */
    private fun mapVisibility(v: NameTagVisibility): WrapperPlayServerTeams.NameTagVisibility = when (v) {
        NameTagVisibility.ALWAYS -> WrapperPlayServerTeams.NameTagVisibility.ALWAYS
        NameTagVisibility.HIDE_FOR_OTHER_TEAMS -> WrapperPlayServerTeams.NameTagVisibility.HIDE_FOR_OTHER_TEAMS
        NameTagVisibility.HIDE_FOR_OWN_TEAM -> WrapperPlayServerTeams.NameTagVisibility.HIDE_FOR_OWN_TEAM
        NameTagVisibility.NEVER -> WrapperPlayServerTeams.NameTagVisibility.NEVER
    }

    /**
     * The same name-for-name mapping as mapVisibility, applied to collision rules.
     */
    private fun mapCollision(c: CollisionRule): WrapperPlayServerTeams.CollisionRule = when (c) {
        CollisionRule.ALWAYS -> WrapperPlayServerTeams.CollisionRule.ALWAYS
        CollisionRule.PUSH_OTHER_TEAMS -> WrapperPlayServerTeams.CollisionRule.PUSH_OTHER_TEAMS
        CollisionRule.PUSH_OWN_TEAM -> WrapperPlayServerTeams.CollisionRule.PUSH_OWN_TEAM
        CollisionRule.NEVER -> WrapperPlayServerTeams.CollisionRule.NEVER
    }

    /**
     * Blank reuses the single BlankScoreFormat.INSTANCE. Each Fixed builds a new FixedScoreFormat
     * around its text, so Fixed(text) sends that text in place of the number.
     */
    private fun mapScoreFormat(format: ScoreNumberFormat): ScoreFormat? = when (format) {
        ScoreNumberFormat.Default -> null // 走客户端默认：显示实际分数数字
        ScoreNumberFormat.Blank -> BlankScoreFormat.INSTANCE
        is ScoreNumberFormat.Fixed -> FixedScoreFormat(format.text)
    }
}
