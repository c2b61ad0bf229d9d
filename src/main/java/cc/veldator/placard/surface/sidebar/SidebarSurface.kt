/*
 * Drives a per-viewer scoreboard sidebar: on each tick it picks the first matching board from the
 * viewer's profile, renders its title and lines, and sends only the objective and score packets
 * whose content changed since the last tick. Per-viewer diff state lives in SidebarState, and
 * every read or write of it happens under that state's own monitor. Compiled templates are cached
 * in two layers: a shared map keyed by board, and a per-state reference reused while the same
 * board instance stays selected. Join, quit, profile-change and conflict callbacks only adjust
 * flags or mark the viewer dirty; all drawing happens in tick.
 */
package cc.veldator.placard.surface.sidebar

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
import net.kyori.adventure.text.Component

public class SidebarSurface(private val engine: PlacardEngine) : Surface, PacketListener {

    override val id: String = "sidebar"

    /**
     * One entry per viewer UUID; each state is locked individually, so different viewers never
     * contend with each other.
     */
    private val states = ConcurrentHashMap<UUID, SidebarState>()
    /**
     * Shared by all viewers so that viewers on the same board reuse one compilation; capped at 64
     * entries in compiledBoard.
     */
    private val compiledBoards = ConcurrentHashMap<SidebarBoard, CompiledBoard>(4)

    override fun onViewerJoin(viewer: ViewerSession) {
        // computeIfAbsent keeps any state that an earlier tick already created instead of
        // replacing it.
        states.computeIfAbsent(viewer.uuid) { SidebarState() }
    }

    override fun onViewerQuit(viewer: ViewerSession) {
        // The state is removed before it is locked, so a tick running concurrently finds no entry
        // and, by its own check, recreates one only while the engine still maps this UUID to the
        // same session.
        val state = states.remove(viewer.uuid) ?: return
        synchronized(state) {
            if (state.created) {
                state.created = false
                engine.packetBackend.scoreboard.sendObjective(
                    viewer.uuid,
                    ObjectiveSpec(OBJECTIVE_NAME, ObjectiveAction.REMOVE, Component.empty()),
                )
            }
        }
    }

    override fun onProfileChange(viewer: ViewerSession, profile: Profile?) {
        // Force a re-render on the next tick by grabbing the current state and
        // marking the display as needing a re-sync once it's next seen.
        states[viewer.uuid]?.let { s ->
            synchronized(s) { s.needsDisplayResync = true }
        }
        // Dirty is marked even when no state exists yet, so the next tick still runs and builds
        // the sidebar from scratch.
        viewer.markDirty(id)
    }

    /**
     * Drop cached compiled boards, forcing a re-compile on the next tick.
     */
    public fun clearCaches() {
        // Clearing the map alone would not force a recompile, because tick reuses each state's
        // lastCompiled for as long as the selected board instance is unchanged; the loop below
        // drops those references too.
        compiledBoards.clear()
        for (state in states.values) {
            synchronized(state) {
                state.lastBoard = null
                state.lastCompiled = null
            }
        }
    }

    /**
     * pluginHint is compared against our own objective name so that our own packets do not
     * schedule another tick that would again report a conflict.
     */
    override fun onExternalScoreboardConflict(viewer: UUID, pluginHint: String?) {
        // If the conflicting objective is ours, we don't want to loop-dirty ourselves.
        if (pluginHint == OBJECTIVE_NAME) return

        var shouldMarkDirty = false
        // Flag the display slot for re-assertion on the next tick.
        // Guard with `state.created` so we don't mark dirty if we never owned the slot.
        states[viewer]?.let { state ->
            synchronized(state) {
                if (state.created) {
                    state.needsDisplayResync = true
                    shouldMarkDirty = true
                }
            }
        }
        // The dirty flag is captured inside the lock, but markDirty is called only after the lock
        // is released.
        if (shouldMarkDirty) {
            // Trigger the next tick via dirty marker, outside the state lock.
            engine.viewers[viewer]?.markDirty(id)
        }
    }

