/*
 * Sends each viewer's tab-list state every tick: the header and footer, each player entry's
 * display name and order, and an optional player-list scoreboard objective. Only what differs from
 * the last state recorded in that viewer's TabState is sent. Lifecycle callbacks (join, quit,
 * profile change, player-info arrival, objective conflict) only mark the shared caches stale or
 * set flags on the state. tick() reads those flags under the state lock and writes packets through
 * engine.packetBackend. Entry updates take one of four paths: a targeted resync, a full snapshot,
 * a precomputed delta, or an index-based diff; an active slot layout replaces all of them.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.Surface
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.ObjectiveAction
import cc.veldator.placard.core.packet.ObjectiveRenderType
import cc.veldator.placard.core.packet.ObjectiveSpec
import cc.veldator.placard.core.packet.PacketListener
import cc.veldator.placard.core.packet.ScoreNumberFormat
import cc.veldator.placard.core.packet.ScoreSpec
import cc.veldator.placard.core.packet.TabPlayerUpdate
import cc.veldator.placard.core.packet.TeamAction
import cc.veldator.placard.core.packet.TeamSpec

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration

/**
 * Tablist surface: renders the tab-list header/footer, the player-name entries and an optional
 * player-list objective for each viewer. Name/order updates are computed incrementally from a
 * cached sorted view ([TablistBatchCache]). Clients without list-order support fall back to
 * dedicated scoreboard teams assigned in sorted order.
 *
 * Per-viewer state lives in [states] and is guarded by synchronizing on the state object.
 */
public class TablistSurface(private val engine: PlacardEngine) : Surface, PacketListener {
    /**
     * This id is the key passed to isSurfaceEnabled, surfaceConfig and markDirty for this surface.
     */
    override val id: String = "tablist"

    // Per-viewer surface state, keyed by viewer uuid.
    private val states = ConcurrentHashMap<UUID, TabState>()

    // Lazy rendered tab-entry cache; rebuilt on profile/roster change.
    private val batchCache = TablistBatchCache(engine)

    /**
     * Shared across viewers like batchCache; it is marked stale on roster changes and invalidated
     * on profile changes.
     */
    private val objectiveCache = TabObjectiveBatchCache(engine)

    // Tab-list slot layout manager.
    private val layoutRenderer = TabLayoutRenderer(engine)

    /**
     * Nothing is sent here. Because the new state has no lastBatch, this viewer's first tick takes
     * the full-sync path.
     */
    override fun onViewerJoin(viewer: ViewerSession) {
        states.computeIfAbsent(viewer.uuid) { TabState() }
        batchCache.markStale()
        objectiveCache.markStale()
        layoutRenderer.onRosterChange()
    }

    override fun onViewerQuit(viewer: ViewerSession) {
        // The state is removed from the map before cleanup, so a later tick only recreates it if
        // engine.viewers still maps this uuid to the same session object.
        val state = states.remove(viewer.uuid)
        batchCache.onViewerQuit(viewer.uuid)
        objectiveCache.markStale()
        layoutRenderer.onRosterChange()
        // Cleanup runs under the state lock like tick. restoreListed=false is passed on to the
        // layout renderer's deactivate for a viewer who is leaving.
        if (state != null) synchronized(state) { clearViewerState(viewer, state, restoreListed = false) }
    }

    override fun onProfileChange(viewer: ViewerSession, profile: Profile?) {
        states[viewer.uuid]?.let { synchronized(it) {
            // Nulling lastConfig makes the next tick recompile the header and footer templates
            // even if the profile returns the same config object, and that recompile clears the
            // joined values, so the header and footer are re-sent. The joined values stay until
            // then, so a profile without a tablist still clears what was sent.
            it.lastConfig = null; it.lastHeaderLines = emptyArray(); it.lastFooterLines = emptyArray()
            it.objectiveNeedsDisplayResync = true
            // Clearing lastObjectiveConfig forces the objective value and number format to be
            // recompiled on the next tick. The resync flag re-sends the display slot if the
            // objective already exists.
            it.lastObjectiveConfig = null
        }}
        // Drop immutable render caches — config changed so the whole list could be stale.
        batchCache.invalidateBatches()
        objectiveCache.invalidate()
        viewer.markDirty(id)
    }

