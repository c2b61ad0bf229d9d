package cc.veldator.placard.core.scheduler

/** Cancellable handle to a scheduled task. */
interface ScheduledTask {
    /**
     * Stops further runs of the task this handle was returned for.
     */
    fun cancel()
    val isCancelled: Boolean
}
