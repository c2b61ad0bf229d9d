/*
 * Renders a nametag for other players as seen by each viewer. The tag is either a text display
 * entity that rides the target, or it is sent through team packets. It keeps that client-side
 * state in step with entity spawn, destroy and passenger packets. Packet callbacks add or drop
 * TrackedTarget entries in a ViewerState, often handing the work to the viewer's player thread,
 * and then mark the surface dirty. tick walks the tracked entries, resolves each target through
 * the render cache or the lookup, and spawns, updates or destroys tags. Every access to a viewer's
 * tracked map happens under synchronized on its ViewerState, and deferred tasks first check that
 * the same state is still registered.
 */
package cc.veldator.placard.surface.nametag

import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.Surface
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.BillboardMode
import cc.veldator.placard.core.packet.DisplayEntitySpec
import cc.veldator.placard.core.packet.DisplayKind
import cc.veldator.placard.core.packet.DisplayMetadata
import cc.veldator.placard.core.packet.PacketListener
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.GameMode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Entity nametag surface. Attaches a `TextDisplay` above each tracked player as a vehicle
 * passenger, or (in TEAM mode or for viewers without Display Entity support) renders the tag
 * through Team packets.
 *
 * Per-viewer track state lives in a single [ViewerState] keyed by viewer UUID. [onViewerQuit]
 * removes it in one step; [tick] iterates only tracked targets.
 */