    /** Discard rendered entry cache entries. */
    public fun clearCaches() {
        // Unlike onViewerJoin's markStale, clearAll discards the cached entries outright.
        batchCache.clearAll()
        objectiveCache.invalidate()
        layoutRenderer.clearCaches()
    }

    override fun onExternalPlayerListObjectiveConflict(viewer: UUID, pluginHint: String?) {
        // A conflict report whose hint equals our own objective name is ignored.
        if (pluginHint == OBJECTIVE_NAME) return
        // The decision is captured inside the lock, but markDirty runs after the lock is released.
        // A resync is only requested when our objective was already created; otherwise the next
        // CREATE also displays it.
        var resync = false
        states[viewer]?.let { synchronized(it) {
            if (it.objectiveCreated) {
                it.objectiveNeedsDisplayResync = true
                resync = true
            }
        }}
        if (resync) engine.viewers[viewer]?.markDirty(id)
    }

    /**
     * Queues viewer-side targets whose entries must be re-sent, since incoming player-info can
     * overwrite names already sent. The sends happen in tick, not here, and the state lock is not
     * taken. That is why pendingResync is a concurrent set.
     */
    override fun onPlayerInfoAdded(viewer: UUID, targets: List<UUID>) {
        val state = states[viewer] ?: return
        val pending = state.pendingResync
        // Read the layout state once outside the loop.
        val layoutState = state.layoutState
        val layoutActive = layoutState?.active == true
        for (target in targets) {
            // Skip Placard's own slot fillers. While no layout is active, also skip any UUID
            // that is not in our viewer registry; with an active layout every target is accepted.
            if (target in TabLayoutRenderer.SLOT_UUID_SET) continue
            if (!layoutActive && engine.viewers[target] == null) continue
            // The size is checked before each add, so a full set stops the loop even for a uuid
            // already queued. For example, with 510 queued and five accepted targets, two are
            // added and the other three are dropped.
            if (pending.size >= MAX_PENDING_RESYNC) break
            pending.add(target)
        }
    }