    /**
     * Each tick takes the state lock, resolves the board, and then moves through create-or-update
     * of the objective, per-line score diffs, and finally resets for lines that no longer exist.
     */
    public override fun tick(viewer: ViewerSession) {
        // Recreate missing state only while the viewer is still registered with the engine.
        val state = states[viewer.uuid] ?: run {
            // If the viewer has left mid-dispatch, bail out.
            if (engine.viewers[viewer.uuid] !== viewer) return
            // computeIfAbsent guards against a join callback creating the state at the same
            // moment.
            states.computeIfAbsent(viewer.uuid) { SidebarState() }
        }

        synchronized(state) {
            // A disabled surface takes the same removal path as having no matching board, so the
            // client-side objective is dropped rather than left showing stale content.
            if (!viewer.isSurfaceEnabled(id)) {
                removeIfCreated(viewer, state)
                return
            }

            val profile = viewer.activeProfile
            val config = profile?.surfaceConfig(id) as? SidebarConfig
            // Boards are tried in config order and the first one whose condition passes wins; a
            // missing profile, a config of another type, or no passing condition all lead to
            // removal.
            val board = config?.boards?.firstOrNull { it.condition.evaluate(viewer) }
            if (board == null) {
                removeIfCreated(viewer, state)
                return
            }

            // Cache the compiled board on the SidebarState; only recompile when the selected
            // `SidebarBoard` instance changes (profile switch / initial render). The per-line
            // `.render(ctx)` still runs each tick because placeholder content can change
            // without the template string changing — which is the whole point of a sidebar.
            val compiled: CompiledBoard
            // The check uses identity, not equals, so a profile reload that yields a new board
            // instance always recompiles, even when its contents are identical.
            if (state.lastBoard === board && state.lastCompiled != null) {
                compiled = state.lastCompiled!!
            } else {
                compiled = compiledBoard(board)
                state.lastBoard = board
                state.lastCompiled = compiled
            }

            val ctx = RenderContext(viewer, engine.currentTick())
            val title = compiled.title.render(ctx)
            // These are compiled templates, not rendered text; each line is rendered inside the
            // loop below, because placeholders can change between ticks.
            val rendered = compiled.lines
            val lineCount = rendered.size

            // Compute the per-viewer numberFormat. `compiled.staticNumberFormat` is non-null for
            // default/blank modes; for fixed mode it's null because the rendered format depends
            // on the viewer's placeholders and must be materialised once per tick + reused on
            // both create and update frames.
            val numberFormat: ScoreNumberFormat = when {
                // A client without number-format support always gets Default, whatever the board
                // configures.
                !viewer.capabilities.supportsNumberFormat -> ScoreNumberFormat.Default
                compiled.staticNumberFormat != null -> compiled.staticNumberFormat
                else -> compiled.fixedFormatTemplate?.let { ScoreNumberFormat.Fixed(it.render(ctx)) }
                    ?: ScoreNumberFormat.Blank
            }

            // For the first frame, the objective is created and displayed before any score is
            // sent, and the title and format are recorded so that the next tick compares against
            // them.
            if (!state.created) {
                engine.packetBackend.scoreboard.sendObjective(
                    viewer.uuid,
                    ObjectiveSpec(OBJECTIVE_NAME, ObjectiveAction.CREATE, title, numberFormat),
                )
                engine.packetBackend.scoreboard.displayObjective(viewer.uuid, OBJECTIVE_NAME, SIDEBAR_SLOT)
                state.created = true
                // Just displayed via create — no pending resync needed.
                state.needsDisplayResync = false
                state.lastTitle = title
                state.lastNumberFormat = numberFormat
            } else {
                // Diff title + viewer format together against last emitted values: fixed-format
                // mode can change format across ticks via per-viewer placeholders, so the diff
                // must include the format too. Skip the UPDATE when nothing changed.
                // Use identity first (cheap) and fall back to equals.
                val titleChanged = state.lastTitle !== title && state.lastTitle != title
                // A changed format alone is enough to trigger an UPDATE, even if the title is the
                // same.
                if (titleChanged || state.lastNumberFormat != numberFormat) {
                    state.lastTitle = title
                    state.lastNumberFormat = numberFormat
                    engine.packetBackend.scoreboard.sendObjective(
                        viewer.uuid,
                        ObjectiveSpec(OBJECTIVE_NAME, ObjectiveAction.UPDATE, title, numberFormat),
                    )
                }
                // Re-assert DISPLAY_OBJECTIVE if an external plugin stomped on the shared
                // sidebar slot since our last CREATE/displayObjective. Fired once per stomp.
                if (state.needsDisplayResync) {
                    state.needsDisplayResync = false
                    engine.packetBackend.scoreboard.displayObjective(viewer.uuid, OBJECTIVE_NAME, SIDEBAR_SLOT)
                }
            }

            // Per-line diff: resend SCORE_UPDATE only for slots whose content differs from
            // what we last emitted for this viewer.
            //
            // When the numberFormat changes (e.g. fixed-template per-viewer placeholder flips),
            // force a full re-emit of every line — otherwise some lines keep the old format
            // until their content happens to change.
            val formatChanged = state.lastLineFormat !== numberFormat && state.lastLineFormat != numberFormat
            state.lastLineFormat = numberFormat
            val entries = LINE_ENTRIES
            val previousLines = state.lastLines
            for (index in 0 until lineCount) {
                val line = rendered[index].render(ctx)
                // Slots at or beyond the previous line count are treated as never emitted,
                // whatever the array holds.
                val prev = if (index < state.lastLineCount) previousLines[index] else null
                // Compare by reference first, fall back to equals.
                val lineChanged = prev !== line && prev != line
                if (!formatChanged && !lineChanged) continue
                // The slot is recorded before the packet goes out, so the next tick diffs against
                // exactly what was sent.
                previousLines[index] = line
                engine.packetBackend.scoreboard.sendScore(
                    viewer.uuid,
                    ScoreSpec(
                        OBJECTIVE_NAME,
                        entries[index],
                        MAX_LINES - index,
                        line,
                        numberFormat,
                    ),
                )
            }
            // Reset any previously-sent extra lines that no longer exist in the current profile.
            val previousCount = state.lastLineCount
            // This loop only runs when the board shrank; going from 8 lines to 5 resets indices 5,
            // 6 and 7 and nulls their slots.
            for (index in lineCount until previousCount) {
                previousLines[index] = null
                engine.packetBackend.scoreboard.resetScore(viewer.uuid, OBJECTIVE_NAME, entries[index])
            }
            state.lastLineCount = lineCount
        }
    }

