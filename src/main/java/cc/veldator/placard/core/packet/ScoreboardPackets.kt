package cc.veldator.placard.core.packet

import java.util.UUID

/**
 * Sends the packets that build the sidebar scoreboard.
 */
interface ScoreboardPackets {
    /** Sends the team described by [spec] to [viewer]. */
    fun sendTeam(viewer: UUID, spec: TeamSpec)

    /** Sends the objective described by [spec] to [viewer]. */
    fun sendObjective(viewer: UUID, spec: ObjectiveSpec)

    /** Binds the objective to [slot] (1 = sidebar). */
    fun displayObjective(viewer: UUID, objective: String, slot: Int = 1)

    /** Sends the score described by [spec] to [viewer]. */
    fun sendScore(viewer: UUID, spec: ScoreSpec)

    /** Removes [entry] from [objective]. */
    fun resetScore(viewer: UUID, objective: String, entry: String)
}