    override fun tick(viewer: ViewerSession) {
        // A missing state is only created when the engine's registry holds this exact session
        // object (identity comparison). A session that is no longer registered returns without
        // creating state.
        val state = states[viewer.uuid] ?: run {
            // Race: viewer may have joined after snapshot. Register and continue.
            if (engine.viewers[viewer.uuid] !== viewer) return
            states.computeIfAbsent(viewer.uuid) { TabState() }
        }
        // Every read and write of the state below happens under this lock, including the early
        // returns.
        synchronized(state) {
            if (!viewer.isSurfaceEnabled(id)) {
                // clearViewerState only sends a header/footer reset if one was sent before, so
                // calling it every tick while disabled costs little.
                clearViewerState(viewer, state)
                return
            }

            // A missing profile, a missing tablist config, or a config of another type all clear
            // the viewer's output.
            val config = viewer.activeProfile?.surfaceConfig(id) as? TablistConfig ?: run {
                clearViewerState(viewer, state)
                return
            }

            val tick = engine.currentTick()
            val ctx = RenderContext(viewer, tick)

            // --- Header / footer ---
            if (state.lastConfig !== config) {
                // The comparison is by identity, so any new config instance, even an equal one,
                // recompiles the templates.
                state.lastConfig = config
                val hf = config.compiledHeaderFooter(engine.templates)
                state.compiledHeader = hf.header
                state.compiledFooter = hf.footer
                // Fresh all-null line snapshots sized to the new template count, and no last
                // joined value, so the first render after a config change always sends.
                state.lastHeaderLines = arrayOfNulls(hf.header.size)
                state.lastFooterLines = arrayOfNulls(hf.footer.size)
                state.lastHeader = null
                state.lastFooter = null
            }
            // Each result is non-null only when a re-rendered line differs by identity, or nothing
            // was sent yet.
            val nh = renderLinesIfChanged(state.compiledHeader, state.lastHeaderLines, state.lastHeader, ctx)
            val nf = renderLinesIfChanged(state.compiledFooter, state.lastFooterLines, state.lastFooter, ctx)
            if (nh != null || nf != null) {
                // If only one side changed, the other side reuses the last sent value, or empty()
                // before anything was sent.
                val h = nh ?: state.lastHeader ?: Component.empty()
                val f = nf ?: state.lastFooter ?: Component.empty()
                // Because && binds tighter than ||, a send happens only when a side differs both
                // by reference and by equals(). For example, a template that renders a new but
                // equal Component leaves lastHeader alone and sends no packet.
                if (state.lastHeader !== h && state.lastHeader != h || state.lastFooter !== f && state.lastFooter != f) {
                    state.lastHeader = h; state.lastFooter = f
                    engine.packetBackend.tab.sendHeaderFooter(viewer.uuid, h, f)
                }
            }

            // If sort was disabled mid-run, clean up any leftover legacy sort teams.
            if (config.sortMode == TabSortMode.NONE) {
                // Called every tick while sorting is off. clearSortTeams returns at once when no
                // teams are tracked.
                clearSortTeams(viewer, state)
            }

            // The objective is handled before the layout branch. This keeps it maintained even
            // while a layout owns the entries and returns early.
            tickObjective(viewer, state, config.objective, tick)

            // --- Tab-list slot layout ---
            val activeLayout = layoutRenderer.selectLayout(viewer, config)
            if (activeLayout != null) {
                // Layout is active: clear vanilla sort state if the previous tick had no layout,
                // then let the layout renderer own the tab list.
                if (state.lastBatch != null) {
                    // A non-null lastBatch means vanilla-style entries were sent last. Nulling it
                    // means a later tick without a layout takes the full-sync path again.
                    state.lastBatch = null
                    clearSortTeams(viewer, state)
                }
                // The layout state is created lazily and kept after deactivation; only its active
                // flag tells whether a layout is live.
                val ls = state.layoutState ?: TabLayoutRenderer.LayoutViewerState().also { state.layoutState = it }
                layoutRenderer.tick(viewer, config, activeLayout, ls, state.pendingResync, tick)
                // pendingResync is handed to the layout renderer; do not touch it here.
                return
            }

            // Layout is inactive (null activeLayout) — if it was active last tick, clean up.
            state.layoutState?.let { if (it.active) layoutRenderer.deactivate(viewer, it, restoreListed = true) }

            // --- Entries (rank order) ---
            // One batch lookup per viewer per tick.
            val supportsObjects = viewer.capabilities.supportsObjectComponents
            // The identity comparisons below treat a repeated batch instance as meaning no change.
            val batch = batchCache.getRenderedBatch(viewer, config, supportsObjects, tick)
            val prevBatch = state.lastBatch
            val pending = state.pendingResync

            // Fast path: nothing changed — same batch object and no queued resyncs.
            if (prevBatch === batch && pending.isEmpty()) return

            // Targeted resync: player_info packets arrived mid-session with stale names.
            // Send only the affected entries that are still in the sorted list.
            if (prevBatch === batch) {
                val resyncUpdates = ArrayList<TabPlayerUpdate>(pending.size)
                val total = batch.entries.size
                // Same rule as useListOrder below: order is sent only when sorting is on and the
                // client supports list order.
                val sendOrder = config.sortMode != TabSortMode.NONE && viewer.capabilities.supportsListOrder
                val iter = pending.iterator()
                while (iter.hasNext()) {
                    val targetUuid = iter.next()
                    // Each uuid is removed as it is consumed. A uuid missing from the batch is
                    // therefore dropped, not retried.
                    iter.remove()
                    val idx = batch.indexByUuid[targetUuid] ?: continue
                    resyncUpdates.add(
                        TabPlayerUpdate(
                            target = targetUuid,
                            displayName = batch.names[idx],
                            updateDisplayName = true,
                            listOrder = if (sendOrder) total - idx else 0,
                            updateListOrder = sendOrder,
                        ),
                    )
                }
                if (resyncUpdates.isNotEmpty()) engine.packetBackend.tab.sendPlayerInfoBatch(viewer.uuid, resyncUpdates)
                return
            }

            // Batch changed — incremental diff path.
            val entries = batch.entries
            val names = batch.names
            val total = entries.size
            // sortMode == NONE means there is no per-player order to send.
            val useListOrder = config.sortMode != TabSortMode.NONE && viewer.capabilities.supportsListOrder
            // Legacy team-based sort only kicks in for clients without list order. If the
            // nametag surface is enabled and configured, it owns the client team set for the
            // viewer, so no legacy sort teams are created.
            val nametagOwnsTeams = viewer.isSurfaceEnabled("nametag") &&
                viewer.activeProfile?.surfaceConfig("nametag") != null
            val useLegacySortTeams = config.sortMode != TabSortMode.NONE &&
                !viewer.capabilities.supportsListOrder && !nametagOwnsTeams
            // Remove sort teams left over from a previous tick that used legacy sorting.
            if (!useLegacySortTeams) {
                // This runs on every tick where the batch changed, removing any teams left from an
                // earlier tick that used legacy sorting.
                clearSortTeams(viewer, state)
            }

            // --- Full-sync fast path ---
            // When there is no prior batch to diff (viewer login / first tick) send the
            // full snapshot prepared by the batch.
            if (prevBatch == null && !useLegacySortTeams) {
                val full = batch.fullUpdates(useListOrder)
                if (full.isNotEmpty()) engine.packetBackend.tab.sendPlayerInfoBatch(viewer.uuid, full)
                // The snapshot covers every entry, so queued resyncs are redundant.
                pending.clear()
                state.lastBatch = batch
                return
            }

            // --- Delta path ---
            // Used when the new batch directly follows the previous one and carries a delta.
            // Skipped when legacy sort teams need network sends to maintain order.
            if (prevBatch != null && prevBatch.id == batch.prevBatchId && pending.isEmpty() && !useLegacySortTeams) {
                val delta = batch.deltaUpdates(useListOrder)
                // A null delta means none is available, so control falls through to the slow path.
                if (delta != null) {
                    if (delta.isNotEmpty()) engine.packetBackend.tab.sendPlayerInfoBatch(viewer.uuid, delta)
                    state.lastBatch = batch
                    return
                }
            }

            // --- Slow path: index-based diff against the previous batch ---
            val prevTotal = prevBatch?.entries?.size ?: 0
            // Previous orders only count if that batch sorted and the client takes list order.
            // Otherwise prevOrder is Int.MIN_VALUE, which never matches, so every order is sent.
            val prevHadOrder = prevBatch != null && prevBatch.sortMode != TabSortMode.NONE &&
                    viewer.capabilities.supportsListOrder

            val updates = ArrayList<TabPlayerUpdate>()
            // Nullable so the common no-sort-changes case allocates no list.
            var legacyTeamCreates: ArrayList<Pair<String, String>>? = null

            for (i in entries.indices) {
                val target = entries[i]
                val displayName = names[i]
                // remove() both reports whether the uuid was queued and consumes it. A forced
                // entry gets its name and its order re-sent.
                val forced = pending.remove(target.uuid)

                val prevIdx = prevBatch?.indexByUuid?.get(target.uuid)
                val prevName = prevIdx?.let { prevBatch?.names?.get(it) }
                // Reference check first, then equals().
                val nameChanged = forced || prevName == null || prevName !== displayName && prevName != displayName
                var orderChanged = false
                var newOrder = 0
                if (useListOrder) {
                    // Order depends on the list size as well as the position. For example, at
                    // index 2, a previous list of 5 gave order 3, but a new list of 6 gives order
                    // 4. So one added player changes the order of every entry.
                    newOrder = total - i
                    val prevOrder = if (prevIdx != null && prevHadOrder) prevTotal - prevIdx else Int.MIN_VALUE
                    if (forced || prevOrder != newOrder) orderChanged = true
                } else if (useLegacySortTeams) {
                    // Fallback for clients without list order: one team per sorted position,
                    // named after the zero-padded index. `lastSortTeams` maps player uuid → team name.
                    val teamName = "plcd_s_" + i.toString().padStart(4, '0')
                    val sortTeams = state.lastSortTeams ?: HashMap<UUID, String>().also { state.lastSortTeams = it }
                    val prevTeam = sortTeams[target.uuid]
                    // A player whose position moved has the old team removed right away. If A
                    // moves from slot 3 to 4 and B from 4 to 3, B's REMOVE of team 4 comes after
                    // A's move. Had A's CREATE of team 4 been sent at once, B's REMOVE would
                    // delete it. Deferring all creates avoids this.
                    if (prevTeam != teamName) {
                        if (prevTeam != null) {
                            engine.packetBackend.scoreboard.sendTeam(viewer.uuid, TeamSpec(prevTeam, TeamAction.REMOVE))
                        }
                        sortTeams[target.uuid] = teamName
                        // Defer CREATE until after stale teams are pruned.
                        (legacyTeamCreates ?: ArrayList<Pair<String, String>>(4).also { legacyTeamCreates = it })
                            .add(teamName to target.name)
                    }
                }
                if (nameChanged || orderChanged) {
                    // When only the order changed, updateDisplayName is false and displayName is
                    // null, so the name already sent is left alone.
                    updates += TabPlayerUpdate(
                        target = target.uuid,
                        displayName = if (nameChanged) displayName else null,
                        updateDisplayName = nameChanged,
                        listOrder = newOrder,
                        updateListOrder = orderChanged,
                    )
                }
            }

            // Prune legacy sort team entries for players no longer in the viewer's tab list.
            pruneOfflineSortTeams(viewer, state, batch)
            // Emit the pending team creates, one packet per team.
            legacyTeamCreates?.forEach { (teamName, playerName) ->
                engine.packetBackend.scoreboard.sendTeam(
                    viewer.uuid,
                    TeamSpec(teamName, TeamAction.CREATE, entries = listOf(playerName)),
                )
            }
            if (updates.isNotEmpty()) engine.packetBackend.tab.sendPlayerInfoBatch(viewer.uuid, updates)
            // Any uuids still queued belong to players outside this batch and are discarded.
            pending.clear()
            state.lastBatch = batch
        }
    }

