/*
 * Shows each viewer the holograms registered near them as client-side text display entities, sent
 * to that viewer alone through the packet backend, and runs configured actions when a viewer
 * right-clicks one. The engine calls tick for each viewer; tick takes that viewer's state lock and
 * runs tickLocked, which walks the nearby definitions to spawn, update or destroy entities and
 * then sweeps stale spawns. Spawn bookkeeping lives in a HologramViewerState per viewer, while
 * interactionTargets maps each companion hitbox entity id back to its hologram id so
 * onInteractEntity can resolve clicks. Join creates the state, quit destroys everything and drops
 * it, and respawn empties it so the next tick spawns again.
 */
package cc.veldator.placard.surface.hologram

import cc.veldator.placard.api.action.ActionContext
import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.Surface
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.hologram.HologramRegistryImpl
import cc.veldator.placard.core.packet.DisplayEntitySpec
import cc.veldator.placard.core.packet.DisplayKind
import cc.veldator.placard.core.packet.DisplayMetadata
import cc.veldator.placard.core.packet.InteractionSpec
import cc.veldator.placard.core.packet.PacketListener
import org.bukkit.Bukkit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

/**
 * Surface that renders registered hologram definitions via client-side Display Entities.
 *
 * Distance tracking:
 *  - `tick` lazy-spawns holograms within `viewDistance` and destroys those beyond
 *    `viewDistance + 4`. After a world change, spawns from the old world are swept on the next tick.
 *
 * Interaction (right-click):
 *  - When a hologram has click actions, the surface spawns a transparent `INTERACTION` companion
 *    entity, registers its entity id → hologram id mapping, and on the companion's
 *    `onInteractEntity` dispatches the configured actions with a cooldown.
 *
 * Lifecycle: on quit, all tracked entities for the viewer are destroyed; on respawn, tracking is
 * dropped so the next tick spawns everything again.
 */