    /**
     * Runs under the caller's state lock. It resets all diff fields except lastBoard and
     * lastCompiled, so a later re-create reuses the compiled board but re-sends everything.
     */
    private fun removeIfCreated(viewer: ViewerSession, state: SidebarState) {
        if (!state.created) return
        state.created = false
        state.needsDisplayResync = false
        // Clear diff state so a future re-create doesn't skip emitting the initial payload
        // based on stale references from before the removal.
        state.lastTitle = null
        state.lastNumberFormat = null
        state.lastLineFormat = null
        val prevCount = state.lastLineCount
        // Only the first prevCount slots can be non-null, because tick nulls any slot above the
        // current count.
        state.lastLines.fill(null, 0, prevCount)
        state.lastLineCount = 0
        engine.packetBackend.scoreboard.sendObjective(
            viewer.uuid,
            ObjectiveSpec(OBJECTIVE_NAME, ObjectiveAction.REMOVE, Component.empty()),
        )
    }

    /**
     * Per-board template cache entry. Compiled once per board.
     *
     * For block-mode `numberFormat` ("default" | "blank"), [staticNumberFormat] is set and
     * [fixedFormatTemplate] is null. For fixed-mode formats, the template may reference
     * per-viewer placeholders (e.g. `%player_score%`), so we keep the compiled [Template] here
     * and evaluate it per-viewer on each tick. Without either, the surface falls back to
     * `ScoreNumberFormat.Blank`.
     */
    private class CompiledBoard(
        val title: Template,
        val lines: Array<Template>,
        val staticNumberFormat: ScoreNumberFormat?,
        val fixedFormatTemplate: Template?,
    )