    /**
     * Removes the team of every tracked player absent from the new batch. The entry is removed
     * through the iterator so the map can be changed while it is being walked.
     */
    private fun pruneOfflineSortTeams(viewer: ViewerSession, state: TabState, batch: CachedRenderedBatch) {
        val sortTeams = state.lastSortTeams ?: return
        if (sortTeams.isEmpty()) return
        val iter = sortTeams.entries.iterator()
        while (iter.hasNext()) {
            val (uuid, teamName) = iter.next()
            if (uuid !in batch.indexByUuid) {
                iter.remove()
                engine.packetBackend.scoreboard.sendTeam(viewer.uuid, TeamSpec(teamName, TeamAction.REMOVE))
            }
        }
    }

    private fun clearSortTeams(viewer: ViewerSession, state: TabState) {
        val sortTeams = state.lastSortTeams ?: return
        if (sortTeams.isEmpty()) return
        for (oldTeam in sortTeams.values) {
            engine.packetBackend.scoreboard.sendTeam(viewer.uuid, TeamSpec(oldTeam, TeamAction.REMOVE))
        }
        // The map is emptied but kept, so later legacy ticks reuse it instead of allocating a new
        // one.
        sortTeams.clear()
    }

    /**
     * Render [templates] and return the joined result if any line differs by identity from the
     * previous render stored in [lastLines] (or nothing was sent yet, [lastJoined] == null),
     * else null. [lastLines] is sized to [templates] and updated in place.
     */
    private fun renderLinesIfChanged(
        templates: Array<Template>,
        lastLines: Array<Component?>,
        lastJoined: Component?,
        ctx: RenderContext,
    ): Component? {
        // With no templates, empty() is returned once, while nothing has been sent yet. After that
        // the result is null, so an empty side is sent once and never again.
        if (templates.isEmpty()) return if (lastJoined == null) Component.empty() else null
        if (templates.size == 1) {
            // Fast path: no join needed, return the sole rendered component.
            val c = templates[0].render(ctx)
            // The comparison is by identity. lastLines[0] is only written when a change is
            // reported.
            return if (lastJoined != null && lastLines[0] === c) null else { lastLines[0] = c; c }
        }
        var changed = lastJoined == null
        for (i in templates.indices) {
            val c = templates[i].render(ctx)
            // Every line is rendered and stored even after a change is found, so lastLines fully
            // reflects this render.
            if (lastLines[i] !== c) { lastLines[i] = c; changed = true }
        }
        if (!changed) return null
        // Join a copy of the lines; missing lines fall back to empty().
        return Component.join(JoinConfiguration.newlines(), List(templates.size) { lastLines[it] ?: Component.empty() })
    }

