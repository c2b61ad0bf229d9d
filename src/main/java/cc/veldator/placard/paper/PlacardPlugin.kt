/*
 * Boots the plugin on Paper: it refuses to start without the packet backend, builds a
 * PlacardEngine with storage, permission and world callbacks, registers placeholders, conditions,
 * optional hooks, surface modules and actions, then reloads config and starts a global tick
 * counter. Per-player state lives in concurrent maps keyed by UUID: position snapshots and pings,
 * refreshed by capturePlayerSnapshot and read through callbacks by placeholders, conditions and
 * modules, plus one repeating timer per viewer. Join, quit, world-change and respawn handlers keep
 * those maps and the engine's viewer sessions in step. Each viewer timer ticks the surfaces that
 * are dirty or due by their configured interval, and stops itself once its session is replaced or
 * the player goes offline.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.PlacardProvider
import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.action.Action
import cc.veldator.placard.api.action.ActionContext
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.scheduler.ScheduledTask
import cc.veldator.placard.core.storage.SqlitePlayerStorage
import cc.veldator.placard.core.storage.YamlHologramStorage
import org.bstats.bukkit.Metrics
import cc.veldator.placard.packets.packetevents.PacketEventsBackend
import cc.veldator.placard.surface.belowname.BelownameModule
import cc.veldator.placard.surface.bossbar.BossbarModule
import cc.veldator.placard.surface.hologram.HologramModule
import cc.veldator.placard.surface.hologram.HologramSurface
import cc.veldator.placard.surface.nametag.NametagModule
import cc.veldator.placard.surface.nametag.TargetPlayerState
import cc.veldator.placard.surface.sidebar.SidebarModule
import cc.veldator.placard.surface.tablist.TablistModule

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.plugin.ServicePriority
import org.bukkit.plugin.java.JavaPlugin

/** Thin bootstrap entrypoint wiring Paper lifecycle events into [PlacardEngine]. */
class PlacardPlugin : JavaPlugin(), Listener {

    /**
     * Assigned only after the packet backend check passes, so code that can run after an early
     * return in onEnable must test isInitialized first.
     */
    lateinit var engine: PlacardEngine
        private set

    private val packetBackend = PacketEventsBackend()
    /**
     * At most one live timer per player; a replaced entry is cancelled, and a timer removes itself
     * only by compare-and-remove so a newer timer stays.
     */
    private val viewerTimers = ConcurrentHashMap<UUID, ScheduledTask>()
    /**
     * Written only by capturePlayerSnapshot and cleared on quit; callbacks read it from other
     * threads, which is why a concurrent map is used.
     */
    private val playerSnapshots = ConcurrentHashMap<UUID, TargetPlayerState>()
    /**
     * Kept apart from the snapshot so a change in ping alone does not rebuild the
     * TargetPlayerState.
     */
    private val playerPings = ConcurrentHashMap<UUID, Int>()
    private lateinit var scheduler: PaperScheduler
    private var updateChecker: UpdateChecker? = null
    private var papiHook: PlaceholderApiHook? = null
    private var luckPermsHook: LuckPermsHook? = null
    private var proxyBridgeHook: ProxyBridgeHook? = null
    private lateinit var motdManager: MotdManager

