/*
 * Builds the Brigadier command tree for `/placard` (alias `plcd`) and registers it through Paper's
 * lifecycle COMMANDS event. Each subcommand comes from a private builder that returns a node, and
 * every node is attached under one root that requires `placard.command`, with each child adding
 * its own permission. Handlers read their arguments, consult the engine's viewers, profiles,
 * surfaces, templates, icons and modules, and reply through `Messages` keys with named
 * placeholders. Every executor returns `SINGLE_SUCCESS`, even when it rejects input, so problems
 * reach the sender only as messages. Import is the only handler that leaves the command thread:
 * conversion runs async and its report is scheduled back afterwards.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.converter.ConversionResult
import cc.veldator.placard.core.converter.ConverterRegistry
import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.StringArgumentType
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import java.util.Locale
import java.util.logging.Level

/**
 * `/placard` command tree: reload, profile switching, holograms, per-surface toggling, template
 * preview, icon listing/preview, imports, maintenance, diagnostic dump and debug mode.
 */
class PlacardCommands(
    private val plugin: JavaPlugin,
    private val engine: PlacardEngine,
    private val messages: Messages,
    private val motdManager: MotdManager? = null,
) {
    /**
     * Used only to turn icon fallback strings into components for `/placard icon list`.
     */
    private val miniMessage = MiniMessage.miniMessage()

    /**
     * Call during plugin enable so the handler is registered before the COMMANDS event fires; each
     * time the handler runs, `buildRoot` builds a new tree.
     */
    fun register() {
        plugin.lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS) { event ->
            event.registrar().register(
                buildRoot().build(),
                "Placard main command",
                listOf("plcd"),
            )
        }
    }

    /**
     * The root's `requires` check runs before any child's check, so a sender without
     * `placard.command` gets no subcommand, even with a child permission such as
     * `placard.command.reload`.
     */
    private fun buildRoot() = Commands.literal("placard")
        .requires { source -> source.sender.hasPermission("placard.command") }
        .then(reloadNode())
        .then(profileNode())
        .then(HologramCommands(engine, messages).buildNode())
        .then(toggleNode())
        .then(previewNode())
        .then(iconNode())
        .then(importNode())
        .then(maintenanceNode())
        .then(dumpNode())
        .then(debugNode())

    private fun reloadNode() = Commands.literal("reload")
        .requires { it.sender.hasPermission("placard.command.reload") }
        .executes { ctx ->
            val sender = ctx.source.sender
            // Only the engine's reload decides success or failure; `motdManager` is reloaded only
            // after an engine success, so a failed reload leaves the MOTD state untouched.
            when (val result = engine.reload()) {
                is ReloadResult.Success -> {
                    motdManager?.reload()
                    // `durationMillis` fills the `duration` placeholder, for example 42 for a
                    // reload that took 42 ms.
                    messages.send(sender, "reload.success", "duration" to result.durationMillis)
                }
                is ReloadResult.Failure -> {
                    // A failure produces a header followed by one `reload.entry` line per error,
                    // each carrying that error's file, path and reason.
                    messages.send(sender, "reload.failure")
                    result.errors.forEach {
                        messages.send(sender, "reload.entry", "file" to it.file, "path" to it.path, "reason" to it.reason)
                    }
                }
            }
            // Returned on both branches, so Brigadier treats a failed reload as a handled command.
            Command.SINGLE_SUCCESS
        }

    private fun profileNode() = Commands.literal("profile")
        .requires { it.sender.hasPermission("placard.command.profile") }
        .then(
            Commands.argument("profile", StringArgumentType.word())
                .suggests { _, builder ->
                    builder.suggest("reset")
                    // "reset" is offered first, followed by every profile id as it stands at
                    // tab-completion time.
                    engine.profiles.all().forEach { builder.suggest(it.id) }
                    builder.buildFuture()
                }
                .executes { ctx ->
                    val sender = ctx.source.sender
                    val player = sender as? Player
                    // Profile overrides are keyed by player UUID, so senders that are not players
                    // get `player-only` and nothing changes.
                    if (player == null) { messages.send(sender, "player-only"); return@executes Command.SINGLE_SUCCESS }
                    val targetId = StringArgumentType.getString(ctx, "profile")
                    // A player without a viewer session gets no reply at all, because this returns
                    // before any message is sent.
                    val session = engine.viewers.get(player.uniqueId) ?: return@executes Command.SINGLE_SUCCESS

                    // "reset" is checked without regard to case and before any profile lookup, so
                    // a profile whose id is "reset" in any case cannot be chosen here.
                    if (targetId.equals("reset", ignoreCase = true)) {
                        engine.setProfileOverride(player.uniqueId, null, persist = true)
                        messages.send(player, "profile.cleared")
                    } else {
                        // Existence is checked before the override is set; for example, `/placard
                        // profile foo` with no profile "foo" sends `profile.unknown` and stores
                        // nothing.
                        if (engine.profiles.get(targetId) == null) {
                            messages.send(player, "profile.unknown", "id" to targetId)
                            return@executes Command.SINGLE_SUCCESS
                        }
                        // `persist = true` is passed for both setting and clearing an override.
                        engine.setProfileOverride(player.uniqueId, targetId, persist = true)
                        messages.send(player, "profile.switched", "id" to targetId)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    private fun toggleNode() = Commands.literal("toggle")
        .requires { it.sender.hasPermission("placard.command.toggle") }
        .then(
            Commands.argument("surface", StringArgumentType.word())
                .suggests { _, builder ->
                    engine.registeredSurfaces().forEach { builder.suggest(it.id) }
                    builder.buildFuture()
                }
                .executes { ctx ->
                    val sender = ctx.source.sender
                    val player = sender as? Player
                    if (player == null) { messages.send(sender, "player-only"); return@executes Command.SINGLE_SUCCESS }
                    val surfaceId = StringArgumentType.getString(ctx, "surface")
                    // The surface id is validated before the session lookup, so an unknown id
                    // always gets `toggle.unknown`, even for a player without a session.
                    if (engine.surface(surfaceId) == null) {
                        messages.send(player, "toggle.unknown", "surface" to surfaceId)
                        return@executes Command.SINGLE_SUCCESS
                    }
                    val session = engine.viewers.get(player.uniqueId) ?: return@executes Command.SINGLE_SUCCESS
                    // The new value is the inverse of this viewer's current state for that
                    // surface: enabled becomes false, disabled becomes true.
                    val next = !session.isSurfaceEnabled(surfaceId)
                    engine.setSurfaceEnabled(player.uniqueId, surfaceId, next, persist = true)
                    // The localized state word is looked up first and then passed as a placeholder
                    // into `toggle.changed`.
                    val state = messages.get(if (next) "state.enabled" else "state.disabled")
                    messages.send(player, "toggle.changed", "surface" to surfaceId, "state" to state)
                    Command.SINGLE_SUCCESS
                },
        )

    private fun previewNode() = Commands.literal("preview")
        .requires { it.sender.hasPermission("placard.command.preview") }
        .then(
            Commands.argument("template", StringArgumentType.greedyString())
                .executes { ctx ->
                    val sender = ctx.source.sender
                    val player = sender as? Player
                    if (player == null) { messages.send(sender, "player-only"); return@executes Command.SINGLE_SUCCESS }
                    val session = engine.viewers.get(player.uniqueId) ?: return@executes Command.SINGLE_SUCCESS
                    // `greedyString` captures the rest of the input, spaces included, which is
                    // then cut to `MAX_PREVIEW_LENGTH` characters; a 600-character template
                    // renders only its first 512.
                    val raw = StringArgumentType.getString(ctx, "template").take(MAX_PREVIEW_LENGTH)
                    // Rendered uncached against the sender's own session and the current engine
                    // tick, so viewer-dependent content resolves for that player.
                    val rendered = engine.templates.renderUncached(raw, RenderContext(session, engine.currentTick()))
                    player.sendMessage(rendered)
                    Command.SINGLE_SUCCESS
                },
        )

    private fun iconNode() = Commands.literal("icon")
        .requires { it.sender.hasPermission("placard.command.icon") }
        .then(
            Commands.literal("list").executes { ctx ->
                val icons = engine.icons.all()
                val sender = ctx.source.sender
                // The header carries the icon count, followed by one entry per icon in the order
                // `all()` returns them.
                messages.send(sender, "icon.header", "count" to icons.size)
                icons.forEach { icon ->
                    messages.send(sender, "icon.entry",
                        "alias" to icon.alias,
                        "fallback" to miniMessage.deserialize(icon.fallback),
                    )
                }
                Command.SINGLE_SUCCESS
            },
        )
        .then(
            Commands.literal("preview")
                .then(
                    Commands.argument("alias", StringArgumentType.word())
                        .suggests { _, builder ->
                            engine.icons.all().forEach { builder.suggest(it.alias) }
                            builder.buildFuture()
                        }
                        .executes { ctx ->
                            val sender = ctx.source.sender
                            val player = sender as? Player
                            if (player == null) { messages.send(sender, "player-only"); return@executes Command.SINGLE_SUCCESS }
                            val session = engine.viewers.get(player.uniqueId) ?: return@executes Command.SINGLE_SUCCESS
                            val alias = StringArgumentType.getString(ctx, "alias")
                            // The alias is wrapped in an `<icon:...>` tag and rendered like any
                            // template, so the preview goes through the same tag resolution used
                            // elsewhere; `word()` keeps the alias free of spaces.
                            val icon = engine.templates.renderUncached("<icon:$alias>", RenderContext(session, engine.currentTick()))
                            // A white "alias: " label comes before the rendered icon.
                            player.sendMessage(Component.text("$alias: ", NamedTextColor.WHITE).append(icon))
                            Command.SINGLE_SUCCESS
                        },
                ),
        )

    private fun importNode() = Commands.literal("import")
        .requires { it.sender.hasPermission("placard.command.import") }
        .then(
            Commands.argument("source", StringArgumentType.word())
                .suggests { _, builder ->
                    ConverterRegistry.ids().forEach { builder.suggest(it) }
                    builder.buildFuture()
                }
                .executes { ctx ->
                    val sender = ctx.source.sender
                    // Lowercased with `Locale.ROOT`, so the lookup key does not depend on the
                    // server's default locale.
                    val sourceId = StringArgumentType.getString(ctx, "source").lowercase(Locale.ROOT)
                    val converter = ConverterRegistry.get(sourceId)
                    if (converter == null) {
                        // Unknown sources get a reply that lists every registered converter id,
                        // separated by commas.
                        messages.send(sender, "import.unknown",
                            "source" to sourceId,
                            "available" to ConverterRegistry.ids().joinToString(", "),
                        )
                        return@executes Command.SINGLE_SUCCESS
                    }
                    // The parent of the absolute data folder is the directory that holds all
                    // plugin folders; for a data folder of `/srv/plugins/Placard` this gives
                    // `/srv/plugins`. It is null only when the data folder is a filesystem root.
                    val pluginsDir = plugin.dataFolder.toPath().toAbsolutePath().parent
                    if (pluginsDir == null) {
                        messages.send(sender, "import.failed", "source" to converter.pluginFolderName)
                        return@executes Command.SINGLE_SUCCESS
                    }
                    // The source directory is the sibling folder named by the converter's
                    // `pluginFolderName`.
                    val sourceDir = pluginsDir.resolve(converter.pluginFolderName)
                    // Sent before the async task starts, so the sender sees this message before
                    // any result.
                    messages.send(sender, "import.started", "source" to converter.pluginFolderName)
                    // Conversion runs off the command thread, and the executor returns
                    // `SINGLE_SUCCESS` right away, before the import finishes.
                    engine.scheduler.runAsync {
                        // Any exception is logged and turned into a result with a single error:
                        // the exception message, or the class's simple name when there is no
                        // message, or an empty string if both are absent.
                        val result = runCatching { converter.convert(sourceDir, engine.dataDir) }.getOrElse { ex ->
                            engine.logger.log(Level.WARNING, "Failed to import from ${converter.pluginFolderName}", ex)
                            ConversionResult(
                                converter.id,
                                errors = listOf(ex.message ?: ex::class.simpleName.orEmpty()),
                            )
                        }
                        // A result with any errors takes the failure branch, and its warnings are
                        // not reported.
                        val deliver: () -> Unit = {
                            if (result.errors.isNotEmpty()) {
                                messages.send(sender, "import.failed", "source" to converter.pluginFolderName)
                                result.errors.forEach { messages.send(sender, "import.error", "message" to it) }
                            } else {
                                // Profiles and holograms are reported as list sizes, while
                                // `importedAnimations` is passed as it is.
                                messages.send(sender, "import.done",
                                    "source" to converter.pluginFolderName,
                                    "profiles" to result.importedProfiles.size,
                                    "holograms" to result.importedHolograms.size,
                                    "animations" to result.importedAnimations,
                                )
                                result.warnings.forEach { messages.send(sender, "import.warning", "message" to it) }
                                // A successful import always ends with the reload hint, after the
                                // warnings.
                                messages.send(sender, "import.reload-hint")
                            }
                        }
                        // Report back on the player's own scheduler when the sender is a player, otherwise globally.
                        val currentPlayer = sender as? Player
                        if (currentPlayer != null) engine.scheduler.runPlayer(currentPlayer.uniqueId, deliver) else engine.scheduler.runGlobal(deliver)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    private fun dumpNode() = Commands.literal("dump")
        .requires { it.sender.hasPermission("placard.command.dump") }
        .executes { ctx ->
            val sender = ctx.source.sender
            // Builds a comma-separated list such as `a(on), b(off)`, with each module's state read
            // from `isEnabled` at call time.
            val modules = engine.modules.loadedModules().joinToString(", ") { module ->
                "${module.id}(${if (engine.modules.isEnabled(module.id)) "on" else "off"})"
            }
            messages.send(sender, "dump.title")
            // The plugin version comes from the plugin metadata, and the Java version comes from
            // the `java.version` system property.
            messages.send(sender, "dump.version",
                "version" to plugin.pluginMeta.version,
                "java" to System.getProperty("java.version"),
            )
            messages.send(sender, "dump.server", "server" to "${Bukkit.getName()} ${Bukkit.getMinecraftVersion()}")
            messages.send(sender, "dump.modules", "modules" to modules)
            // The counts are sizes of each `all()` collection at the moment of the dump.
            messages.send(sender, "dump.counts",
                "viewers" to engine.viewers.all().size,
                "profiles" to engine.profiles.all().size,
                "holograms" to engine.holograms.all().size,
                "icons" to engine.icons.all().size,
            )
            Command.SINGLE_SUCCESS
        }

    /**
     * `/placard maintenance [on|off|toggle]` sets maintenance mode; without an argument, or with an
     * unrecognised one, it flips the current state.
     */
    private fun maintenanceNode() = Commands.literal("maintenance")
        .requires { it.sender.hasPermission("placard.command.maintenance") }
        .executes { ctx ->
            val mgr = motdManager ?: return@executes Command.SINGLE_SUCCESS
            // With no argument the stored maintenance flag is inverted. The reported state comes
            // from `setMaintenance`'s return value, not from the requested one. Without a
            // `motdManager`, both executors do nothing and send no reply.
            val next = mgr.setMaintenance(!mgr.config.maintenance)
            val state = messages.get(if (next) "state.on" else "state.off")
            messages.send(ctx.source.sender, "maintenance.changed", "state" to state)
            Command.SINGLE_SUCCESS
        }
        .then(
            Commands.argument("state", StringArgumentType.word())
                .suggests { _, builder ->
                    builder.suggest("on"); builder.suggest("off"); builder.suggest("toggle")
                    builder.buildFuture()
                }
                .executes { ctx ->
                    val mgr = motdManager ?: return@executes Command.SINGLE_SUCCESS
                    val raw = StringArgumentType.getString(ctx, "state").lowercase(Locale.ROOT)
                    // Accepts the aliases true/enable and false/disable. Any other word, "toggle"
                    // included, inverts the current flag, so a typo such as "of" flips the state.
                    val target = when (raw) {
                        "on", "true", "enable" -> true
                        "off", "false", "disable" -> false
                        else -> !mgr.config.maintenance
                    }
                    // As in the no-argument executor, the state shown to the sender is whatever
                    // `setMaintenance` returns.
                    val next = mgr.setMaintenance(target)
                    val state = messages.get(if (next) "state.on" else "state.off")
                    messages.send(ctx.source.sender, "maintenance.changed", "state" to state)
                    Command.SINGLE_SUCCESS
                },
        )

    private fun debugNode() = Commands.literal("debug")
        .requires { it.sender.hasPermission("placard.command.debug") }
        .executes { ctx ->
            val next = !engine.debugEnabled
            engine.debugEnabled = next
            val state = messages.get(if (next) "state.on" else "state.off")
            messages.send(ctx.source.sender, "debug.changed", "state" to state)
            Command.SINGLE_SUCCESS
        }

    /**
     * Cap on the `/placard preview` template length.
     */
    private companion object {
        /**
         * Measured in characters of the raw template, before it is rendered.
         */
        const val MAX_PREVIEW_LENGTH = 512
    }
}