class NametagSurface(
    private val engine: PlacardEngine,
    private val targetLookup: (UUID) -> TargetPlayerState? = defaultTargetLookup(),
) : Surface, PacketListener {

    /**
     * The same id is the key for markDirty, isSurfaceEnabled and surfaceConfig, so all of them
     * refer to this surface.
     */
    override val id: String = "nametag"

    /**
     * A state is created on join or lazily by onEntitySpawn, and removed on quit. Deferred tasks
     * compare the current map value with the state they captured, which lets them detect a quit
     * that happened in between.
     */
    private val viewerStates: ConcurrentHashMap<UUID, ViewerState> = ConcurrentHashMap()
    /**
     * The render cache shares the target lookup, so cached slots and direct lookups resolve
     * targets the same way.
     */
    private val renderCache = NametagRenderCache(targetLookup)
    private val teams = NametagTeams(engine)

    override fun onViewerJoin(viewer: ViewerSession) {
        // computeIfAbsent keeps a state that onEntitySpawn may already have created, so targets
        // tracked before join are not lost.
        viewerStates.computeIfAbsent(viewer.uuid) { ViewerState() }
    }

    override fun onViewerQuit(viewer: ViewerSession) {
        // The state is removed before locking, so any callback that later checks
        // viewerStates[viewer] !== state sees the quit and aborts.
        val state = viewerStates.remove(viewer.uuid)
        if (state != null) {
            synchronized(state) {
                // Cleanup runs while entries still hold their display ids, so destroy packets and
                // team removals are sent before the maps are emptied.
                cleanupViewer(viewer, state)
                state.tracked.clear()
                state.trackedIds.clear()
                state.invalidateSnapshot()
            }
        }
        // Drop cached render state for this player as a target.
        renderCache.invalidateTarget(viewer.uuid)
    }

    override fun onViewerRespawn(viewer: ViewerSession) {
        // A viewer with no state has either never joined or already quit, so there is nothing to
        // reset.
        val state = viewerStates[viewer.uuid] ?: return
        synchronized(state) {
            for (entry in state.tracked.values) {
                // Forget the display entity; the next tick spawns a fresh one.
                val eid = entry.displayEntityId
                if (eid != -1) {
                    entry.displayEntityId = -1
                    entry.lastText = null
                    entry.lastAppliedConfig = null
                    // Only the id is untracked and the fields are reset; no destroy packet is sent
                    // here. displayEntityId becoming -1 makes the next tick call spawnAndAttach
                    // with full metadata.
                    viewer.untrackEntity(eid)
                }
            }
        }
        // markDirty runs outside the monitor, once for all entries.
        viewer.markDirty(id)
    }

    override fun onProfileChange(viewer: ViewerSession, profile: Profile?) {
        // Mark the surface dirty so the next tick re-renders. cleanupViewer is performed there when
        // the new profile no longer binds the nametag surface.
        viewer.markDirty(id)
    }

    /** Clears the render cache. */
    fun clearCaches() {
        // Entries hold their own slot references, which tick checks against the invalidated flag
        // and the cache's current generation before reusing them.
        renderCache.clear()
    }

    override fun tick(viewer: ViewerSession) {
        // The monitor serialises tick with the deferred tasks queued by the packet callbacks
        // below.
        val state = viewerStates[viewer.uuid] ?: return
        synchronized(state) { tickLocked(viewer, state) }
    }

    private fun tickLocked(viewer: ViewerSession, state: ViewerState) {
        if (!viewer.isSurfaceEnabled(id)) {
            // Surface disabled: destroy every display/team state created for this viewer.
            cleanupViewer(viewer, state)
            return
        }
        // The safe cast yields null when the config stored for this surface has another type, and
        // that is treated like having no config.
        val cfg = viewer.activeProfile?.surfaceConfig(id) as? NametagConfig
        val config: NametagConfig = cfg ?: run {
            // No NametagConfig (or no active profile): tear down every tracked entry.
            cleanupViewer(viewer, state)
            return
        }
        // The disabled and missing-config teardowns above run even when nothing is tracked;
        // rendering needs at least one entry.
        if (state.tracked.isEmpty()) return
        val tick = engine.currentTick()
        val gen = renderCache.currentGeneration()
        // Team rendering is used when the mode is TEAM or when the client cannot show display
        // entities; any other mode on a capable client uses display entities.
        val isDisplayMode = config.mode != NametagMode.TEAM && viewer.capabilities.supportsDisplayEntities
        val compiledTemplate = config.compiled(engine.templates)

        // Cross-world visibility: read the viewer's world through the same lookup used for
        // targets. An empty world name means unknown and does not constrain.
        val viewerState = targetLookup(viewer.uuid)
        // takeIf turns an empty world name into null, so the sameWorld test below treats it as
        // unconstrained.
        val viewerWorld = viewerState?.world?.takeIf { it.isNotEmpty() }

        // The snapshot is reused across ticks while the tracked map is unchanged.
        val entries = state.trackedSnapshot()
        var removedAny = false
        for (entry in entries) {
            val uuid = entry.targetUuid
            // The viewer's own entity never gets a tag.
            if (uuid == viewer.uuid) continue

            // Reuse the entry's render slot while it is still valid for the current generation.
            val cached = entry.targetSlot
            // A slot is reused only when it is present, not invalidated and from the current
            // generation. Otherwise the existence check runs and a new slot is resolved.
            val slot: NametagRenderCache.TargetRenderSlot = if (cached != null
                && !cached.invalidated && cached.generation == gen) {
                cached
            } else {
                // This lookup runs only when the slot must be rebuilt, so a valid slot skips the
                // extra cost.
                if (engine.viewers[uuid] == null && targetLookup(uuid) == null) {
                    // Target is neither a viewer nor resolvable: drop this entry.
                    if (entry.hasAttached) destroyTag(viewer, entry)
                    teams.removeAllForEntry(viewer.uuid, entry)
                    state.tracked.remove(entry.entityId)
                    state.trackedIds.remove(entry.entityId)
                    removedAny = true
                    continue
                }
                renderCache.resolveSlot(entry, uuid, gen)
            }
            // A null target is handled like an unresolvable one, and the cache entry for that uuid
            // is also dropped.
            val target: TargetPlayerState? = renderCache.resolveTarget(slot, uuid, tick)
            if (target == null) {
                // Target could not be resolved: drop the entry, its display entity, team
                // entries and cached render state.
                if (entry.hasAttached) destroyTag(viewer, entry)
                teams.removeAllForEntry(viewer.uuid, entry)
                state.tracked.remove(entry.entityId)
                state.trackedIds.remove(entry.entityId)
                renderCache.invalidateTarget(uuid)
                removedAny = true
                continue
            }
            // Cross-world check runs before the hidden / sneaking check.
            val sameWorld = viewerWorld == null
                || target.world.isEmpty()
                || target.world.equals(viewerWorld, ignoreCase = true)
            // Example: viewer world "World" and target world "world" pass, because case is
            // ignored; a target world of "" also passes. Only two different non-empty names drop
            // the entry.
            if (!sameWorld) {
                if (entry.hasAttached) destroyTag(viewer, entry)
                // Drop the entry together with its team records.
                teams.removeAllForEntry(viewer.uuid, entry)
                state.tracked.remove(entry.entityId)
                state.trackedIds.remove(entry.entityId)
                removedAny = true
                continue
            }

            // A hidden target keeps its entry, so its tag returns on a later tick once it is
            // visible again. Only the display entity and display team go; hide team state is left
            // as it is.
            val targetHidden = target.invisible || target.spectator ||
                (config.hideWhenSneaking && target.sneaking)

            if (targetHidden) {
                // Target is hidden: remove the display entity and any display team.
                if (entry.hasAttached) destroyTag(viewer, entry)
                if (entry.displayTeamSent) teams.removeDisplayTeam(viewer.uuid, entry)
                continue
            }

            if (!isDisplayMode) {
                // The prefix and suffix below are compared with !==, so a resend happens whenever
                // the cache hands back a new instance, even if it is equal.
                val teamSnap = renderCache.renderTeam(slot, config, compiledTemplate, viewer, uuid, tick)
                // Re-send the team when it was not sent yet, a display or hide team is still
                // active, or the prefix, suffix or collision rule changed.
                if (!entry.displayTeamSent || entry.hasAttached || entry.hideTeamSent
                    || entry.lastTeamPrefix !== teamSnap.prefix
                    || entry.lastTeamSuffix !== teamSnap.suffix
                    || entry.lastTeamCollision != config.collision
                ) {
                    // When switching from display to team rendering, the display entity is
                    // destroyed first so the two tags never show together.
                    if (entry.hasAttached) destroyTag(viewer, entry)
                    if (entry.hideTeamSent) {
                        // The attribute packet goes out only when removeHideTeam reports a removal
                        // and the client supports the name_tag_distance attribute. It sends the
                        // value 64.0 for the target entity.
                        if (teams.removeHideTeam(viewer.uuid, entry) && viewer.capabilities.supportsNameTagDistanceAttribute) {
                            engine.packetBackend.attributes.sendEntityAttribute(viewer.uuid, target.entityId, "minecraft:name_tag_distance", 64.0)
                        }
                    }
                    // updateTeamMode receives the rendered prefix and suffix; the lastTeam fields
                    // it records are what the check above compares against.
                    teams.updateTeamMode(viewer, target, entry, config, teamSnap.prefix, teamSnap.suffix)
                }
                continue
            }

            // The rendered component is compared by identity below, so an unchanged cache result
            // skips all packets.
            val rendered = renderCache.renderLines(slot, config, compiledTemplate, viewer, uuid, tick)
            // Any one of these triggers work: no display yet, a different config instance, new
            // rendered text, or a changed sneaking state.
            if (entry.displayEntityId == -1
                || entry.lastAppliedConfig !== config
                || entry.lastText !== rendered
                || entry.wasSneaking != target.sneaking
            ) {
                // Display mode: drop any display team and keep the vanilla tag hidden.
                if (entry.displayTeamSent) teams.removeDisplayTeam(viewer.uuid, entry)
                // This is called on every changed tick, not only on spawn, so the vanilla tag
                // stays hidden after team changes.
                teams.ensureVanillaTagHidden(viewer, target, entry, config.collision)

                if (entry.displayEntityId == -1) {
                    spawnAndAttach(viewer, target, entry, config, rendered)
                } else {
                    // Record the applied config even when only the text changes.
                    val styleChanged = entry.wasSneaking != target.sneaking ||
                        entry.offsetX != config.offsetX ||
                        entry.offsetY != config.offsetY ||
                        entry.offsetZ != config.offsetZ
                    // The config is recorded before branching, so a new config instance with the
                    // same offsets and text stops re-entering this block on later ticks.
                    entry.lastAppliedConfig = config
                    if (styleChanged) {
                        // Sneaking or offsets changed: send the full metadata.
                        entry.lastText = rendered
                        entry.wasSneaking = target.sneaking
                        entry.offsetX = config.offsetX
                        entry.offsetY = config.offsetY
                        entry.offsetZ = config.offsetZ
                        // This opacity expression matches spawnAndAttach, so a sneaking change
                        // leaves the metadata exactly as a fresh spawn would set it.
                        val opacity = if (target.sneaking) 100.toByte() else (-1).toByte()
                        val metadata = DisplayMetadata.textDisplay(
                            text = rendered,
                            billboard = BillboardMode.CENTER,
                            translationY = config.offsetY,
                            translationX = config.offsetX,
                            translationZ = config.offsetZ,
                            textOpacity = opacity,
                            seeThrough = !target.sneaking,
                        )
                        engine.packetBackend.entities.updateMetadata(viewer.uuid, entry.displayEntityId, metadata)
                    } else if (entry.lastText !== rendered && entry.lastText != rendered) {
                        entry.lastText = rendered
                        engine.packetBackend.entities.updateMetadata(
                            viewer.uuid,
                            entry.displayEntityId,
                            DisplayMetadata.textOnly(rendered),
                        )
                    }
                }
            }
        }
        // The flag covers every removal in the loop, including unresolvable targets.
        if (removedAny) state.invalidateSnapshot()
    }

    override fun onEntitySpawn(viewer: UUID, entityId: Int, entityUuid: UUID) {
        // Register the spawned player as a tracked target for this viewer.
        if (entityUuid == viewer) return
        // Spawn events for viewers without a session are ignored.
        val session = engine.viewers[viewer] ?: return
        // Only other viewers or players the lookup can resolve become targets; other entities
        // never enter tracked.
        if (engine.viewers[entityUuid] == null && targetLookup(entityUuid) == null) return
        // Creating the state here covers a spawn seen while no state exists yet for the viewer.
        val state = viewerStates[viewer] ?: run {
            val created = viewerStates.computeIfAbsent(viewer) { ViewerState() }
            // The session may have vanished meanwhile; do not leave its state behind.
            if (engine.viewers[viewer] == null) {
                // Two-argument remove deletes the entry only if it still maps to created, so a
                // state registered by someone else in the meantime survives.
                viewerStates.remove(viewer, created)
                return
            }
            created
        }
        // A slot that already has a display attached or belongs to another target is fixed up
        // on the player thread.
        var deferFixup = false
        synchronized(state) {
            // The viewer may have quit before the monitor was acquired.
            if (viewerStates[viewer] !== state) return
            // Example: entity id 7 is first tracked for player A. A spawn of id 7 for player B, or
            // for A while a display is attached, is deferred; A without a display just re-adds the
            // id.
            val existing = state.tracked[entityId]
            if (existing == null) {
                state.tracked[entityId] = TrackedTarget(entityId, entityUuid)
                state.invalidateSnapshot()
                state.trackedIds.add(entityId)
            } else if (existing.hasAttached || existing.targetUuid != entityUuid) {
                deferFixup = true
            } else {
                // Same target without an attached display: only re-mark the id as tracked.
                state.trackedIds.add(entityId)
            }
        }
        // The simple cases only mark the surface dirty; tick performs the rendering.
        if (!deferFixup) {
            session.markDirty(id)
            return
        }
        // Fixing up a slot sends destroy and team packets, so it runs as a task on the viewer's
        // player thread and rechecks every precondition there.
        engine.scheduler.runPlayer(viewer) {
            val currentSession = engine.viewers[viewer]
            if (currentSession == null) {
                // Viewer is gone: drop its state.
                viewerStates.remove(viewer, state)
                return@runPlayer
            }
            // The target may have left between the spawn and this task running.
            if (engine.viewers[entityUuid] == null && targetLookup(entityUuid) == null) return@runPlayer
            synchronized(state) {
                // A quit may have run between the checks above and this monitor entry.
                if (viewerStates[viewer] !== state) return@runPlayer
                val existing = state.tracked[entityId]
                if (existing != null) {
                    // Destroy the old display before the slot is rebound.
                    if (existing.hasAttached) destroyTag(currentSession, existing)
                    // For the same uuid, only destroyTag runs. The entry is kept with
                    // displayEntityId -1, so the next tick spawns a fresh display.
                    if (existing.targetUuid != entityUuid) {
                        teams.removeAllForEntry(viewer, existing)
                        state.tracked[entityId] = TrackedTarget(entityId, entityUuid)
                        state.invalidateSnapshot()
                    }
                } else {
                    state.tracked[entityId] = TrackedTarget(entityId, entityUuid)
                    state.invalidateSnapshot()
                }
                state.trackedIds.add(entityId)
            }
            // This marks dirty with the current session, not the one captured at spawn time.
            currentSession.markDirty(id)
        }
    }

    override fun onEntitiesDestroy(viewer: UUID, entityIds: IntArray) {
        // Drop tracked entries for destroyed entities, together with their display entities and
        // team records. The cleanup runs on the viewer's player thread under the state monitor.
        val state = viewerStates[viewer] ?: return
        // This filter runs outside the monitor on the concurrent trackedIds, so untracked ids
        // never queue a task.
        if (entityIds.none { state.trackedIds.contains(it) }) return
        // The task runs later, so it works on its own copy of the ids rather than the caller's
        // array.
        val copy = entityIds.copyOf()
        engine.scheduler.runPlayer(viewer) {
            synchronized(state) {
                if (viewerStates[viewer] !== state) return@runPlayer
                val toDestroy = ArrayList<Int>(copy.size)
                var removedAny = false
                // The session may be null if the viewer left. Untracking is then skipped, but the
                // destroy packet is still sent.
                val session = engine.viewers[viewer]
                for (eid in copy) {
                    state.trackedIds.remove(eid)
                    val t = state.tracked.remove(eid) ?: continue
                    removedAny = true
                    val displayId = t.displayEntityId
                    if (displayId != -1) {
                        t.displayEntityId = -1
                        t.lastText = null
                        t.lastAppliedConfig = null
                        toDestroy.add(displayId)
                        session?.untrackEntity(displayId)
                    }
                    teams.removeAllForEntry(viewer, t)
                }
                // Single snapshot invalidation for all removals in this call.
                if (removedAny) state.invalidateSnapshot()
                // All displays are destroyed in one packet. No passengers are restored, unlike
                // destroyTag, because the vehicle itself is gone.
                if (toDestroy.isNotEmpty()) engine.packetBackend.entities.destroy(viewer, toDestroy.toIntArray())
            }
        }
    }

    override fun onPassengersSet(viewer: UUID, vehicleId: Int, passengerIds: IntArray) {
        val state = viewerStates[viewer] ?: return
        // Only vehicles tracked as targets matter; the check reads the concurrent set before
        // queueing a task.
        if (!state.trackedIds.contains(vehicleId)) return
        val copy = passengerIds.copyOf()
        engine.scheduler.runPlayer(viewer) {
            engine.viewers[viewer] ?: return@runPlayer
            synchronized(state) {
                // Abort if the viewer quit meanwhile.
                if (viewerStates[viewer] !== state) return@runPlayer
                val target = state.tracked[vehicleId] ?: return@runPlayer
                // Remember the real passengers, without our own display entity.
                val displayId = target.displayEntityId
                // Example: display 40 and incoming [12, 40] store [12]; incoming [12] also stores
                // [12] and re-sends [12, 40].
                val incoming = if (displayId != -1) {
                    copy.filterNot { it == displayId }.toIntArray()
                } else {
                    copy
                }
                target.realPassengers = incoming
                // Re-assert our display entity when the new passenger list dropped it.
                if (displayId != -1 && !copy.contains(displayId)) {
                    // This re-sends our display id after the real passengers, the same order
                    // spawnAndAttach uses.
                    engine.packetBackend.entities.setPassengers(viewer, vehicleId, incoming + displayId)
                }
            }
        }
    }

    /**
     * Expects displayEntityId == -1 and is called from tick under the state monitor. It spawns the
     * text display at the target and mounts it as a passenger.
     */
    private fun spawnAndAttach(
        viewer: ViewerSession,
        target: TargetPlayerState,
        entry: TrackedTarget,
        config: NametagConfig,
        rendered: Component,
    ) {
        val eid = engine.packetBackend.nextEntityId()
        // The id is tracked on the session before the spawn packet, so cleanup paths that untrack
        // it always find it registered.
        viewer.trackEntity(eid)
        val opacity = if (target.sneaking) 100.toByte() else (-1).toByte()
        // Each spawn gets a random uuid. The position is the target's coordinates with 1.8 added
        // to y, and the config offsets go into the metadata.
        engine.packetBackend.entities.spawnDisplay(viewer.uuid, DisplayEntitySpec(
            entityId = eid,
            uuid = UUID.randomUUID(),
            kind = DisplayKind.TEXT,
            x = target.x, y = target.y + 1.8, z = target.z,
            metadata = DisplayMetadata.textDisplay(
                text = rendered,
                billboard = BillboardMode.CENTER,
                translationX = config.offsetX,
                translationY = config.offsetY,
                translationZ = config.offsetZ,
                textOpacity = opacity,
                seeThrough = !target.sneaking,
            ),
        ))
        // These fields record what the client now shows; tick's change check compares against
        // them.
        entry.displayEntityId = eid
        entry.lastText = rendered
        entry.wasSneaking = target.sneaking
        entry.offsetX = config.offsetX
        entry.offsetY = config.offsetY
        entry.offsetZ = config.offsetZ
        entry.lastAppliedConfig = config

        // Mount the display on the target together with its known real passengers.
        val baseline = entry.realPassengers
        // Example: realPassengers [12] and eid 40 give [12, 40]; null or empty gives [40].
        val passengers = if (baseline != null && baseline.isNotEmpty()) baseline + eid else intArrayOf(eid)
        engine.packetBackend.entities.setPassengers(viewer.uuid, target.entityId, passengers)
    }

    /**
     * Does nothing when no display is attached, so callers may call it without checking. When
     * realPassengers is null, no passenger packet is sent.
     */
    private fun destroyTag(viewer: ViewerSession, entry: TrackedTarget) {
        if (entry.displayEntityId == -1) return
        val eid = entry.displayEntityId
        entry.displayEntityId = -1
        entry.lastText = null
        entry.lastAppliedConfig = null
        viewer.untrackEntity(eid)
        engine.packetBackend.entities.destroy(viewer.uuid, intArrayOf(eid))
        // Restore the target's real passengers, if known.
        val currentReal = entry.realPassengers
        if (currentReal != null) {
            engine.packetBackend.entities.setPassengers(viewer.uuid, entry.entityId, currentReal)
        }
    }

    /**
     * Destroys every display in one packet and delegates team removal, but leaves the entries
     * tracked. It is used on disable, when config is missing, and on quit, where the caller then
     * clears the maps.
     */
    private fun cleanupViewer(viewer: ViewerSession, state: ViewerState) {
        val toDestroy = ArrayList<Int>()
        for (entry in state.tracked.values) {
            if (entry.displayEntityId != -1) {
                val eid = entry.displayEntityId
                entry.displayEntityId = -1
                entry.lastText = null
                entry.lastAppliedConfig = null
                viewer.untrackEntity(eid)
                toDestroy.add(eid)
            }
        }
        if (toDestroy.isNotEmpty()) engine.packetBackend.entities.destroy(viewer.uuid, toDestroy.toIntArray())
        teams.cleanupViewer(viewer, state.tracked.values)
    }

    /**
     * Per-viewer state holder. [tracked] is a plain `HashMap` mutated under
     * `synchronized(state)`. [trackedIds] stays concurrent because
     * [onEntitiesDestroy] and [onPassengersSet] read it before entering
     * `synchronized`.
     *
     * ### Tick snapshot cache
     * [trackedSnapshot] caches an array of the tracked entries. Every
     * mutation of [tracked] must call [invalidateSnapshot] under the same
     * monitor that guards the mutation.
     */
    private class ViewerState {
        /**
         * Writes happen only under synchronized(this), and tickLocked reads it through
         * trackedSnapshot.
         */
        val tracked: HashMap<Int, TrackedTarget> = HashMap(4)
        /**
         * Ids are added whenever entries are added. onEntitiesDestroy removes ids even when no
         * entry exists for them.
         */
        val trackedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet(4)
        // Lazily built snapshot, guarded by the same monitor as `tracked`.
        private var snapshot: Array<TrackedTarget>? = null

        /** The cached snapshot. Recomputed if invalidated, never otherwise. */
        fun trackedSnapshot(): Array<TrackedTarget> {
            // The cached array is returned as-is until invalidateSnapshot clears it.
            val cached = snapshot
            if (cached != null) return cached
            val new = tracked.values.toTypedArray()
            snapshot = new
            return new
        }

        fun invalidateSnapshot() { snapshot = null }
    }

    private companion object {
        /** Default target lookup reading the online Bukkit player. */
        fun defaultTargetLookup(): (UUID) -> TargetPlayerState? = { uuid ->
            val p = Bukkit.getPlayer(uuid)
            if (p == null) null else {
                // The state is copied at lookup time. A null player gives null, which callers
                // treat as an unresolvable target.
                TargetPlayerState(
                    entityId = p.entityId,
                    uuid = p.uniqueId,
                    name = p.name,
                    x = p.x,
                    y = p.y,
                    z = p.z,
                    sneaking = p.isSneaking,
                    invisible = p.isInvisible,
                    spectator = p.gameMode == GameMode.SPECTATOR,
                    world = p.world.name,
                )
            }
        }
    }
}
