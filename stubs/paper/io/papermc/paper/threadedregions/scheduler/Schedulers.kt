/*
 * Stand-ins for Folia's global region, region, entity and async schedulers; the in-memory Server
 * runs their sync tasks when the host advances ticks and async ones on its worker thread.
 */
package io.papermc.paper.threadedregions.scheduler

import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import java.util.function.Consumer

interface GlobalRegionScheduler {
    fun run(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask
    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, initialDelayTicks: Long, periodTicks: Long): ScheduledTask
    fun cancelTasks(plugin: Plugin)
}

fun interface RegionScheduler {
    fun run(plugin: Plugin, world: World, chunkX: Int, chunkZ: Int, task: Consumer<ScheduledTask>): ScheduledTask
}

interface AsyncScheduler {
    fun runNow(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask
    fun cancelTasks(plugin: Plugin)
}

/** Tasks bound to one player: they stop, and `retired` runs, once the player has left. */
class EntityScheduler(private val player: Player) {
    fun run(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?): ScheduledTask? =
        if (!player.isOnline) null else player.server.schedule(plugin, 1, 0, task, player, retired)

    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, initialDelayTicks: Long, periodTicks: Long): ScheduledTask? =
        if (!player.isOnline) null else player.server.schedule(plugin, initialDelayTicks, periodTicks, task, player, retired)
}
