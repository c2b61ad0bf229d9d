/*
 * Runs the core Scheduler's tasks on Paper's region-threaded schedulers. Player work goes to that
 * player's own scheduler, world positions go to the region scheduler by chunk, and other work goes
 * to the global or async scheduler. Every method first checks that the plugin is enabled. A task
 * whose player or world is not found is dropped without error, and the timer methods then return
 * the inert CancelledTask. Timer methods wrap Paper's handle in PaperTaskHandle, so callers only
 * ever see the core ScheduledTask type.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.core.scheduler.Scheduler
import cc.veldator.placard.core.scheduler.ScheduledTask
import java.util.UUID
import kotlin.math.floor
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

class PaperScheduler(private val plugin: Plugin) : Scheduler {

    override fun runPlayer(uuid: UUID, task: () -> Unit) {
        // Tasks submitted while the plugin is disabled are dropped.
        if (!plugin.isEnabled) return
        // An offline or unknown uuid drops the task silently.
        val player = Bukkit.getPlayer(uuid) ?: return
        // The retired callback is null and the returned handle is ignored, so the task simply does
        // not run if the player is removed first.
        player.scheduler.run(plugin, { task() }, null)
    }

    override fun runGlobal(task: () -> Unit) {
        if (!plugin.isEnabled) return
        Bukkit.getGlobalRegionScheduler().run(plugin) { task() }
    }

    override fun runAt(world: String, x: Double, y: Double, z: Double, task: () -> Unit) {
        if (!plugin.isEnabled) return
        val bukkitWorld = Bukkit.getWorld(world) ?: return
        // Region is owned at chunk granularity. floor(), not toInt().
        // toInt() truncates toward zero so x=-0.5 maps to chunk 0 instead of -1.
        val chunkX = floor(x).toInt() shr 4
        val chunkZ = floor(z).toInt() shr 4
        Bukkit.getRegionScheduler().run(plugin, bukkitWorld, chunkX, chunkZ) { task() }
    }

    override fun runAsync(task: () -> Unit) {
        if (!plugin.isEnabled) return
        Bukkit.getAsyncScheduler().runNow(plugin) { task() }
    }

    override fun runPlayerTimer(uuid: UUID, delayTicks: Long, periodTicks: Long, task: () -> Unit): ScheduledTask {
        if (!plugin.isEnabled) return CancelledTask
        // Returning the shared CancelledTask instead of null means callers can always call
        // cancel() or read isCancelled.
        val player = Bukkit.getPlayer(uuid) ?: return CancelledTask
        // Delay and period are clamped to at least one tick.
        val handle = player.scheduler.runAtFixedRate(
            plugin,
            { task() },
            null,
            delayTicks.coerceAtLeast(1),
            periodTicks.coerceAtLeast(1)
        ) ?: return CancelledTask
        // Paper returns null here when the player has already been retired, which is why that case
        // falls back to CancelledTask.
        return PaperTaskHandle(handle)
    }

    override fun runGlobalTimer(delayTicks: Long, periodTicks: Long, task: () -> Unit): ScheduledTask {
        if (!plugin.isEnabled) return CancelledTask
        val handle = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
            plugin,
            { task() },
            delayTicks.coerceAtLeast(1),
            periodTicks.coerceAtLeast(1)
        )
        return PaperTaskHandle(handle)
    }

    /**
     * Cancels every task this plugin owns on the global region and async schedulers.
     */
    fun shutdown() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin)
        Bukkit.getAsyncScheduler().cancelTasks(plugin)
    }

    /**
     * Forwards cancel and status checks straight to Paper's task.
     */
    private class PaperTaskHandle(private val delegate: io.papermc.paper.threadedregions.scheduler.ScheduledTask) : ScheduledTask {
        override fun cancel() { delegate.cancel() }
        override val isCancelled: Boolean get() = delegate.isCancelled
    }

    /**
     * One shared handle for refused schedules; cancel does nothing and it always reports itself
     * cancelled.
     */
    private object CancelledTask : ScheduledTask {
        override fun cancel() {}
        override val isCancelled = true
    }
}
