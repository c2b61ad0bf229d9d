package cc.veldator.placard.core.scheduler

import java.util.UUID

/**
 * Abstraction over the server's task scheduler.
 */
interface Scheduler {

    /** Runs [task] for player [uuid]. */
    fun runPlayer(uuid: UUID, task: () -> Unit)

    /** Runs [task] once, not tied to a player or location. */
    fun runGlobal(task: () -> Unit)

    /** Runs [task] once at the given location. */
    fun runAt(world: String, x: Double, y: Double, z: Double, task: () -> Unit)

    /** Runs [task] once asynchronously. */
    fun runAsync(task: () -> Unit)

    /** Returns a timer handle for a repeating task for player [uuid]. */
    fun runPlayerTimer(uuid: UUID, delayTicks: Long, periodTicks: Long, task: () -> Unit): ScheduledTask

    /** Returns a global timer handle. */
    fun runGlobalTimer(delayTicks: Long, periodTicks: Long, task: () -> Unit): ScheduledTask
}