    /** Build (or fetch from cache) the compiled form of [board]. */
    private fun compiledBoard(board: SidebarBoard): CompiledBoard {
        /**
         * The cache lookup relies on SidebarBoard's own equals and hashCode, unlike the identity
         * check in tick.
         */
        compiledBoards[board]?.let { return it }
        // Bound the cache. Soft cap — when it trips, clear the whole map; re-compiling on
        // demand is cheap.
        if (compiledBoards.size >= 64) compiledBoards.clear()
        val rawFormat = board.numberFormat.trim()
        val staticFormat: ScoreNumberFormat?
        val fixedTemplate: Template?
        when {
            // For example, "  Fixed:Pts " is trimmed to "Fixed:Pts", matches here, and compiles
            // "Pts"; substringAfter splits at the first colon only.
            rawFormat.startsWith("fixed:", ignoreCase = true) -> {
                // Compile the fixed NumberFormat template once at CompiledBoard-build time.
                // The compiled template is evaluated per-viewer in `tick()` — placeholders can
                // still flip format per viewer, which is why this path does NOT resolve to a
                // static `ScoreNumberFormat` here. The `fixed:` prefix is case-insensitive and
                // whitespace-tolerant via the `.trim()` above.
                staticFormat = null
                fixedTemplate = engine.templates.compile(rawFormat.substringAfter(':'))
            }
            rawFormat.equals("default", ignoreCase = true) -> {
                staticFormat = ScoreNumberFormat.Default
                fixedTemplate = null
            }
            else -> {
                // Any value other than a fixed prefix or "default", including an empty string, is
                // treated as Blank.
                staticFormat = ScoreNumberFormat.Blank
                fixedTemplate = null
            }
        }
        /**
         * Lines past the fifteenth are dropped; a 20-line board compiles only its first 15, which
         * keeps indices within lastLines and LINE_ENTRIES.
         */
        val linesToCompile = minOf(board.lines.size, MAX_LINES)
        val title = engine.templates.compile(board.title)
        val lines = Array(linesToCompile) { engine.templates.compile(board.lines[it]) }
        val compiled = CompiledBoard(
            title = title,
            lines = lines,
            staticNumberFormat = staticFormat,
            fixedFormatTemplate = fixedTemplate,
        )
        /**
         * If another thread stored an entry for this board first, that instance is returned, so
         * all callers share a single compiled board.
         */
        return compiledBoards.putIfAbsent(board, compiled) ?: compiled
    }

    /**
     * Mutable per-viewer record, read and written only while its own monitor is held; lastLines is
     * sized to MAX_LINES, which is why line indices are capped there.
     */
    private class SidebarState(
        var created: Boolean = false,
        // Set when another plugin stomped our sidebar display slot. Cleared when the next
        // render calls displayObjective again. Prevents the per-tick re-assertion storm.
        var needsDisplayResync: Boolean = false,
        // Per-viewer render fingerprint from the LAST tick — used to guard against redundant
        // UPDATE_SCORE / CREATE_OBJECTIVE packets on subsequent ticks.
        var lastBoard: SidebarBoard? = null,
        var lastCompiled: CompiledBoard? = null,
        var lastTitle: Component? = null,
        var lastNumberFormat: ScoreNumberFormat? = null,
        // Viewer-level numberFormat used to reformat ALL lines when it changes (force a full
        // re-emit even if line content is unchanged — line VALUE can look identical while the
        // format differs).
        var lastLineFormat: ScoreNumberFormat? = null,
        // Per-line last-emitted Component; null means "not yet emitted" or "slot cleared".
        val lastLines: Array<Component?> = arrayOfNulls(MAX_LINES),
        var lastLineCount: Int = 0,
    )

    private companion object {
        /**
         * Every viewer receives this same objective name, and quit, removal and conflict checks
         * all identify our objective by it.
         */
        const val OBJECTIVE_NAME = "placard_sb"

        /** Vanilla sidebar display slot. */
        const val SIDEBAR_SLOT: Int = 1

        /** Max sidebar lines. */
        const val MAX_LINES = 15

        /**
         * Pre-built entry names so we never format a string per-tick per-line. Each entry
         * is unique.
         */
        val LINE_ENTRIES: Array<String> = Array(MAX_LINES) { "plcd_l_$it" }
    }
}