    private fun tickObjective(viewer: ViewerSession, state: TabState, objectiveConfig: TabObjectiveConfig?, tick: Long) {
        // A missing config or a failed condition removes any objective already created and stops
        // here.
        if (objectiveConfig == null || !objectiveConfig.condition.evaluate(viewer)) {
            removeObjectiveIfCreated(viewer, state)
            return
        }

        // The comparison is by identity, so compiling happens once per config object, not once per
        // tick.
        if (state.lastObjectiveConfig !== objectiveConfig) {
            state.lastObjectiveConfig = objectiveConfig
            state.compiledObjectiveValue = engine.templates.compile(objectiveConfig.value)
            val configuredFormat = objectiveConfig.numberFormat.trim()
            // The check runs after trimming and ignores case, and the template is the text after
            // the first colon. For example, "Fixed:abc" compiles "abc", "blank" gives Blank, and
            // any other value gives Default.
            if (configuredFormat.startsWith("fixed:", ignoreCase = true)) {
                state.staticObjectiveFormat = null
                state.fixedObjectiveFormatTemplate = engine.templates.compile(configuredFormat.substringAfter(':'))
            } else {
                state.fixedObjectiveFormatTemplate = null
                state.staticObjectiveFormat = when {
                    configuredFormat.equals("blank", ignoreCase = true) -> ScoreNumberFormat.Blank
                    else -> ScoreNumberFormat.Default
                }
            }
        }
        val compiledValue = state.compiledObjectiveValue ?: return
        val supportsNumberFormat = viewer.capabilities.supportsNumberFormat
        // Clients without number-format support always get Default at objective level. A fixed
        // format also leaves staticObjectiveFormat null, which falls back to Default here;
        // per-score formats come from the batch.
        val numberFormat = if (supportsNumberFormat) {
            state.staticObjectiveFormat ?: ScoreNumberFormat.Default
        } else {
            ScoreNumberFormat.Default
        }
        val renderType = objectiveConfig.renderType
        if (!state.objectiveCreated) {
            engine.packetBackend.scoreboard.sendObjective(
                viewer.uuid,
                ObjectiveSpec(
                    name = OBJECTIVE_NAME,
                    action = ObjectiveAction.CREATE,
                    displayName = Component.empty(),
                    numberFormat = numberFormat,
                    renderType = renderType,
                ),
            )
            // The display slot is assigned right after CREATE, so the resync flag is cleared
            // because the display was just sent.
            engine.packetBackend.scoreboard.displayObjective(viewer.uuid, OBJECTIVE_NAME, PLAYER_LIST_SLOT)
            state.objectiveCreated = true
            state.objectiveNeedsDisplayResync = false
            state.lastObjectiveFormat = numberFormat
            state.lastObjectiveRenderType = renderType
        } else {
            // The format is compared with equals() and the render type by identity. Either
            // difference sends an UPDATE.
            if (state.lastObjectiveFormat != numberFormat || state.lastObjectiveRenderType !== renderType) {
                state.lastObjectiveFormat = numberFormat
                state.lastObjectiveRenderType = renderType
                engine.packetBackend.scoreboard.sendObjective(
                    viewer.uuid,
                    ObjectiveSpec(
                        name = OBJECTIVE_NAME,
                        action = ObjectiveAction.UPDATE,
                        displayName = Component.empty(),
                        numberFormat = numberFormat,
                        renderType = renderType,
                    ),
                )
            }
            if (state.objectiveNeedsDisplayResync) {
                state.objectiveNeedsDisplayResync = false
                engine.packetBackend.scoreboard.displayObjective(viewer.uuid, OBJECTIVE_NAME, PLAYER_LIST_SLOT)
            }
        }

        val batch = objectiveCache.getBatch(
            viewer,
            objectiveConfig,
            compiledValue,
            state.staticObjectiveFormat,
            state.fixedObjectiveFormatTemplate,
            viewer.capabilities.supportsObjectComponents,
            supportsNumberFormat,
            tick,
        )
        val prevBatch = state.lastObjectiveBatch
        // The same batch instance means no score changed.
        if (prevBatch === batch) return

        // Fast path: cached batch has a precomputed delta — only the scores that changed
        // need to go on the wire.
        val deltaScores = batch.deltaScores
        // The delta is used only when the new batch directly follows the one last sent and its
        // deltaScores were precomputed.
        if (prevBatch != null && prevBatch.id == batch.prevBatchId && deltaScores != null) {
            for (e in deltaScores) {
                engine.packetBackend.scoreboard.sendScore(
                    viewer.uuid,
                    ScoreSpec(OBJECTIVE_NAME, e.entry, e.score, null, e.format),
                )
            }
            // Names removed since the previous batch.
            batch.removedFromPrev?.forEach { name ->
                engine.packetBackend.scoreboard.resetScore(viewer.uuid, OBJECTIVE_NAME, name)
            }
            state.lastObjectiveBatch = batch
            return
        }

        // Slow path: batch replaced or delta unavailable — diff every entry.
        for (i in batch.entries.indices) {
            val target = batch.entries[i]
            val score = batch.scores[i]
            val format = batch.formats[i]
            val prevIdx = prevBatch?.indexByUuid?.get(target.uuid)
            // A score is sent when it is new to the list, its value differs, or its format differs
            // by both identity and equals().
            val changed = prevBatch == null ||
                prevIdx == null ||
                prevBatch.scores[prevIdx] != score ||
                prevBatch.formats[prevIdx] !== format && prevBatch.formats[prevIdx] != format
            if (changed) {
                engine.packetBackend.scoreboard.sendScore(
                    viewer.uuid,
                    ScoreSpec(OBJECTIVE_NAME, target.name, score, null, format),
                )
            }
        }

        // Scores are reset by the name from the previous batch for every uuid missing from the new
        // one.
        prevBatch?.entries?.forEach { prevTarget ->
            if (prevTarget.uuid !in batch.indexByUuid) {
                engine.packetBackend.scoreboard.resetScore(viewer.uuid, OBJECTIVE_NAME, prevTarget.name)
            }
        }
        state.lastObjectiveBatch = batch
    }