    override fun onEnable() {
        // Both the plugin being enabled and the backend reporting itself available are required;
        // otherwise the plugin disables itself and returns before any lateinit field below is set.
        if (!server.pluginManager.isPluginEnabled("packetevents") || !packetBackend.isAvailable()) {
            logger.severe("PacketEvents is required for Placard to run.")
            logger.severe("Download PacketEvents: https://modrinth.com/plugin/packetevents")
            server.pluginManager.disablePlugin(this)
            return
        }

        // Install packet pipeline hooks before the engine is created.
        packetBackend.installHooks()

        val dataDir = dataFolder.toPath()
        scheduler = PaperScheduler(this)

        // SQLite-backed player storage.
        val playerStorage = SqlitePlayerStorage(dataDir.resolve("placard.db"), scheduler)

        // The last two callbacks resolve permission and world for a viewer; the permission one
        // yields false when the player is offline or owned by another region, while the world one
        // prefers the cached snapshot so it still answers off-region.
        engine = PlacardEngine(
            dataDir,
            logger,
            scheduler,
            packetBackend,
            playerStorage,
            { conditions -> YamlHologramStorage(dataDir.resolve("holograms"), scheduler, conditions) },
            PaperSkinLookupBackend(),
            { viewer, permission ->
                // Permissions are only checked when the player is owned by the current region.
                Bukkit.getPlayer(viewer.uuid)
                    ?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }
                    ?.hasPermission(permission)
                    ?: false
            },
            { viewer ->
                playerSnapshots[viewer.uuid]?.world
                    ?: Bukkit.getPlayer(viewer.uuid)
                        ?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }
                        ?.world
                        ?.name
            },
        )
        // Register builtin placeholders and conditions.
        BuiltinPlaceholders.registerAll(
            engine.placeholders,
            { playerSnapshots[it] },
            { playerPings[it] },
        )

        // The LuckPerms and proxy callbacks read their fields on each call, so they return null
        // until those hooks are assigned further down and keep working once they are.
        BuiltinConditions.registerAll(
            engine.conditions,
            { playerSnapshots[it] },
            { luckPermsHook?.snapshot(it) },
            { viewer, permission ->
                // Same ownership-safe permission resolution as above.
                Bukkit.getPlayer(viewer.uuid)
                    ?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }
                    ?.hasPermission(permission)
                    ?: false
            },
            { proxyBridgeHook?.snapshot?.serverName },
        )

        // Attach the proxy plugin-messaging bridge.
        val bridgeHook = ProxyBridgeHook(this, engine)
        // Installed before being stored in the field, so the proxy callback above stays null if
        // install throws.
        bridgeHook.install()
        proxyBridgeHook = bridgeHook

        // Tells placeholders whether the viewer is owned by the current region.
        engine.placeholders.isSameRegion = { viewer ->
            Bukkit.getPlayer(viewer.uuid)?.let { Bukkit.isOwnedByCurrentRegion(it) } ?: false
        }

        registerBuiltinActions()
        // Template compilation is audience-aware for player-bound placeholders.
        engine.templates.audienceProvider = { viewer ->
            Bukkit.getPlayer(viewer.uuid)?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }
        }
        // Hook external placeholder providers when present.
        if (server.pluginManager.isPluginEnabled("PlaceholderAPI")) {
            // The hook reads the engine tick through a function reference, so it always sees the
            // current counter rather than a copy.
            papiHook = PlaceholderApiHook(engine::currentTick)
            engine.placeholders.externalResolver = papiHook!!::resolve
            logger.info("Hooked into PlaceholderAPI.")
        }
        if (server.pluginManager.isPluginEnabled("MiniPlaceholders")) {
            // Hook external tags only when MiniPlaceholders is available.
            val mpHook = MiniPlaceholdersHook()
            engine.templates.extraTagResolver = mpHook::resolverFor
            logger.info("Hooked into MiniPlaceholders.")
        }
        // LuckPerms is optional.
        if (server.pluginManager.isPluginEnabled("LuckPerms")) {
            // tryCreate may return null; the plugin then runs without it and the condition
            // callback keeps returning null.
            val lpHook = LuckPermsHook.tryCreate(engine)
            if (lpHook != null) {
                lpHook.install()
                luckPermsHook = lpHook
                logger.info("Hooked into LuckPerms.")
            }
        }

        // Expose the engine as a Bukkit service and through PlacardProvider.
        server.servicesManager.register(Placard::class.java, engine, this, ServicePriority.Normal)
        // Undone in onDisable by unregisterAll and PlacardProvider.unregister.
        PlacardProvider.register(engine)
        // Read the main config early so disabled modules are known before the reload.
        val initialMain = engine.loadMainConfig()

        // Both nametag and hologram modules read positions from the snapshot map; a player with no
        // snapshot yet yields a null viewer position.
        engine.modules.register(NametagModule { playerSnapshots[it] })
        engine.modules.register(HologramModule { uuid ->
            playerSnapshots[uuid]?.let { snapshot ->
                HologramSurface.ViewerPosition(snapshot.world, snapshot.x, snapshot.y, snapshot.z)
            }
        })
        engine.modules.register(SidebarModule())
        engine.modules.register(TablistModule())
        engine.modules.register(BossbarModule())
        engine.modules.register(BelownameModule())

        // Built-in modules are registered first, then discovered ones; anything listed in
        // disabledModules from the early config read is left off.
        engine.modules.discoverAndEnable(classLoader, initialMain.disabledModules)

        // Runs after all modules are registered so their config loads too; on failure every error
        // is logged but the plugin stays enabled.
        val res = engine.reload()
        when (res) {
            is ReloadResult.Success -> logger.info("Loaded configuration in ${res.durationMillis}ms")
            is ReloadResult.Failure -> res.errors.forEach { logger.severe("Config error in ${it.file} [${it.path}]: ${it.reason}") }
        }

        // Load the MOTD settings.
        motdManager = MotdManager(dataDir, engine, logger)
        // Loaded after the engine reload because the manager is built on the engine.
        motdManager.reload()

        // Event handlers are registered only now, once engine and scheduler exist, since onJoin
        // and the others use both without checks.
        server.pluginManager.registerEvents(this, this)
        server.pluginManager.registerEvents(motdManager, this)
        val messages = Messages(engine)
        PlacardCommands(this, engine, messages, motdManager).register()

        // bStats metrics.
        Metrics(this, BSTATS_PLUGIN_ID)

        // Detect commonly conflicting plugins that own surfaces Placard controls.
        detectConflictingPlugins()

        // The debug lambda is read on each use, so toggling debug later takes effect without
        // recreating the checker.
        if (engine.mainConfig.updateChecker) {
            val currentVersion = pluginMeta.version
            updateChecker = UpdateChecker(currentVersion, scheduler, logger, messages) { engine.debugEnabled }.also {
                it.checkAsync()
            }
        }

        // Engine-level tick counter.
        scheduler.runGlobalTimer(1, 1) {
            // One increment per server tick; per-viewer timers test tick modulo interval against
            // this counter.
            engine.incrementTick()
        }
    }

    /**
     * Teardown runs in dependency order: services, timers and cached state, hooks, engine,
     * scheduler, then packet hooks.
     */
    override fun onDisable() {
        server.servicesManager.unregisterAll(this)
        // Cancel all per-player timers
        for (task in viewerTimers.values) task.cancel()
        viewerTimers.clear()
        playerSnapshots.clear()
        playerPings.clear()
        papiHook?.clearAll()
        luckPermsHook?.uninstall()
        luckPermsHook = null
        proxyBridgeHook?.uninstall()
        proxyBridgeHook = null
        // Guards against an onDisable that follows the early return in onEnable.
        if (::engine.isInitialized) {
            PlacardProvider.unregister(engine)
            engine.shutdown()
        }
        if (::scheduler.isInitialized) scheduler.shutdown()
        if (packetBackend.isAvailable()) packetBackend.uninstallHooks()
        packetBackend.clearUsers()
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        // Drops any backend entry left for this UUID before capabilities are built for the new
        // connection.
        packetBackend.evictUser(player.uniqueId)
        // Notify about available updates, if the checker is enabled.
        updateChecker?.notifyIfOutdated(player)
        capturePlayerSnapshot(player)
        luckPermsHook?.refreshPlayer(player.uniqueId)
        // Ask the proxy bridge to sync if needed.
        proxyBridgeHook?.requestSyncIfNeeded(player)
        val caps = packetBackend.buildCapabilities(player.uniqueId)
        // Cancels a timer left from an earlier session before the engine creates the new one.
        viewerTimers.remove(player.uniqueId)?.cancel()

        // Once the engine has set up the session, start the per-player tick timer.
        engine.handleViewerJoin(player.uniqueId, player.name, caps) { session ->
            if (player.isOnline && engine.viewers.get(player.uniqueId) === session) {
                // Captured again because the callback can run later than the join event, after the
                // player has moved.
                capturePlayerSnapshot(player)
                engine.placeholders.refreshEntitySnapshots(session)
                // Cancel existing timer if any (clean reconnect)
                viewerTimers.remove(player.uniqueId)?.cancel()

                // lateinit lets the timer body cancel and remove itself; it reads the handle only
                // on later runs, after the assignment below.
                lateinit var timerHandle: ScheduledTask
                timerHandle = scheduler.runPlayerTimer(player.uniqueId, 1L, 1L) {
                    // A session replaced by a reconnect makes the identity check fail, so the old
                    // timer stops even while the player is online.
                    if (!player.isOnline || engine.viewers.get(player.uniqueId) !== session) {
                        timerHandle.cancel()
                        // Compare-and-remove so a newer timer is not evicted.
                        viewerTimers.remove(player.uniqueId, timerHandle)
                        return@runPlayerTimer
                    }

                    val tick = engine.currentTick()
                    val surfaces = engine.registeredSurfaces()
                    // Read the interval map once per tick.
                    val intervals = engine.mainConfig.surfaceIntervalsTicks

                    // Fast path: with no dirty work, skip the tick unless some surface is due.
                    val hasDirty = session.hasDirty()
                    // Example: intervals sidebar 20 and tablist 40; at tick 60 the sidebar is due,
                    // at tick 61 nothing is, so the tick ends before any snapshot capture.
                    if (!hasDirty) {
                        var anyDue = false
                        for (i in surfaces.indices) {
                            // A surface missing from the map defaults to 1 and smaller values are
                            // raised to 1, so the modulo never divides by zero; an interval of 1
                            // makes every tick due.
                            val interval = (intervals[surfaces[i].id] ?: 1).coerceAtLeast(1).toLong()
                            if (tick % interval == 0L) {
                                anyDue = true
                                break
                            }
                        }
                        if (!anyDue) return@runPlayerTimer
                    }

                    // Refresh snapshots once before ticking surfaces.
                    capturePlayerSnapshot(player)
                    engine.placeholders.refreshEntitySnapshots(session)

                    // Tick each surface that is dirty or due on this tick.
                    for (i in surfaces.indices) {
                        val surface = surfaces[i]
                        val interval = (intervals[surface.id] ?: 1).coerceAtLeast(1).toLong()
                        // consumeDirty clears the surface's dirty flag.
                        val hadDirty = hasDirty && session.consumeDirty(surface.id)
                        // Example: tablist interval 40, dirty at tick 41; it ticks at 41 through
                        // the dirty flag and again at 80 on schedule.
                        if (hadDirty || tick % interval == 0L) {
                            try {
                                // A throwing surface is logged and skipped; the other surfaces
                                // still tick and the timer keeps running.
                                surface.tick(session)
                            } catch (t: Throwable) {
                                logger.log(Level.WARNING, "Surface '${surface.id}' tick error", t)
                            }
                        }
                    }
                }
                // Store handle for later cancellation.
                val previous = viewerTimers.put(player.uniqueId, timerHandle)
                // Cancels any timer another callback stored for this player in the meantime.
                previous?.cancel()

                // If the player left while the timer was being stored, cancel it again.
                if (!player.isOnline || engine.viewers.get(player.uniqueId) !== session) {
                    // Repeats the stop check because the player may have quit between scheduling
                    // and storing, which would leave an orphan timer otherwise.
                    timerHandle.cancel()
                    // Compare-and-remove so a newer timer is not evicted.
                    viewerTimers.remove(player.uniqueId, timerHandle)
                }
            }
        }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // The timer is cancelled first, then cached snapshots, pings and hook state for the UUID
        // are dropped before the engine ends the session.
        val uuid = event.player.uniqueId
        // Cancel the player's tick timer.
        viewerTimers.remove(uuid)?.cancel()
        playerSnapshots.remove(uuid)
        playerPings.remove(uuid)
        papiHook?.clear(uuid)
        luckPermsHook?.clear(uuid)
        packetBackend.evictUser(uuid)
        engine.handleViewerQuit(uuid)
    }

    /**
     * Replaces the snapshot only when some field differs; otherwise readers keep the same
     * TargetPlayerState instance.
     */
    private fun capturePlayerSnapshot(player: Player) {
        val uuid = player.uniqueId
        val ping = player.ping
        if (playerPings[uuid] != ping) playerPings[uuid] = ping

        val x = player.x; val y = player.y; val z = player.z
        val world = player.world.name
        val entityId = player.entityId
        val sneaking = player.isSneaking
        val invisible = player.isInvisible
        val gameMode = player.gameMode.name
        val spectator = player.gameMode == GameMode.SPECTATOR

        val prev = playerSnapshots[uuid]
        // World is compared by name, so moving to another world at the same coordinates still
        // counts as a change.
        if (prev != null && prev.entityId == entityId && prev.x == x && prev.y == y && prev.z == z
            && prev.sneaking == sneaking && prev.invisible == invisible && prev.spectator == spectator && prev.gameMode == gameMode && prev.world == world) return

        playerSnapshots[player.uniqueId] = TargetPlayerState(entityId, player.uniqueId, player.name, x, y, z, sneaking, invisible, spectator, world, gameMode)
    }

    @EventHandler
    fun onWorldChange(event: PlayerChangedWorldEvent) {
        // The profile is re-evaluated for the new world, and nametag and hologram are marked dirty
        // so the next viewer tick runs them whatever their interval; without a session only the
        // snapshot is updated.
        capturePlayerSnapshot(event.player)
        val session = engine.viewers.get(event.player.uniqueId) ?: return
        engine.reevaluateProfile(session)
        session.markDirty("nametag")
        session.markDirty("hologram")
    }

    @EventHandler
    fun onRespawn(event: PlayerRespawnEvent) {
        val player = event.player
        val uuid = player.uniqueId
        // Deferred to the player's own region task, so the snapshot reflects the respawned
        // position; a player who left before it runs is skipped.
        scheduler.runPlayer(uuid) {
            if (!player.isOnline) return@runPlayer
            capturePlayerSnapshot(player)
            engine.handleViewerRespawn(uuid)
        }
    }

    /**
     * Registers message, command and player_command; each takes its text from the action
     * arguments.
     */
    private fun registerBuiltinActions() {
        engine.actions.register(object : Action {
            override val id: String = "message"

            override fun execute(viewer: ViewerSession, context: ActionContext) {
                val payload = context.arguments
                // Blank arguments do nothing; otherwise the text is compiled on every execution
                // and rendered at the current tick.
                if (payload.isBlank()) return
                val component = engine.templates.compile(payload).render(RenderContext(viewer, engine.currentTick()))
                Bukkit.getPlayer(viewer.uuid)?.sendMessage(component)
            }
        })

        // Runs as console on the global scheduler.
        engine.actions.register(object : Action {
            override val id: String = "command"

            override fun execute(viewer: ViewerSession, context: ActionContext) {
                // One leading slash is stripped; example "/give %player% 1" for a viewer named
                // Ab_1 becomes "give Ab_1 1".
                val command = context.arguments.trim().removePrefix("/")
                if (command.isBlank()) return
                if (containsControlChars(command)) return
                val safePlayerName = sanitizeCommandArg(viewer.name)
                val replaced = replacePlayerPlaceholders(command, safePlayerName)
                if (replaced.isBlank() || containsControlChars(replaced)) return
                // Dispatched on the global scheduler with the console as sender.
                scheduler.runGlobal {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replaced)
                }
            }
        })

        // Runs with the viewer as the command sender, on its owning region.
        // Console vs player semantics: `command` above runs as console (has root permissions),
        // `player_command` runs as the viewer (subject to their permissions)
        engine.actions.register(object : Action {
            override val id: String = "player_command"

            override fun execute(viewer: ViewerSession, context: ActionContext) {
                val command = context.arguments.trim().removePrefix("/")
                if (command.isBlank()) return
                if (containsControlChars(command)) return
                val safePlayerName = sanitizeCommandArg(viewer.name)
                val replaced = replacePlayerPlaceholders(command, safePlayerName)
                if (replaced.isBlank() || containsControlChars(replaced)) return
                // Nothing runs when the viewer is no longer online on this server.
                val player = Bukkit.getPlayer(viewer.uuid) ?: return
                // Run on the player's owning region.
                if (Bukkit.isOwnedByCurrentRegion(player)) {
                    player.performCommand(replaced)
                } else {
                    // The player is looked up again when the task runs, since they may have left
                    // by then.
                    scheduler.runPlayer(viewer.uuid) {
                        Bukkit.getPlayer(viewer.uuid)?.performCommand(replaced)
                    }
                }
            }
        })
    }

    /**
     * All three tokens map to the same name; matches are literal and case-sensitive.
     */
    private fun replacePlayerPlaceholders(input: String, playerName: String): String {
        return input
            .replace("%player%", playerName)
            .replace("%player_name%", playerName)
            .replace("<ph:player_name>", playerName)
    }

    /**
     * Drops every character at or below 0x20, spaces included, and DEL; example "a b\n" becomes
     * "ab", and an all-space name becomes empty.
     */
    private fun sanitizeCommandArg(raw: String): String {
        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            if (ch.code <= 0x20 || ch.code == 0x7F) continue
            sb.append(ch)
        }
        return sb.toString()
    }

    /**
     * Only carriage return, line feed and NUL count; tabs and other control characters pass.
     */
    private fun containsControlChars(raw: String): Boolean = raw.any { ch ->
        ch == '\r' || ch == '\n' || ch == '\u0000'
    }

    /**
     * Only logs a warning per enabled plugin from the list; nothing is disabled.
     */
    private fun detectConflictingPlugins() {
        // Warn about plugins that may send overlapping packets.
        val suspects = listOf("TAB", "FancyHolograms", "DecentHolograms", "AnimatedScoreboard", "FeatherBoard")
        suspects.forEach { name ->
            if (server.pluginManager.isPluginEnabled(name)) {
                logger.warning("Detected '$name' enabled on this server. Disable overlapping features to avoid packet conflicts.")
            }
        }
    }

    /**
     * Holds the id passed to Metrics in onEnable.
     */
    private companion object {
        /** Plugin id for bStats. */
        const val BSTATS_PLUGIN_ID = 35807
    }
}
