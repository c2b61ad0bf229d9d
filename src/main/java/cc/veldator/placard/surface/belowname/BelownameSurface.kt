/*
 * Shows a per-viewer scoreboard objective under player names, sent only as packets to that viewer.
 * Join, quit, profile and conflict events adjust per-viewer BelownameState and the batch cache,
 * and tick does the work under the state's lock. Each tick resolves the config, recompiles
 * templates when the config instance changes, creates or updates the objective, then sends either
 * a batch's precomputed delta or a row-by-row diff against the viewer's last batch. Disabling the
 * surface, a failing condition or quitting removes the objective.
 */
package cc.veldator.placard.surface.belowname

import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.Surface
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.ObjectiveAction
import cc.veldator.placard.core.packet.ObjectiveSpec
import cc.veldator.placard.core.packet.PacketListener
import cc.veldator.placard.core.packet.ScoreNumberFormat
import cc.veldator.placard.core.packet.ScoreSpec

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Below-name surface using a packet-only scoreboard objective.
 */
public class BelownameSurface(
    private val engine: PlacardEngine,
) : Surface, PacketListener {

    override val id: String = "belowname"

    private companion object {
        const val OBJECTIVE_NAME: String = "placard_bn"
        const val BELOW_NAME_SLOT: Int = 2
    }

    /**
     * Per-viewer state keyed by UUID, read and written only inside synchronized(state).
     */
    private val states: ConcurrentHashMap<UUID, BelownameState> = ConcurrentHashMap()
    private val batchCache: BelownameBatchCache = BelownameBatchCache(engine)

    override fun onViewerJoin(viewer: ViewerSession) {
        // Creates state eagerly so the first tick finds it; an existing entry is kept.
        states.computeIfAbsent(viewer.uuid) { BelownameState() }
        // A joining viewer changes the set of targets, so cached batches are marked stale.
        batchCache.markStale()
    }

    override fun onViewerQuit(viewer: ViewerSession) {
        // The entry is dropped before cleanup; tick only recreates it while the engine still maps
        // this UUID to the same session.
        val state = states.remove(viewer.uuid)
        batchCache.markStale()
        if (state == null) return
        synchronized(state) {
            state.removeIfCreated(viewer)
        }
    }

    override fun onProfileChange(viewer: ViewerSession, profile: Profile?) {
        states[viewer.uuid]?.let { state ->
            synchronized(state) {
                // The profile object changed, so recompile config-sensitive templates next tick.
                state.needsDisplayResync = true
                // Clearing lastConfig fails the identity check in tick, forcing templates and
                // number format to recompile even if the same config instance comes back.
                state.lastConfig = null
            }
        }
        // Batches are built from config, so they are dropped and this viewer is marked dirty under
        // this surface's id.
        batchCache.invalidate()
        viewer.markDirty(id)
    }

    override fun onExternalBelowNameConflict(viewer: UUID, pluginHint: String?) {
        // A conflict hint naming this surface's own objective is ignored.
        if (pluginHint == OBJECTIVE_NAME) return
        states[viewer]?.let { state ->
            synchronized(state) {
                if (state.created) {
                    state.needsDisplayResync = true
                }
            }
        }
    }

    /** Invalidates the cached audience batches. */
    public fun clearCaches() {
        batchCache.invalidate()
    }

    override fun tick(viewer: ViewerSession) {
        val state = states[viewer.uuid] ?: run {
            // Without state, only the session the engine currently registers may create it; a
            // stale session after quit just returns.
            if (engine.viewers[viewer.uuid] !== viewer) return
            states.computeIfAbsent(viewer.uuid) { BelownameState() }
        }
        synchronized(state) {
            // Disabling the surface tears down the objective but keeps the state entry.
            if (!viewer.isSurfaceEnabled(id)) {
                state.removeIfCreated(viewer)
                return
            }
            // A missing profile, a non-belowname config or a false condition all remove the
            // objective and stop this tick.
            val cfg = viewer.activeProfile
                ?.surfaceConfig(id)
                ?.takeIf { it is BelownameConfig && it.condition.evaluate(viewer) } as? BelownameConfig
                ?: run {
                    state.removeIfCreated(viewer)
                    return
                }

            if (state.lastConfig !== cfg) {
                state.lastConfig = cfg
                state.compiledText = engine.templates.compile(cfg.text)
                state.compiledNumber = engine.templates.compile(cfg.number)
                val format = cfg.numberFormat.trim()
                // Trimmed spec "FIXED: hp" compiles " hp" as a fixed-format template and leaves no
                // static format; "blank" gives Blank; anything else, including empty, gives
                // Default.
                if (format.startsWith("fixed:", ignoreCase = true)) {
                    state.staticNumberFormat = null
                    state.fixedFormatTemplate = engine.templates.compile(format.substringAfter(':'))
                } else {
                    state.fixedFormatTemplate = null
                    state.staticNumberFormat = if (format.equals("blank", ignoreCase = true)) {
                        ScoreNumberFormat.Blank
                    } else {
                        ScoreNumberFormat.Default
                    }
                }
            }
            val text = state.compiledText ?: return
            val number = state.compiledNumber ?: return
            val nowTick = engine.currentTick()
            val ctx = RenderContext(viewer, nowTick)
            val title = text.render(ctx)

            val supportsNumberFormat = viewer.capabilities.supportsNumberFormat
            // Clients without number-format support always get Default; a fixed spec leaves
            // staticNumberFormat null, so the objective also falls back to Default.
            val formatSpec = if (supportsNumberFormat) {
                state.staticNumberFormat ?: ScoreNumberFormat.Default
            } else {
                ScoreNumberFormat.Default
            }

            // Objective creation or display-slot assignment is lifecycle work, not score work.
            if (!state.created) {
                // First send creates the objective, then assigns it to the below-name slot; the
                // recorded title and format let later ticks skip unchanged updates.
                engine.packetBackend.scoreboard.sendObjective(
                    viewer.uuid,
                    ObjectiveSpec(
                        OBJECTIVE_NAME,
                        ObjectiveAction.CREATE,
                        title,
                        formatSpec,
                    ),
                )
                engine.packetBackend.scoreboard.displayObjective(viewer.uuid, OBJECTIVE_NAME, BELOW_NAME_SLOT)
                state.created = true
                state.needsDisplayResync = false
                state.lastTitle = title
                state.lastObjectiveFormat = formatSpec
            } else {
                val titleChanged = state.lastTitle != title
                val formatChanged = state.lastObjectiveFormat != formatSpec
                if (titleChanged || formatChanged) {
                    state.lastTitle = title
                    state.lastObjectiveFormat = formatSpec
                    engine.packetBackend.scoreboard.sendObjective(
                        viewer.uuid,
                        ObjectiveSpec(
                            OBJECTIVE_NAME,
                            ObjectiveAction.UPDATE,
                            title,
                            formatSpec,
                        ),
                    )
                }
                // Set by profile changes or foreign below-name conflicts to reassign the slot
                // without recreating the objective.
                if (state.needsDisplayResync) {
                    state.needsDisplayResync = false
                    engine.packetBackend.scoreboard.displayObjective(viewer.uuid, OBJECTIVE_NAME, BELOW_NAME_SLOT)
                }
            }

            // The batch holds a rendered score and format per target, built from the number
            // template, number format settings and this viewer's capabilities.
            val cached = batchCache.getBatch(
                viewer,
                cfg,
                number,
                state.staticNumberFormat,
                state.fixedFormatTemplate,
                viewer.capabilities.supportsObjectComponents,
                supportsNumberFormat,
                nowTick,
            )
            val lastBatch = state.lastBatch
            // Same batch instance as last sent means nothing changed for this viewer.
            if (lastBatch === cached) return

            // If this viewer's last batch is the cached batch's predecessor, send only the delta;
            // otherwise diff row by row against the last batch.
            if (lastBatch == null || lastBatch.id != cached.prevBatchId || cached.deltaScores == null) {
                for (i in cached.entries.indices) {
                    val target = cached.entries[i]
                    val score = cached.scores[i]
                    val format = cached.formats[i]
                    // A target absent from the last batch, or with a different score or format
                    // there, is sent; equal rows are skipped.
                    val previousIndex = lastBatch?.indexByUuid?.get(target.uuid)
                    val changed = previousIndex == null ||
                        lastBatch.scores[previousIndex] != score ||
                        lastBatch.formats[previousIndex] != format
                    if (changed) {
                        engine.packetBackend.scoreboard.sendScore(
                            viewer.uuid,
                            ScoreSpec(
                                OBJECTIVE_NAME,
                                target.name,
                                score,
                                null,
                                format,
                            ),
                        )
                    }
                }

                // Targets in the last batch but not the new one have their score reset.
                lastBatch?.entries?.forEach { oldTarget ->
                    if (oldTarget.uuid !in cached.indexByUuid) {
                        engine.packetBackend.scoreboard.resetScore(viewer.uuid, OBJECTIVE_NAME, oldTarget.name)
                    }
                }
            } else {
                for (delta in cached.deltaScores) {
                    engine.packetBackend.scoreboard.sendScore(
                        viewer.uuid,
                        ScoreSpec(
                            OBJECTIVE_NAME,
                            delta.entry,
                            delta.score,
                            null,
                            delta.format,
                        ),
                    )
                }
                // Entry names dropped since the predecessor batch are reset.
                cached.removedFromPrev?.forEach { removed ->
                    engine.packetBackend.scoreboard.resetScore(viewer.uuid, OBJECTIVE_NAME, removed)
                }
            }

            state.lastBatch = cached
        }
    }

    /**
     * Callers hold the state's lock. Clearing sent title, format and batch makes the next creation
     * resend everything; a never-created objective is left alone.
     */
    private fun BelownameState.removeIfCreated(viewer: ViewerSession) {
        if (!created) return
        created = false
        needsDisplayResync = false
        lastTitle = null
        lastObjectiveFormat = null
        lastBatch = null
        engine.packetBackend.scoreboard.sendObjective(
            viewer.uuid,
            ObjectiveSpec(OBJECTIVE_NAME, ObjectiveAction.REMOVE, net.kyori.adventure.text.Component.empty()),
        )
    }

    /**
     * Mutable per-viewer record of compiled templates and of what was last sent; callers lock on
     * the instance.
     */
    private class BelownameState(
        var created: Boolean = false,
        var needsDisplayResync: Boolean = false,
        var lastTitle: net.kyori.adventure.text.Component? = null,
        var lastObjectiveFormat: ScoreNumberFormat? = null,
        var lastConfig: BelownameConfig? = null,
        var compiledText: Template? = null,
        var compiledNumber: Template? = null,
        var staticNumberFormat: ScoreNumberFormat? = null,
        var fixedFormatTemplate: Template? = null,
        var lastBatch: CachedBelownameBatch? = null,
    )
}
