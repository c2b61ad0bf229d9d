/* Stand-in for Folia's scheduled task handle, as Paper 1.21 ships it. */
package io.papermc.paper.threadedregions.scheduler

import org.bukkit.plugin.Plugin

interface ScheduledTask {
    val owningPlugin: Plugin
    val isCancelled: Boolean
    fun cancel(): CancelledState

    enum class CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }
}
