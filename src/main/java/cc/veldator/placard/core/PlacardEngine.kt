/*
 * Builds and owns the runtime's registries, then drives each viewer's lifecycle: a join creates a
 * session and applies stored settings on the viewer's thread, and a quit runs surface cleanup,
 * destroys leftover entities and saves settings. Shutdown does the same for every viewer but saves
 * synchronously. Surfaces live in a concurrent map plus a volatile list snapshot that every
 * per-viewer loop reads. Reload swaps the config-backed registries under a lock, then schedules a
 * forced profile re-evaluation for each viewer. Every per-viewer block handed to the scheduler
 * first re-checks that the registry still maps the UUID to the same session object.
 */
package cc.veldator.placard.core

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.surface.Surface
import cc.veldator.placard.api.surface.SurfaceConfig
import cc.veldator.placard.api.viewer.ViewerCapabilities
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.action.ActionRegistryImpl
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.config.ConfigLoader
import cc.veldator.placard.core.config.MainConfig
import cc.veldator.placard.core.hologram.HologramRegistryImpl
import cc.veldator.placard.core.module.ModuleManagerImpl
import cc.veldator.placard.core.packet.PacketBackend
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import cc.veldator.placard.core.profile.ProfileRegistryImpl
import cc.veldator.placard.core.profile.SimpleProfile
import cc.veldator.placard.core.scheduler.Scheduler
import cc.veldator.placard.core.storage.HologramStorage
import cc.veldator.placard.core.storage.PlayerSettings
import cc.veldator.placard.core.storage.PlayerStorage
import cc.veldator.placard.core.text.AnimationRegistryImpl
import cc.veldator.placard.core.text.IconRegistryImpl
import cc.veldator.placard.core.text.SkinLookupBackend
import cc.veldator.placard.core.text.SkinResolver
import cc.veldator.placard.core.text.TemplateEngine
import cc.veldator.placard.core.viewer.ViewerRegistryImpl
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import org.spongepowered.configurate.ConfigurationNode
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Core runtime: owns all registries, manages surface lifecycle, and orchestrates
 * viewer join/quit/respawn flows. Platform interaction goes through [PacketBackend],
 * [Scheduler], and [PlayerStorage].
 *
 * Storage backends are received pre-built (or via a factory for hologram storage);
 * skin lookup, permission checker and world resolver are injected here as well.
 */