    private fun removeObjectiveIfCreated(viewer: ViewerSession, state: TabState) {
        // The state is reset before REMOVE is sent. lastObjectiveConfig is kept, so a later tick
        // reuses the compiled templates but sends CREATE again.
        if (!state.objectiveCreated) return
        state.objectiveCreated = false
        state.objectiveNeedsDisplayResync = false
        state.lastObjectiveFormat = null
        state.lastObjectiveRenderType = null
        state.lastObjectiveBatch = null
        engine.packetBackend.scoreboard.sendObjective(
            viewer.uuid,
            ObjectiveSpec(OBJECTIVE_NAME, ObjectiveAction.REMOVE, Component.empty()),
        )
    }

    private fun clearViewerState(viewer: ViewerSession, state: TabState, restoreListed: Boolean = true) {
        // The line arrays are only cleared and keep their size. Since lastConfig survives,
        // re-enabling sees lastJoined == null and sends the header and footer again.
        if (state.lastHeader != null || state.lastFooter != null) {
            state.lastHeader = null
            state.lastFooter = null
            state.lastHeaderLines.fill(null)
            state.lastFooterLines.fill(null)
            engine.packetBackend.tab.sendHeaderFooter(viewer.uuid, Component.empty(), Component.empty())
        }

        // Reset the display name of every entry from the last sent batch.
        state.lastBatch?.entries?.let { prevEntries ->
            if (prevEntries.isNotEmpty()) {
                // updateDisplayName=true with a null name resets each previously sent entry to its
                // default name.
                val resetUpdates = prevEntries.map { target ->
                    TabPlayerUpdate(target = target.uuid, displayName = null, updateDisplayName = true)
                }
                engine.packetBackend.tab.sendPlayerInfoBatch(viewer.uuid, resetUpdates)
            }
        }

        state.lastBatch = null
        state.pendingResync.clear()
        clearSortTeams(viewer, state)

        // The layout is deactivated with the caller's restoreListed: true when disabled during a
        // tick, false on quit.
        state.layoutState?.let { layoutRenderer.deactivate(viewer, it, restoreListed) }
        removeObjectiveIfCreated(viewer, state)
    }