class HologramSurface(
    private val engine: PlacardEngine,
    private val locationProvider: (UUID) -> ViewerPosition? = defaultLocationProvider(),
) : Surface, PacketListener {
    /**
     * The id is the key passed to isSurfaceEnabled and markDirty, and the source in every
     * ActionContext built for a click.
     */
    override val id: String = "hologram"

    /**
     * World name plus coordinates for one viewer; when the provider returns null instead,
     * tickLocked returns without touching any entity.
     */
    data class ViewerPosition(
        val world: String,
        val x: Double,
        val y: Double,
        val z: Double,
    )

    /**
     * Per-viewer state: tracked spawns plus the registry version, world and cell seen on the last
     * tick, used to decide whether tracked entries need to be re-checked for removal.
     *
     * Mutations happen while holding this object's monitor.
     */
    private class HologramViewerState(
        val spawned: HashMap<String, SpawnedHologram> = HashMap(2),
        var lastRegistryVersion: Long = -1L,
        var lastWorld: String = "",
        var lastCellKey: Long = Long.MIN_VALUE,
    )

    /**
     * One entry per viewer UUID; the entry's monitor guards its spawned map and last-seen fields,
     * so any code reading or writing them must hold it.
     */
    private val viewerStates = ConcurrentHashMap<UUID, HologramViewerState>()
    /** interaction entity id → hologram id, scoped per viewer */
    private val interactionTargets = ConcurrentHashMap<UUID, ConcurrentHashMap<Int, String>>()
    /**
     * Wall-clock time of each viewer's last accepted click; rejected clicks leave it unchanged, so
     * spamming does not push the cooldown further out.
     */
    private val lastClickMillis = ConcurrentHashMap<UUID, Long>()
    /**
     * A single renderer is shared by every viewer; clearCaches forwards to it.
     */
    private val renderer = HologramRenderer(engine)

    override fun onViewerJoin(viewer: ViewerSession) {
        /**
         * computeIfAbsent keeps an existing state, so a repeated join does not discard tracked
         * spawns.
         */
        viewerStates.computeIfAbsent(viewer.uuid) { HologramViewerState() }
    }

    override fun onViewerQuit(viewer: ViewerSession) {
        // Removing the state first means a later tick for this session recreates one only if the
        // engine still lists the session as current.
        viewerStates.remove(viewer.uuid)?.let { state ->
            synchronized(state) { destroyAllFor(viewer, state.spawned) }
        }
        // destroyAllFor already removed each entry, and dropping the whole map here means no later
        // click from this UUID resolves to a hologram.
        interactionTargets.remove(viewer.uuid)
        // Resetting the cooldown lets a returning player click immediately.
        lastClickMillis.remove(viewer.uuid)
    }

    override fun onViewerRespawn(viewer: ViewerSession) {
        // Re-spawn: keeps the viewer's state but forgets its tracked display + interaction entities so
        // the next tick re-creates them. Interaction-target entries for those entities are dropped too,
        // so stale entity IDs can't dispatch.
        val state = viewerStates[viewer.uuid] ?: return
        synchronized(state) {
            state.spawned.values.forEach {
                // No destroy packets are sent here, only tracking is dropped; the next tick spawns
                // fresh entities with new ids.
                viewer.untrackEntity(it.displayEntityId)
                it.interactionEntityId?.let { id ->
                    viewer.untrackEntity(id)
                    interactionTargets[viewer.uuid]?.remove(id)
                }
            }
            // With the map empty, the next tick treats every nearby hologram as new and spawns it.
            state.spawned.clear()
            // Force the next tick to take the sweep path even if position/registry are unchanged.
            state.lastRegistryVersion = -1L
            state.lastWorld = ""
            state.lastCellKey = Long.MIN_VALUE
        }
        viewer.markDirty(id)
    }

    override fun onProfileChange(viewer: ViewerSession, profile: Profile?) {
        // Nothing is re-rendered here; the new profile takes effect on a later tick through the
        // normal diff.
        viewer.markDirty(id)
    }

    /**
     * Flushes the renderer's caches.
     */
    fun clearCaches() {
        renderer.clearCaches()
    }

    /**
     * Per-tick diff: spawns, updates or despawns each nearby hologram, then, when the registry
     * version, world or cell changed since the last tick, sweeps tracked entries that are gone
     * or out of range.
     */
    override fun tick(viewer: ViewerSession) {
        // Clients without display entity support get no state and nothing spawned.
        if (!viewer.capabilities.supportsDisplayEntities) return

        // Only create state for a session that is still the engine's current one for this UUID.
        var viewerState = viewerStates[viewer.uuid]
        if (viewerState == null) {
            // A session the engine no longer lists as current returns here, so a stale session
            // cannot recreate state that onViewerQuit removed.
            if (engine.viewers[viewer.uuid] !== viewer) return
            viewerState = viewerStates.computeIfAbsent(viewer.uuid) { HologramViewerState() }
        }
        val state = viewerState
        // All changes to this viewer's spawns happen under this monitor, which serialises ticks
        // against respawn, quit and attachClickInteraction.
        synchronized(state) { tickLocked(viewer, state) }
    }

    private fun tickLocked(viewer: ViewerSession, viewerState: HologramViewerState) {
        val viewerMap = viewerState.spawned
        // Disabling the surface destroys every spawn and returns before the last-seen version,
        // world and cell are updated.
        if (!viewer.isSurfaceEnabled(id)) {
            if (viewerMap.isNotEmpty()) destroyAllFor(viewer, viewerMap)
            return
        }
        val pos = locationProvider(viewer.uuid) ?: return
        // The registry lookup uses only x and z, while the range checks below use full
        // three-dimensional distance including y.
        val nearby = engine.holograms.nearby(pos.world, pos.x, pos.z)
        // Nothing nearby and nothing spawned: nothing to do.
        if (nearby.isEmpty() && viewerMap.isEmpty()) return

        val currentVersion = engine.holograms.version()
        // The cell key comes from x and z only, so vertical movement alone never triggers the
        // sweep.
        val currentCellKey = HologramRegistryImpl.cellKey(pos.x, pos.z)

        val currentTick = engine.currentTick()
        // Created on first use only.
        var rCtx: RenderContext? = null
        for (def in nearby) {
            val loc = def.location ?: continue
            val existing = viewerMap[def.id]
            val dx = loc.x - pos.x
            val dy = loc.y - pos.y
            val dz = loc.z - pos.z
            // Squared distance avoids a square root and is compared with the squared radius.
            // Example with viewDistance 16 at 18 blocks: distSq 324 exceeds 256, so a new hologram
            // is not spawned, but an existing one stays because 324 is within 20 squared, 400.
            val distSq = dx * dx + dy * dy + dz * dz
            // Spawn radius has hysteresis: spawn at `viewDistance`, despawn at `viewDistance + 4`.
            val maxRadius = if (existing == null) def.viewDistance else def.viewDistance + HYSTERESIS_BLOCKS
            val condition = def.condition
            // A failing condition is handled like being out of range: an existing spawn is
            // destroyed and nothing new is spawned.
            if (distSq > maxRadius * maxRadius || (condition != null && !condition.evaluate(viewer))) {
                if (existing != null) {
                    destroySingle(viewer, existing)
                    viewerMap.remove(def.id)
                }
                continue
            }
            // Location changed: drop the old spawn so it is re-spawned at the new spot below.
            val current = existing?.let {
                // The reference check is a fast path; equals then treats a replaced but equal
                // location as unchanged, so only a real move respawns.
                if (it.lastLocation !== loc && it.lastLocation != loc) {
                    destroySingle(viewer, it)
                    viewerMap.remove(def.id)
                    null
                } else it
            }
            val renderCtx = rCtx ?: RenderContext(viewer, currentTick).also { rCtx = it }
            if (current == null) {
                val initial = renderer.renderInitial(def, renderCtx)
                // Each spawn gets a fresh entity id from the backend, tracked on the viewer before
                // the spawn packet is sent.
                val entityId = engine.packetBackend.nextEntityId()
                viewer.trackEntity(entityId)
                engine.packetBackend.entities.spawnDisplay(
                    viewer.uuid,
                    DisplayEntitySpec(
                        entityId = entityId,
                        uuid = UUID.randomUUID(),
                        kind = DisplayKind.TEXT,
                        x = loc.x, y = loc.y, z = loc.z, yaw = loc.yaw, pitch = loc.pitch,
                        metadata = renderer.buildMetadata(initial.text, def.style, def.viewDistance),
                    ),
                )
                // The stored values record what the client was last sent, so the update branch on
                // later ticks can diff against them.
                viewerMap[def.id] = SpawnedHologram(
                    displayEntityId = entityId,
                    interactionEntityId = null,
                    lastText = initial.text,
                    lastLocation = loc,
                    lastStyle = def.style,
                    lastViewDistance = def.viewDistance,
                    lastRawLines = def.lines,
                    compiled = initial.compiled,
                    lastLineComponents = initial.lineComponents,
                )
                // attachClickInteraction finds the entry by hologram id, so it must run after the
                // entry is stored; it locks the same monitor again, which is allowed because
                // monitors are reentrant.
                if (def.clickActions.isNotEmpty()) {
                    attachClickInteraction(viewer, def.id, renderer.interactionWidth(def), renderer.interactionHeight(def))
                }
            } else {
                // Re-render the lines. Send full metadata when style or viewDistance changed, a
                // text-only update when only the text changed, and nothing otherwise.
                val text = renderer.renderLines(def, renderCtx, current)
                // Same identity-then-equals pattern as the location check, avoiding a deep compare
                // when the style object is unchanged.
                val styleChanged = current.lastStyle !== def.style && current.lastStyle != def.style
                val viewDistChanged = current.lastViewDistance != def.viewDistance
                // Full metadata already carries the text, so lastText is updated here too and the
                // text-only branch is skipped.
                if (styleChanged || viewDistChanged) {
                    current.lastText = text
                    current.lastStyle = def.style
                    current.lastViewDistance = def.viewDistance
                    engine.packetBackend.entities.updateMetadata(
                        viewer.uuid,
                        current.displayEntityId,
                        renderer.buildMetadata(text, def.style, def.viewDistance),
                    )
                } else if (current.lastText !== text && current.lastText != text) {
                    current.lastText = text
                    engine.packetBackend.entities.updateMetadata(
                        viewer.uuid,
                        current.displayEntityId,
                        DisplayMetadata.textOnly(text),
                    )
                }

                if (def.clickActions.isNotEmpty()) {
                    // Only translation and size are compared, because a moved location already
                    // destroyed the entry above and a respawned entry starts with no hitbox.
                    val txChanged = current.lastInteractionTx != def.style.translationX ||
                        current.lastInteractionTy != def.style.translationY ||
                        current.lastInteractionTz != def.style.translationZ
                    // Re-spawn the hitbox when its size or offset no longer matches the definition.
                    val targetWidth = renderer.interactionWidth(def)
                    val targetHeight = renderer.interactionHeight(def)
                    val sizeChanged = current.lastInteractionWidth != targetWidth ||
                        current.lastInteractionHeight != targetHeight
                    when {
                        // No hitbox yet, for example when click actions were just added to the
                        // definition.
                        current.interactionEntityId == null ->
                            attachClickInteraction(viewer, def.id, targetWidth, targetHeight)
                        txChanged || sizeChanged -> {
                            // Detach must come first because attachClickInteraction returns early
                            // while an interaction id is still set.
                            detachClickInteraction(viewer, current)
                            attachClickInteraction(viewer, def.id, targetWidth, targetHeight)
                        }
                    }
                } else if (current.interactionEntityId != null) {
                    // With click actions removed, the hitbox is destroyed and its id unmapped, so
                    // clicks on it stop resolving.
                    detachClickInteraction(viewer, current)
                }
            }
        }

        // When the registry version, world or cell changed since the last tick, despawn tracked
        // entries whose hologram is gone, lost its location, is in another world or is out of range.
        if (viewerMap.isNotEmpty() && (viewerState.lastRegistryVersion != currentVersion ||
                viewerState.lastWorld != pos.world ||
                viewerState.lastCellKey != currentCellKey)
        ) {
            // An explicit iterator lets entries be removed while walking the map.
            val iter = viewerMap.iterator()
            while (iter.hasNext()) {
                val (holoId, spawned) = iter.next()
                // Each tracked id is looked up directly, which catches holograms deleted from the
                // registry or moved elsewhere that nearby would no longer return.
                val def = engine.holograms.get(holoId)
                val loc = def?.location
                val outOfRange = def == null || loc == null ||
                    !loc.world.equals(pos.world, ignoreCase = true) ||
                    run {
                        val dx = loc.x - pos.x
                        val dy = loc.y - pos.y
                        val dz = loc.z - pos.z
                        // The despawn radius matches the one the main loop uses for existing
                        // spawns.
                        val maxRadius = def.viewDistance + HYSTERESIS_BLOCKS
                        dx * dx + dy * dy + dz * dz > maxRadius * maxRadius
                    }
                if (outOfRange) {
                    iter.remove()
                    destroySingle(viewer, spawned)
                }
            }
        }
        // These are recorded even when nothing was swept, so the sweep runs again only after a
        // further change; the early returns above leave them untouched.
        viewerState.lastRegistryVersion = currentVersion
        viewerState.lastWorld = pos.world
        viewerState.lastCellKey = currentCellKey
    }

    /**
     * Public, so it takes the viewer lock itself. It returns without effect when there is no
     * state, no spawned entry, no definition or location, or a hitbox already exists. The hitbox
     * sits at the hologram location shifted by the style translation, and the translation and size
     * are recorded for change detection in tickLocked.
     */
    fun attachClickInteraction(viewer: ViewerSession, hologramId: String, width: Float, height: Float) {
        val viewerState = viewerStates[viewer.uuid] ?: return
        synchronized(viewerState) {
            val spawned = viewerState.spawned[hologramId] ?: return
            val def = engine.holograms.get(hologramId) ?: return
            val loc = def.location ?: return
            if (spawned.interactionEntityId != null) return
            val entityId = engine.packetBackend.nextEntityId()
            viewer.trackEntity(entityId)
            engine.packetBackend.entities.spawnInteraction(
                viewer.uuid,
                InteractionSpec(
                    entityId = entityId,
                    uuid = UUID.randomUUID(),
                    x = loc.x + def.style.translationX,
                    y = loc.y + def.style.translationY,
                    z = loc.z + def.style.translationZ,
                    width = width,
                    height = height,
                ),
            )
            spawned.interactionEntityId = entityId
            spawned.lastInteractionWidth = width
            spawned.lastInteractionHeight = height
            spawned.lastInteractionTx = def.style.translationX
            spawned.lastInteractionTy = def.style.translationY
            spawned.lastInteractionTz = def.style.translationZ
            // The per-viewer target map is created on first use with capacity 4.
            interactionTargets.computeIfAbsent(viewer.uuid) { ConcurrentHashMap(4) }[entityId] = hologramId
        }
    }

    /**
     * Mutates the spawned entry, so callers must hold the viewer monitor; it is called only from
     * tickLocked. Translation fields are left as they were, and width and height are zeroed.
     */
    private fun detachClickInteraction(viewer: ViewerSession, spawned: SpawnedHologram) {
        val id = spawned.interactionEntityId ?: return
        spawned.interactionEntityId = null
        spawned.lastInteractionWidth = 0f
        spawned.lastInteractionHeight = 0f
        interactionTargets[viewer.uuid]?.remove(id)
        viewer.untrackEntity(id)
        engine.packetBackend.entities.destroy(viewer.uuid, intArrayOf(id))
    }

    /**
     * Takes no viewer-state lock and reads only concurrent maps before handing the work to the
     * player's scheduler.
     */
    override fun onInteractEntity(viewer: UUID, entityId: Int) {
        val hologramId = interactionTargets[viewer]?.get(entityId) ?: return
        val session = engine.viewers[viewer] ?: return
        val now = System.currentTimeMillis()
        var allowed = false
        // compute makes check-and-set atomic per viewer, so two near-simultaneous clicks cannot
        // both pass. Example: clicks at 1000, 1200 and 1260 ms give accepted, rejected (200 is
        // below 250), then accepted (260 since 1000).
        lastClickMillis.compute(viewer) { _, last ->
            if (last != null && now - last < CLICK_COOLDOWN_MS) last
            else { allowed = true; now }
        }
        if (!allowed) return
        // Dispatch the actions on the viewer's scheduler.
        engine.scheduler.runPlayer(viewer) {
            // If the player rejoined with a new session in the meantime, a click from the old
            // session is dropped.
            if (engine.viewers[viewer] !== session) return@runPlayer
            // Recheck the mapping: the entry could have been removed or reassigned between the
            // lookup above and this scheduled run.
            if (interactionTargets[viewer]?.get(entityId) != hologramId) return@runPlayer
            val def = engine.holograms.get(hologramId) ?: return@runPlayer
            val condition = def.condition
            // The condition is checked again at dispatch, so a viewer who no longer meets it
            // cannot fire actions through a hitbox that has not been destroyed yet.
            if (condition != null && !condition.evaluate(session)) return@runPlayer
            // Generic click hook first, then the hologram's own click actions.
            try {
                // A failing hook is logged and does not stop the hologram's own click actions.
                engine.actions.get("hologram_click")?.execute(session, ActionContext(id, hologramId))
            } catch (t: Throwable) {
                engine.logger.log(Level.WARNING, "Hologram click hook failed for '$hologramId'", t)
            }
            for (raw in def.clickActions) {
                // Entries that do not parse are skipped, and an unknown action id does nothing.
                val (actionId, payload) = renderer.parseClickAction(raw) ?: continue
                try {
                    engine.actions.get(actionId)?.execute(session, ActionContext(id, hologramId, payload))
                } catch (t: Throwable) {
                    engine.logger.log(Level.WARNING, "Hologram click action '$actionId' failed for '$hologramId'", t)
                }
            }
        }
    }

    /**
     * Sends one destroy packet covering the display entity and its hitbox, if any; the caller
     * removes the map entry.
     */
    private fun destroySingle(viewer: ViewerSession, spawned: SpawnedHologram) {
        val interactionId = spawned.interactionEntityId
        val ids = if (interactionId != null) {
            interactionTargets[viewer.uuid]?.remove(interactionId)
            viewer.untrackEntity(interactionId)
            viewer.untrackEntity(spawned.displayEntityId)
            intArrayOf(spawned.displayEntityId, interactionId)
        } else {
            viewer.untrackEntity(spawned.displayEntityId)
            intArrayOf(spawned.displayEntityId)
        }
        engine.packetBackend.entities.destroy(viewer.uuid, ids)
    }

    /**
     * Batches every id into a single destroy packet and clears the map, so the caller's state ends
     * empty.
     */
    private fun destroyAllFor(viewer: ViewerSession, map: MutableMap<String, SpawnedHologram>) {
        if (map.isEmpty()) return
        val ids = ArrayList<Int>(map.size)
        for (spawned in map.values) {
            ids.add(spawned.displayEntityId)
            viewer.untrackEntity(spawned.displayEntityId)
            spawned.interactionEntityId?.let { interactionId ->
                ids.add(interactionId)
                viewer.untrackEntity(interactionId)
                interactionTargets[viewer.uuid]?.remove(interactionId)
            }
        }
        map.clear()
        if (ids.isNotEmpty()) engine.packetBackend.entities.destroy(viewer.uuid, ids.toIntArray())
    }

    companion object {
        /** Spawn/despawn hysteresis in blocks — a hologram spawns when the viewer is within
         *  `viewDistance` and despawns when beyond `viewDistance + HYSTERESIS_BLOCKS`. */
        private const val HYSTERESIS_BLOCKS = 4.0

        /**
         * Window in milliseconds within which further clicks from the same viewer are ignored.
         */
        private const val CLICK_COOLDOWN_MS = 250L

        /**
         * The default reads the live Bukkit player and yields null when the player is not online,
         * which makes tickLocked skip that viewer.
         */
        fun defaultLocationProvider(): (UUID) -> ViewerPosition? = { uuid ->
            Bukkit.getPlayer(uuid)?.let {
                ViewerPosition(it.world.name, it.x, it.y, it.z)
            }
        }
    }
}