class PlacardEngine(
    val dataDir: Path,
    val logger: Logger,
    val scheduler: Scheduler,
    val packetBackend: PacketBackend,
    val playerStorage: PlayerStorage,
    hologramStorageFactory: (ConditionRegistryImpl) -> HologramStorage,
    skinLookupBackend: SkinLookupBackend?,
    permissionChecker: (ViewerSession, String) -> Boolean,
    worldResolver: (ViewerSession) -> String?,
) : Placard {
    // === core registries ===

    override val icons = IconRegistryImpl(logger)
    override val animations = AnimationRegistryImpl()
    override val placeholders = PlaceholderRegistryImpl()
    /**
     * Built from the placeholder registry and the injected permission and world functions, so it
     * must be declared after placeholders, because property initializers run in order.
     */
    override val conditions = ConditionRegistryImpl(placeholders, permissionChecker, worldResolver)
    override val actions = ActionRegistryImpl()
    override val profiles = ProfileRegistryImpl()
    override val holograms = HologramRegistryImpl()
    override val viewers = ViewerRegistryImpl()
    /**
     * The factory receives the condition registry, so this line must stay below the conditions
     * declaration.
     */
    val hologramStorage: HologramStorage = hologramStorageFactory(conditions)
    val skinResolver = SkinResolver(scheduler, skinLookupBackend)
    /**
     * Passes bound references to the viewer registry, so template lookups see whichever sessions
     * are registered when they are called.
     */
    override val templates = TemplateEngine(icons, animations, placeholders, conditions, skinResolver,
        viewers::get,
        viewers::all,
    )

    /**
     * Keyed by surface id; registering a second surface under the same id replaces the first.
     */
    private val surfaces = ConcurrentHashMap<String, Surface>()

    /**
     * Immutable surface list rebuilt on modification, giving event handlers
     * allocation-free iteration instead of [values.toList()] per event.
     */
    @Volatile
    private var surfaceSnapshot: List<Surface> = emptyList()

    /**
     * Parsers for surface configs inside profiles. Registered via [registerSurfaceConfigParser]
     * so that [reload] fills [SimpleProfile] with parsed configs rather than raw nodes.
     */
    private val surfaceConfigParsers = ConcurrentHashMap<String, (ConfigurationNode) -> SurfaceConfig?>()
    /**
     * Rooted at dataDir and shared by loadMainConfig and reload.
     */
    private val configLoader = ConfigLoader(dataDir)
    /**
     * Starts at zero, so currentTick returns 0 until the first incrementTick, which returns 1.
     */
    private val tickCounter = AtomicLong(0)

    /**
     * Replaced as a whole object by loadMainConfig or reload and never mutated here; the volatile
     * field lets other threads see the new object.
     */
    @Volatile
    var mainConfig: MainConfig = MainConfig()
        private set

    // Mirror of mainConfig.debug, updated by loadMainConfig and reload.
    @Volatile
    var debugEnabled: Boolean = false

    /**
     * Stays empty until the first successful reload, because loadMainConfig does not touch it.
     */
    @Volatile
    var messages: Map<String, String> = emptyMap()
        private set

    /**
     * The callback given to the module manager is the only path that adds surfaces. It puts the
     * surface into the map and rebuilds the snapshot.
     */
    override val modules = ModuleManagerImpl(this, logger,
        { surface ->
            surfaces[surface.id] = surface
            // The snapshot is rebuilt after the put so it includes the new surface; readers only
            // ever get this immutable copy, never the map's live values.
            surfaceSnapshot = surfaces.values.toList()
        },
    )

    /** Serializes reload. */
    private val reloadLock = Any()

    /**
     * Secondary constructor: accepts an already-constructed [HologramStorage]
     * instead of a factory.
     */
    constructor(
        dataDir: Path,
        logger: Logger,
        scheduler: Scheduler,
        packetBackend: PacketBackend,
        playerStorage: PlayerStorage,
        hologramStorage: HologramStorage,
        skinLookupBackend: SkinLookupBackend?,
        permissionChecker: (ViewerSession, String) -> Boolean,
        worldResolver: (ViewerSession) -> String?,
    ) : this(
        dataDir = dataDir,
        logger = logger,
        scheduler = scheduler,
        packetBackend = packetBackend,
        playerStorage = playerStorage,
        hologramStorageFactory = { hologramStorage },
        skinLookupBackend = skinLookupBackend,
        permissionChecker = permissionChecker,
        worldResolver = worldResolver,
    )

    /** Immutable snapshot of registered surfaces. Safe to iterate from any thread. */
    fun registeredSurfaces(): List<Surface> = surfaceSnapshot

    /** Returns the surface with the given ID, or null if not registered. */
    fun surface(id: String): Surface? = surfaces[id]

    /**
     * Removes a surface by ID. Per-viewer state for the surface is NOT cleaned by this method.
     */
    fun unregisterSurface(id: String) {
        // The snapshot is rebuilt only when something was actually removed, so an unknown id does
        // nothing.
        if (surfaces.remove(id) != null) {
            surfaceSnapshot = surfaces.values.toList()
        }
    }

    /**
     * Loads only the main config synchronously and updates [mainConfig] and [debugEnabled].
     */
    fun loadMainConfig(): MainConfig {
        // Reads only the main config; profiles, messages, icons and the template flags keep their
        // current values until reload.
        val main = configLoader.loadMainConfig()
        mainConfig = main
        debugEnabled = main.debug
        return main
    }

    /**
     * Registers a parser for a surface's config node. Must be called before
     * [reload] so that each profile's node for [surfaceId] is parsed into a typed
     * [SurfaceConfig].
     */
    fun registerSurfaceConfigParser(surfaceId: String, parser: (ConfigurationNode) -> SurfaceConfig?) {
        // A later registration for the same id replaces the earlier parser. A parser added after a
        // reload takes effect only at the next reload.
        surfaceConfigParsers[surfaceId] = parser
    }

    override fun reload(): ReloadResult {
        // Concurrent reload calls run one after another. The hologram load and the scheduled
        // re-evaluations started inside continue after the lock is released.
        synchronized(reloadLock) {
            val startNanos = System.nanoTime()

            // A null config means nothing usable was loaded. Returning Failure here, before any
            // field changes, keeps the previous config fully active.
            val (loaded, errors) = configLoader.loadAll()

            if (loaded == null) {
                return ReloadResult.Failure(errors)
            }

            // Each loaded profile becomes a SimpleProfile, and only surfaces with a registered
            // parser get a typed config inside it.
            val parsedProfiles = loaded.profiles.map { profile ->
                val surfaceConfigs = mutableMapOf<String, SurfaceConfig>()
                for ((surfaceId, parser) in surfaceConfigParsers) {
                    val node = profile.rawNode.node(surfaceId)
                    // A virtual node means the profile has no key for this surface, so the parser
                    // is not called and the profile simply has no entry for it.
                    if (node.virtual()) continue
                    // A throwing parser costs only this surface in this profile. For example, if
                    // the parser for "hologram" fails in profile "vip", that profile lacks a
                    // hologram entry while its other surfaces and every other profile still parse.
                    val result = runCatching { parser(node) }
                    result.exceptionOrNull()?.let { e ->
                        logger.log(Level.WARNING, "Failed to parse '$surfaceId' in profile '${profile.id}'", e)
                    }
                    result.getOrNull()?.let { surfaceConfigs[surfaceId] = it }
                }
                // The condition expression is parsed once per reload and stored on the profile as
                // a condition object.
                SimpleProfile(profile.id, profile.priority, conditions.parse(profile.conditionExpression), surfaceConfigs)
            }

            // These assignments run only after the load succeeded and every profile was converted.
            mainConfig = loaded.main
            debugEnabled = loaded.main.debug
            messages = loaded.messages
            // These template flags are updated only here; calling loadMainConfig alone leaves them
            // as they were.
            templates.legacyAmpersandSupport = loaded.main.legacyAmpersandSupport
            templates.headLoadingFallback = loaded.main.headLoadingFallback

            // Clear the template cache so the new config starts fresh.
            templates.clearCache()

            // Clear the active entity keys from the placeholder index.
            placeholders.clearActiveEntityKeys()

            // Swap registries — atomic replace
            icons.replaceAll(loaded.icons)
            animations.replaceAll(loaded.animations)
            // Viewers still hold their old activeProfile object until the scheduled re-evaluation
            // below replaces it.
            profiles.replaceAll(parsedProfiles)

            // Load holograms asynchronously, then route through registry for dedup
            hologramStorage.loadAll().thenAccept { storedHolograms ->
                holograms.replaceConfigHolograms(storedHolograms)
                // Mark the hologram surface dirty for every viewer so it picks up the new set.
                for (viewer in viewers.all()) {
                    // This runs on whichever thread completes the storage future and covers only
                    // the viewers registered at that moment.
                    viewer.markDirty("hologram")
                }
            }.exceptionally { err ->
                logger.log(Level.WARNING, "Failed to load holograms", err)
                // Returning null ends the chain without rethrowing. Reload still reports Success,
                // and the hologram registry keeps its previous set because replaceConfigHolograms
                // never ran.
                null
            }

            // Force a profile re-evaluation for every viewer on its own thread. The uuid-keyed
            // re-check skips viewers that quit or whose session was replaced in the meantime.
            for (viewer in viewers.all()) {
                // With force set, surfaces receive onProfileChange even if selection returns the
                // same profile object.
                scheduler.runPlayer(viewer.uuid) {
                    if (viewers.get(viewer.uuid) === viewer) {
                        reevaluateProfile(viewer, force = true)
                    }
                }
            }

            // Modules reload after the registries have been swapped, so they see the new icons,
            // animations and profiles.
            modules.reloadAll()

            // Measures only the synchronous part; the async hologram load and queued
            // re-evaluations are not included. Integer division truncates, so 2_999_999 ns reports
            // 2 ms.
            val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000
            return ReloadResult.Success(elapsedMs)
        }
    }

    /**
     * Core viewer join flow, platform-agnostic. Creates the viewer session, loads
     * player settings asynchronously, then applies them on the viewer's thread via
     * the scheduler and finally calls [onReady].
     *
     * The two-phase pattern:
     * 1. Here (calling thread): create session, add to registry, start async load
     * 2. Scheduled block: apply settings, evaluate the profile, fire surface join callbacks, call [onReady]
     *
     * Surface callbacks run only if the viewer is still online once settings are loaded.
     * If loading fails, default settings are used.
     */
    fun handleViewerJoin(
        uuid: UUID,
        name: String,
        capabilities: ViewerCapabilities,
        onReady: (ViewerSessionImpl) -> Unit = {},
    ): ViewerSessionImpl {
        // The session is registered at once so lookups by UUID succeed during loading, but
        // settingsLoaded stays false until the scheduled block runs.
        val session = ViewerSessionImpl(uuid, name, capabilities)
        viewers.add(session)

        // exceptionally comes before thenAccept, so a failed load turns into default settings and
        // the scheduled block still runs.
        playerStorage.load(uuid)
            .exceptionally { err ->
                logger.log(Level.WARNING, "Failed to load player settings for $uuid", err)
                // Default to empty settings on load failure — don't kick the player
                PlayerSettings(uuid = uuid)
            }
            .thenAccept { settings ->
            scheduler.runPlayer(uuid) {
                // Verify viewer is still online
                if (viewers.get(uuid) !== session) return@runPlayer

                // Setting both the runtime and persisted override to the stored value means a quit
                // with no changes writes back the same override.
                session.profileOverride = settings.profileOverride
                session.persistedProfileOverride = settings.profileOverride

                // Per-surface disable from the stored set, both runtime and persisted.
                for (surfaceId in settings.disabledSurfaces) {
                    // persist = true also records each id in the persisted set, so these disables
                    // survive the save on quit.
                    session.setSurfaceEnabled(surfaceId, false, persist = true)
                }

                // Set before profile evaluation and the join callbacks. From this point on, quit
                // saves settings and the setters persist.
                session.settingsLoaded = true

                // Evaluate the profile and fire onProfileChange if it changed.
                reevaluateProfile(session)

                // Surfaces registered after this loop never receive onViewerJoin for this viewer.
                for (surface in surfaceSnapshot) {
                    runCatching { surface.onViewerJoin(session) }.onFailure { e ->
                        logger.log(Level.WARNING, "Surface '${surface.id}' join error for ${session.uuid}", e)
                    }
                }

                // If the viewer quit or was replaced before settings arrived, the early return
                // above skips the join callbacks and onReady.
                onReady(session)
            }
        }

        // Returned before settings are applied, so the caller's session has no override and
        // settingsLoaded is still false.
        return session
    }

    /**
     * Core viewer quit flow. Calls surface cleanup and saves player settings.
     *
     * **Per-viewer resources MUST be freed here** — surface callbacks alone do not
     * release entities, placeholder bindings, or templateEngine cache. This is the
     * single point where viewer-scoped resources are reclaimed.
     */
    fun handleViewerQuit(uuid: UUID): CompletableFuture<Void?> {
        // Removing the session first makes every pending scheduled block for it fail its identity
        // check and skip. An unknown UUID returns an already completed future.
        val session = viewers.remove(uuid) ?: return CompletableFuture.completedFuture(null)

        // Call surface callbacks — defensive runCatching per surface since
        // one failure must not block cleanup of subsequent surfaces.
        for (surface in surfaceSnapshot) {
            runCatching { surface.onViewerQuit(session) }.onFailure { e ->
                logger.log(Level.WARNING, "Surface '${surface.id}' quit error for $uuid", e)
            }
        }

        // Bulk-destroy any entities the surfaces didn't explicitly clean up.
        val tracked = session.drainTrackedEntities()
        // Destroy is sent only when entities are left over after the surface callbacks.
        if (tracked.isNotEmpty()) {
            packetBackend.entities.destroy(uuid, tracked)
        }

        // Free per-viewer resources that surface callbacks don't cover.
        placeholders.clearViewer(uuid)
        // Placeholder and template state for the viewer is dropped only after all surface quit
        // callbacks have run.
        templates.evictViewer(uuid)

        // Don't save if settings were never loaded
        if (!session.settingsLoaded) return CompletableFuture.completedFuture(null)

        // The storage future is returned as is, so a save failure reaches the caller instead of
        // being logged here.
        return playerStorage.save(
            PlayerSettings(
                uuid = uuid,
                profileOverride = session.persistedProfileOverride,
                disabledSurfaces = session.persistedDisabledSurfacesSnapshot(),
            ),
        )
    }
    /**
     * Runs on the caller's thread with no scheduling; a UUID without a session is ignored.
     */
    fun handleViewerRespawn(uuid: UUID) {
        val session = viewers.get(uuid) ?: return
        for (surface in surfaceSnapshot) {
            runCatching { surface.onViewerRespawn(session) }.onFailure { e ->
                logger.log(Level.WARNING, "Surface '${surface.id}' respawn error for $uuid", e)
            }
        }
    }

    /**
     * Re-evaluate the profile for a viewer (e.g. after an override change).
     * If the profile changed, or [force] is set, calls onProfileChange on every surface.
     */
    fun reevaluateProfile(viewer: ViewerSessionImpl, force: Boolean = false) {
        // The stored override is passed alongside the session, and the registry decides which
        // profile results.
        val newProfile = profiles.selectFor(viewer, viewer.profileOverride)

        // The comparison is by identity. Profiles rebuilt by reload are new objects, so a viewer
        // whose selection maps to a rebuilt profile counts as changed even if the id is the same.
        if (force || viewer.activeProfile !== newProfile) {
            // Assigned before the callbacks so surfaces that read viewer.activeProfile see the new
            // profile.
            viewer.activeProfile = newProfile
            for (surface in surfaceSnapshot) {
                runCatching { surface.onProfileChange(viewer, newProfile) }.onFailure { e ->
                    logger.log(Level.WARNING, "Surface '${surface.id}' profile change error for ${viewer.uuid}", e)
                }
            }
        }
    }

    /**
     * Shut down all viewers, modules, and storage.
     */
    fun shutdown() {
        // Works on the list returned by all(). The remove below skips any viewer already removed
        // elsewhere, so no viewer is quit twice.
        for (viewer in viewers.all()) {
            val session = viewers.remove(viewer.uuid) ?: continue
            for (surface in surfaceSnapshot) {
                runCatching { surface.onViewerQuit(session) }.onFailure { e ->
                    logger.log(Level.WARNING, "Surface '${surface.id}' shutdown quit error for ${viewer.uuid}", e)
                }
            }
            val tracked = session.drainTrackedEntities()
            if (tracked.isNotEmpty()) {
                packetBackend.entities.destroy(viewer.uuid, tracked)
            }

            placeholders.clearViewer(viewer.uuid)
            templates.evictViewer(viewer.uuid)

            if (session.settingsLoaded) {
                runCatching {
                    // Saves block one viewer at a time, and a failure is logged so the remaining
                    // viewers are still cleaned up and saved.
                    playerStorage.saveSync(
                        PlayerSettings(
                            uuid = viewer.uuid,
                            profileOverride = session.persistedProfileOverride,
                            disabledSurfaces = session.persistedDisabledSurfacesSnapshot(),
                        ),
                    )
                }.onFailure { e ->
                    logger.log(Level.WARNING, "Failed to save player settings for ${viewer.uuid} on shutdown", e)
                }
            }
        }

        // Modules are disabled only after every viewer's quit flow. Storage is closed last, after
        // all the synchronous saves above.
        modules.disableAll()
        templates.clearCache()
        placeholders.clearActiveEntityKeys()
        playerStorage.close()
    }

    /**
     * Returns false for an unknown viewer or an unknown profile id; a null profileId clears the
     * override.
     */
    override fun setProfileOverride(viewer: UUID, profileId: String?, persist: Boolean): Boolean {
        val session = viewers.get(viewer) ?: return false

        // Validate the profile exists before applying (and before any disk write)
        if (profileId != null && profiles.get(profileId) == null) return false

        // The runtime override always changes, but without persist it lasts only for this session,
        // because quit saves the persisted value.
        session.profileOverride = profileId
        if (persist) {
            session.persistedProfileOverride = profileId
            // No save is issued until settings have loaded.
            if (session.settingsLoaded) savePlayerSettingsAsync(session)
        }

        // Defer reevaluateProfile to the viewer's thread
        scheduler.runPlayer(viewer) {
            if (viewers.get(viewer) !== session) return@runPlayer
            reevaluateProfile(session)
        }

        // True means the override was accepted and re-evaluation was queued, not that the active
        // profile changed.
        return true
    }

    override fun setSurfaceEnabled(viewer: UUID, surfaceId: String, enabled: Boolean, persist: Boolean): Boolean {
        val session = viewers.get(viewer) ?: return false
        // The surface is marked dirty whether it is being enabled or disabled.
        session.setSurfaceEnabled(surfaceId, enabled, persist)
        // Re-render now rather than waiting for the next dirty tick.
        session.markDirty(surfaceId)
        // Same rule as overrides: a persisted change is saved only once settings have loaded.
        if (persist && session.settingsLoaded) savePlayerSettingsAsync(session)
        return true
    }

    /**
     * Persists the viewer's current override + disabled-surface set asynchronously.
     * Failures are logged but swallowed — the runtime state is already updated.
     */
    private fun savePlayerSettingsAsync(session: ViewerSessionImpl) {
        // Writes the persisted override and disabled set, not the runtime values, so non-persisted
        // changes are never stored.
        playerStorage.save(
            PlayerSettings(
                uuid = session.uuid,
                profileOverride = session.persistedProfileOverride,
                disabledSurfaces = session.persistedDisabledSurfacesSnapshot(),
            ),
        ).exceptionally { err ->
            logger.log(Level.WARNING, "Failed to save player settings for ${session.uuid}", err)
            // Returning null completes the chain so the error is not rethrown to anyone.
            null
        }
    }

    /**
     * Force every registered surface to re-render a viewer. The work (forced profile
     * re-evaluation + mark dirty) is deferred into `scheduler.runPlayer`.
     */
    override fun refreshViewer(viewer: UUID) {
        val session = viewers.get(viewer) ?: return
        // Both the re-evaluation and the dirty marks run inside the block, on the viewer's thread.
        scheduler.runPlayer(viewer) {
            // Re-verify viewer liveness — the viewer may have quit between refreshViewer()
            // enqueuing this block and the scheduler running it.
            if (viewers.get(viewer) !== session) return@runPlayer
            // Re-select the profile and fire onProfileChange on every surface.
            reevaluateProfile(session, force = true)
            // Mark every surface dirty so all re-render now instead of waiting for the next
            // dirty tick.
            for (surface in surfaceSnapshot) session.markDirty(surface.id)
        }
    }
    /**
     * Advances the internal server tick counter by one and returns the new value.
     */
    fun incrementTick(): Long = tickCounter.incrementAndGet()

    /**
     * Only reads the counter; incrementTick is the only method that advances it.
     */
    override fun currentTick(): Long = tickCounter.get()
}