    /**
     * Holds all per-viewer state for this surface. It is read and written under
     * synchronized(state), except pendingResync, which onPlayerInfoAdded fills without the lock.
     */
    private class TabState(
        var lastHeader: Component? = null,
        var lastFooter: Component? = null,
        var lastConfig: TablistConfig? = null,
        var compiledHeader: Array<Template> = emptyArray(),
        var compiledFooter: Array<Template> = emptyArray(),
        var lastHeaderLines: Array<Component?> = emptyArray(),
        var lastFooterLines: Array<Component?> = emptyArray(),
        var lastBatch: CachedRenderedBatch? = null,
        val pendingResync: ConcurrentHashMap.KeySetView<UUID, Boolean> = ConcurrentHashMap.newKeySet(4),
        var lastSortTeams: MutableMap<UUID, String>? = null,
        var layoutState: TabLayoutRenderer.LayoutViewerState? = null,
        var objectiveCreated: Boolean = false,
        var objectiveNeedsDisplayResync: Boolean = false,
        var lastObjectiveFormat: ScoreNumberFormat? = null,
        var lastObjectiveRenderType: ObjectiveRenderType? = null,
        var lastObjectiveConfig: TabObjectiveConfig? = null,
        var compiledObjectiveValue: Template? = null,
        var staticObjectiveFormat: ScoreNumberFormat? = null,
        var fixedObjectiveFormatTemplate: Template? = null,
        var lastObjectiveBatch: CachedTabObjectiveBatch? = null,
    )

    private companion object {
        /**
         * This is the name our own conflict reports carry; onExternalPlayerListObjectiveConflict
         * ignores reports with this hint.
         */
        const val OBJECTIVE_NAME: String = "placard_tab"
        /**
         * Passed to displayObjective both on creation and on every display resync.
         */
        const val PLAYER_LIST_SLOT: Int = 0
        // Hard cap on pending-resync entries per viewer.
        const val MAX_PENDING_RESYNC: Int = 512
    }
}
