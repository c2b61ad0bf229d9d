/* Stand-in for Bukkit's legacy scheduler, as bStats calls it. */
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

fun interface BukkitScheduler {
    fun runTask(plugin: Plugin, task: Runnable): BukkitTask
}

fun interface BukkitTask {
    fun cancel()
}
