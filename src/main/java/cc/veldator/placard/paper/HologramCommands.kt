/*
 * Builds the Brigadier command tree that lets a sender list, create, inspect, edit, teleport to
 * and remove holograms held in the engine's registry. Each edit executor reads its arguments from
 * the command context and hands a transform to updateHologram, or to updateStyle for style fields.
 * That helper swaps the definition in the registry, saves it when it is config-sourced, then calls
 * refreshHologramsNow so each viewer's hologram surface is ticked right away. Create and remove
 * follow the same register-or-unregister, persist, refresh order on their own. Storage calls are
 * asynchronous and only log failures, and problems reach the sender as message keys rather than as
 * a failing command result.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.core.PlacardEngine
import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.logging.Level

/**
 * Brigadier tree for `/hologram`: list, create, edit and remove holograms. Edits update the live
 * registry, persist config-sourced holograms and refresh the hologram surface for every viewer.
 *
 * Permission: `placard.command.hologram`. Tab completion for `<id>` enumerates the registry.
 */
class HologramCommands(
    private val engine: PlacardEngine,
    private val messages: Messages,
) {

    /**
     * Entry point for registration. The requires predicate is checked per source, so a sender
     * without the permission node cannot run any subcommand below it. Each subcommand is attached
     * as a sibling literal under `hologram`.
     */
    fun buildNode(): LiteralArgumentBuilder<CommandSourceStack> =
        Commands.literal("hologram")
            .requires { it.sender.hasPermission("placard.command.hologram") }
            .then(listNode())
            .then(createNode())
            .then(editNode())
            .then(removeNode())

    /**
     * Prints a header with the count, then one entry per registered hologram in the order the
     * registry returns them.
     */
    private fun listNode() = Commands.literal("list")
        .executes { ctx ->
            val all = engine.holograms.all()
            messages.send(ctx.source.sender, "hologram.list-header", "count" to all.size)
            // Holograms with a location show the world and coordinates truncated toward zero by
            // toInt, so x = -3.7 prints as -3. Holograms without one show the engine's
            // `hologram.location-entity` text, or an empty string if that lookup yields null.
            all.forEach { h ->
                val loc = h.location?.let { "${it.world} (${it.x.toInt()}, ${it.y.toInt()}, ${it.z.toInt()})" }
                    ?: engine.messages.get("hologram.location-entity").orEmpty()
                messages.send(ctx.source.sender, "hologram.list-entry",
                    "id" to h.id, "location" to loc)
            }
            // Every branch returns Command.SINGLE_SUCCESS. Errors are reported through messages,
            // not through the command result.
            Command.SINGLE_SUCCESS
        }

    /**
     * Creates a config-sourced hologram with a single line at the player's position. Only players
     * can run it, because the position comes from the sender's own location.
     */
    private fun createNode() = Commands.literal("create")
        .then(
            Commands.argument("id", StringArgumentType.word())
                .then(
                    Commands.argument("text", StringArgumentType.greedyString())
                        .executes { ctx ->
                            val sender = ctx.source.sender as? Player
                            if (sender == null) {
                                messages.send(ctx.source.sender, "player-only"); return@executes Command.SINGLE_SUCCESS
                            }
                            val id = StringArgumentType.getString(ctx, "id")
                            // The id argument is a Brigadier word, which also admits characters
                            // such as '.' and '+'. VALID_ID narrows it, so `a.b` parses but is
                            // rejected here with `hologram.invalid-id`.
                            if (!VALID_ID.matches(id)) {
                                messages.send(sender, "hologram.invalid-id", "id" to id); return@executes Command.SINGLE_SUCCESS
                            }
                            // Greedy string: everything after the id, spaces included, becomes the
                            // single first line.
                            val text = StringArgumentType.getString(ctx, "text")
                            // The hologram is placed 1.5 blocks above the player's feet and keeps
                            // their yaw and pitch; movehere uses the same offset.
                            val loc = sender.location
                            // Marked CONFIG so that updateHologram also persists later edits to
                            // it.
                            val def = HologramDefinition(
                                id = id,
                                source = HologramSource.CONFIG,
                                location = HologramLocation(
                                    world = loc.world.name,
                                    x = loc.x, y = loc.y + 1.5, z = loc.z,
                                    yaw = loc.yaw, pitch = loc.pitch,
                                ),
                                lines = listOf(text),
                            )
                            // The registry holds the new definition before the refresh ticks, so
                            // viewers see it at once; the save only starts an asynchronous write
                            // and is not awaited.
                            engine.holograms.register(def)
                            saveHologram(def)
                            refreshHologramsNow()
                            messages.send(sender, "hologram.created", "id" to id)
                            Command.SINGLE_SUCCESS
                        },
                ),
        )

    /**
     * Groups every edit verb under `/hologram edit <id>`, with the id suggestions being all
     * registered ids sorted alphabetically. Child executors read the id back with
     * StringArgumentType.getString, so each of them must stay nested under this argument.
     */
    private fun editNode() = Commands.literal("edit")
        .then(
            Commands.argument("id", StringArgumentType.word())
                .suggests { _, b ->
                    engine.holograms.all().map { it.id }.sorted().forEach { b.suggest(it) }
                    b.buildFuture()
                }
                .then(
                    Commands.literal("setline")
                        .then(setLineArgument()),
                )
                .then(addLineNode())
                .then(removeLineNode())
                .then(moveHereNode())
                .then(rotationNode())
                .then(viewDistanceNode())
                .then(scaleNode())
                .then(backgroundNode())
                .then(billboardNode())
                .then(alignmentNode())
                .then(opacityNode())
                .then(lineWidthNode())
                .then(shadowNode())
                .then(seeThroughNode())
                .then(defaultBackgroundNode())
                .then(translationNode())
                .then(insertLineNode())
                .then(teleportNode())
                .then(infoNode())
                // Bareword fallback (`/hologram edit <id> <n> <text>` without the `setline` verb).
                .then(setLineArgument()),
        )


    /**
     * Builds the `<line> <text>` branch used both after the `setline` literal and directly after
     * the id. Each call returns a fresh builder, so the two attachments in editNode are separate
     * nodes with the same behavior. Brigadier bounds the 1-based line number to 1..MAX_LINES
     * before the executor runs.
     */
    private fun setLineArgument(): RequiredArgumentBuilder<CommandSourceStack, Int> =
        Commands.argument("line", IntegerArgumentType.integer(1, MAX_LINES))
            .suggests { ctx, b ->
                val id = optionalId(ctx)
                // Suggests 1..n for a hologram with n lines, so 3 lines give 1, 2 and 3. When no
                // hologram is found, or it has zero lines, the count is lifted to 1 so that `1` is
                // still offered.
                repeat((engine.holograms.get(id.orEmpty())?.lines?.size ?: 1).coerceAtLeast(1)) { i ->
                    b.suggest(i + 1)
                }
                b.buildFuture()
            }
            .then(
                Commands.argument("text", StringArgumentType.greedyString())
                    // The line's current content as a suggestion so an edit starts from it instead of blank.
                    .suggests { ctx, b ->
                        val id = optionalId(ctx)
                        // While the text is being typed the line argument may not be parsed yet.
                        // getInteger then throws, and runCatching turns that into null, which
                        // suppresses the suggestion.
                        val lineIdx = runCatching { IntegerArgumentType.getInteger(ctx, "line") - 1 }.getOrNull()
                        val current = if (id != null && lineIdx != null)
                            engine.holograms.get(id)?.lines?.getOrNull(lineIdx)
                        else null
                        if (!current.isNullOrEmpty()) b.suggest(current)
                        b.buildFuture()
                    }
                    .executes { ctx ->
                        val id = StringArgumentType.getString(ctx, "id")
                        // Converted to a 0-based index here; setHologramLine adds one back when it
                        // reports the line.
                        val lineIdx = IntegerArgumentType.getInteger(ctx, "line") - 1
                        val text = StringArgumentType.getString(ctx, "text")
                        // No existence or range check happens here. updateHologram reports unknown
                        // ids, and setHologramLine pads indices past the end.
                        setHologramLine(ctx.source.sender, id, lineIdx, text)
                        Command.SINGLE_SUCCESS
                    },
            )

    /**
     * Appends one line at the end of the hologram.
     */
    private fun addLineNode() =
        Commands.literal("addline")
            .then(
                Commands.argument("text", StringArgumentType.greedyString())
                    .suggests { _, b ->
                        b.suggest("<#9ad1c4>New line</#9ad1c4>")
                        // Offers sample formatting tags plus one `<icon:alias>` prefix per
                        // registered icon, sorted by alias.
                        b.suggest("<gradient:#8fa8ff:#9ad1c4>Title</gradient>")
                        engine.icons.all().map { it.alias }.sorted()
                            .forEach { b.suggest("<icon:$it> ") }
                        b.buildFuture()
                    }
                    .executes { ctx ->
                        val id = StringArgumentType.getString(ctx, "id")
                        val text = StringArgumentType.getString(ctx, "text")
                        // The limit check needs the current line count, so the definition is
                        // fetched here as well as inside updateHologram.
                        val existing = engine.holograms.get(id) ?: run {
                            messages.send(ctx.source.sender, "hologram.unknown", "id" to id)
                            return@executes Command.SINGLE_SUCCESS
                        }
                        // A hologram already at MAX_LINES (64) is refused. At 63 lines one more
                        // append is allowed and brings it to 64.
                        if (existing.lines.size >= MAX_LINES) {
                            messages.send(ctx.source.sender, "hologram.line-limit", "max" to MAX_LINES)
                            return@executes Command.SINGLE_SUCCESS
                        }
                        var newIdx = 0
                        if (updateHologram(ctx.source.sender, id) { d ->
                                d.copy(lines = d.lines + text).also { newIdx = it.lines.size }
                            }
                        ) {
                            messages.send(ctx.source.sender, "hologram.line-added", "line" to newIdx, "id" to id)
                        }
                        Command.SINGLE_SUCCESS
                    },
            )

    /**
     * Deletes one line by its 1-based number, and later lines shift up by one.
     */
    private fun removeLineNode() =
        Commands.literal("removeline")
            .then(
                Commands.argument("line", IntegerArgumentType.integer(1, MAX_LINES))
                    .suggests { ctx, b ->
                        val id = optionalId(ctx)
                        // Same suggestion rule as setline: 1 up to the line count, with at least
                        // one entry.
                        repeat((engine.holograms.get(id.orEmpty())?.lines?.size ?: 1).coerceAtLeast(1)) { i ->
                            b.suggest(i + 1)
                        }
                        b.buildFuture()
                    }
                    .executes { ctx ->
                        val id = StringArgumentType.getString(ctx, "id")
                        // Brigadier already bounds the number to 1..MAX_LINES, but the hologram
                        // may hold fewer lines, hence the indices check below.
                        val lineIdx = IntegerArgumentType.getInteger(ctx, "line") - 1
                        val existing = engine.holograms.get(id) ?: run {
                            messages.send(ctx.source.sender, "hologram.unknown", "id" to id)
                            return@executes Command.SINGLE_SUCCESS
                        }
                        if (lineIdx !in existing.lines.indices) {
                            messages.send(ctx.source.sender, "hologram.line-missing", "line" to lineIdx + 1)
                            return@executes Command.SINGLE_SUCCESS
                        }
                        // filterIndexed keeps every line except the chosen index. Removing the
                        // only line leaves an empty list, which is stored as it is.
                        if (updateHologram(ctx.source.sender, id) { d ->
                                d.copy(lines = d.lines.filterIndexed { i, _ -> i != lineIdx })
                            }
                        ) {
                            messages.send(ctx.source.sender, "hologram.line-removed", "line" to lineIdx + 1, "id" to id)
                        }
                        Command.SINGLE_SUCCESS
                    },
            )

    /**
     * Moves the hologram to the player's current position, replacing the whole location with the
     * same 1.5-block lift that create uses. A hologram that had no location gets one this way.
     */
    private fun moveHereNode() =
        Commands.literal("movehere")
            .executes { ctx ->
                val sender = ctx.source.sender as? Player
                if (sender == null) {
                    messages.send(ctx.source.sender, "player-only"); return@executes Command.SINGLE_SUCCESS
                }
                val id = StringArgumentType.getString(ctx, "id")
                val loc = sender.location
                if (updateHologram(sender, id) { d ->
                        d.copy(location = HologramLocation(
                            world = loc.world.name,
                            x = loc.x, y = loc.y + 1.5, z = loc.z,
                            yaw = loc.yaw, pitch = loc.pitch,
                        ))
                    }
                ) {
                    messages.send(sender, "hologram.moved", "id" to id)
                }
                Command.SINGLE_SUCCESS
            }

    /**
     * Sets yaw and pitch on the hologram's [HologramLocation]. Holograms without a location are
     * left unchanged, and the sender is told the hologram has no location.
     */
    private fun rotationNode() = Commands.literal("rotation")
        .then(
            Commands.argument("yaw", FloatArgumentType.floatArg(-180f, 360f))
                .suggests { _, b -> listOf("0", "90", "180", "-90").forEach { b.suggest(it) }; b.buildFuture() }
                .then(
                    Commands.argument("pitch", FloatArgumentType.floatArg(-90f, 90f))
                        .suggests { _, b -> listOf("0", "45", "-45").forEach { b.suggest(it) }; b.buildFuture() }
                        .executes { ctx ->
                            val id = StringArgumentType.getString(ctx, "id")
                            val yaw = FloatArgumentType.getFloat(ctx, "yaw")
                            val pitch = FloatArgumentType.getFloat(ctx, "pitch")
                            // A hologram without a location is reported under the teleport-failed
                            // key and the command stops. An unknown id passes this check, because
                            // the let yields null rather than true, and updateHologram reports it
                            // instead.
                            if (engine.holograms.get(id)?.let { it.location == null } == true) {
                                messages.send(ctx.source.sender, "hologram.teleport-failed", "id" to id); return@executes Command.SINGLE_SUCCESS
                            }
                            // The transform also guards against a null location and returns the
                            // definition unchanged; that definition is still registered, saved and
                            // refreshed.
                            if (updateHologram(ctx.source.sender, id) { d ->
                                    val loc = d.location ?: return@updateHologram d
                                    d.copy(location = loc.copy(yaw = yaw, pitch = pitch))
                                }
                            ) {
                                messages.send(ctx.source.sender, "hologram.style-set",
                                    "property" to messages.get("hologram.property.rotation"),
                                    "id" to id,
                                    "value" to "$yaw $pitch")
                            }
                            Command.SINGLE_SUCCESS
                        },
                ),
        )


    /**
     * viewDistance is a definition field rather than a style field, so it goes through
     * updateHologram directly. Brigadier rejects values outside 4..256.
     */
    private fun viewDistanceNode() = Commands.literal("viewdistance")
        .then(
            Commands.argument("blocks", DoubleArgumentType.doubleArg(4.0, 256.0))
                .suggests { _, b -> listOf("16", "32", "48", "64", "96").forEach { b.suggest(it) }; b.buildFuture() }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val dist = DoubleArgumentType.getDouble(ctx, "blocks")
                    if (updateHologram(ctx.source.sender, id) { d -> d.copy(viewDistance = dist) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.view-distance"),
                            "id" to id,
                            "value" to dist)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * `scale <x>` alone sets all three axes to the same factor, while `scale <x> <y> <z>` sets
     * them separately. The two-value form has no executor, so `scale 1 2` is incomplete input.
     */
    private fun scaleNode() = Commands.literal("scale")
        .then(
            Commands.argument("x", FloatArgumentType.floatArg(0.1f, 20.0f))
                .suggests { _, b -> listOf("0.5", "1.0", "1.5", "2.0", "3.0").forEach { b.suggest(it) }; b.buildFuture() }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val s = FloatArgumentType.getFloat(ctx, "x")
                    if (updateStyle(ctx.source.sender, id) { it.copy(scaleX = s, scaleY = s, scaleZ = s) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.scale"),
                            "id" to id,
                            "value" to s)
                    }
                    Command.SINGLE_SUCCESS
                }
                .then(
                    Commands.argument("y", FloatArgumentType.floatArg(0.1f, 20.0f))
                        .suggests { _, b -> listOf("0.5", "1.0", "1.5", "2.0").forEach { b.suggest(it) }; b.buildFuture() }
                        .then(
                            Commands.argument("z", FloatArgumentType.floatArg(0.1f, 20.0f))
                                .suggests { _, b -> listOf("0.5", "1.0", "1.5", "2.0").forEach { b.suggest(it) }; b.buildFuture() }
                                .executes { ctx ->
                                    val id = StringArgumentType.getString(ctx, "id")
                                    val sx = FloatArgumentType.getFloat(ctx, "x")
                                    val sy = FloatArgumentType.getFloat(ctx, "y")
                                    val sz = FloatArgumentType.getFloat(ctx, "z")
                                    if (updateStyle(ctx.source.sender, id) { it.copy(scaleX = sx, scaleY = sy, scaleZ = sz) }) {
                                        messages.send(ctx.source.sender, "hologram.style-set",
                                            "property" to messages.get("hologram.property.scale"),
                                            "id" to id,
                                            "value" to "$sx $sy $sz")
                                    }
                                    Command.SINGLE_SUCCESS
                                },
                        ),
                ),
        )

    /**
     * The color is a greedy string, so the whole rest of the input goes to parseArgb.
     */
    private fun backgroundNode() = Commands.literal("background")
        .then(
            Commands.argument("color", StringArgumentType.greedyString())
                .suggests { _, b ->
                    listOf("transparent", "default", "#000000", "#80000000", "#C0101010", "#AA0B132B")
                        .forEach { b.suggest(it) }; b.buildFuture()
                }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val raw = StringArgumentType.getString(ctx, "color")
                    // Bad input stops before any hologram lookup, so a bad color on an unknown id
                    // reports the color, not the id.
                    val argb = parseArgb(raw) ?: run {
                        messages.send(ctx.source.sender, "hologram.background-invalid", "value" to raw); return@executes Command.SINGLE_SUCCESS
                    }
                    if (updateStyle(ctx.source.sender, id) { it.copy(backgroundColor = argb) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.background"),
                            "id" to id,
                            "value" to raw)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * The mode is uppercased before validation, so `center` and `Center` are both accepted and
     * stored as `CENTER`.
     */
    private fun billboardNode() = Commands.literal("billboard")
        .then(
            Commands.argument("mode", StringArgumentType.word())
                .suggests { _, b ->
                    listOf("CENTER", "FIXED", "HORIZONTAL", "VERTICAL").forEach { b.suggest(it) }; b.buildFuture()
                }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val mode = StringArgumentType.getString(ctx, "mode").uppercase()
                    // Anything outside the four names is echoed back in its uppercased form, and
                    // the style is left unchanged.
                    if (mode !in setOf("CENTER", "FIXED", "HORIZONTAL", "VERTICAL")) {
                        messages.send(ctx.source.sender, "hologram.billboard-invalid", "value" to mode); return@executes Command.SINGLE_SUCCESS
                    }
                    if (updateStyle(ctx.source.sender, id) { it.copy(billboard = mode) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.billboard"),
                            "id" to id,
                            "value" to mode)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * Same normalize-then-validate pattern as billboard, with three allowed values.
     */
    private fun alignmentNode() = Commands.literal("alignment")
        .then(
            Commands.argument("align", StringArgumentType.word())
                .suggests { _, b -> listOf("CENTER", "LEFT", "RIGHT").forEach { b.suggest(it) }; b.buildFuture() }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val align = StringArgumentType.getString(ctx, "align").uppercase()
                    if (align !in setOf("CENTER", "LEFT", "RIGHT")) {
                        messages.send(ctx.source.sender, "hologram.alignment-invalid", "value" to align); return@executes Command.SINGLE_SUCCESS
                    }
                    if (updateStyle(ctx.source.sender, id) { it.copy(alignment = align) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.alignment"),
                            "id" to id,
                            "value" to align)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * Text opacity as an integer from 0 to 255, with the bounds enforced by the argument type.
     */
    private fun opacityNode() = Commands.literal("opacity")
        .then(
            Commands.argument("value", IntegerArgumentType.integer(0, 255))
                .suggests { _, b -> listOf("255", "200", "150", "100", "50").forEach { b.suggest(it) }; b.buildFuture() }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val opacity = IntegerArgumentType.getInteger(ctx, "value")
                    if (updateStyle(ctx.source.sender, id) { it.copy(textOpacity = opacity) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.opacity"),
                            "id" to id,
                            "value" to opacity)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * Line width in pixels, limited to 20..1000 by the argument type.
     */
    private fun lineWidthNode() = Commands.literal("linewidth")
        .then(
            Commands.argument("pixels", IntegerArgumentType.integer(20, 1000))
                .suggests { _, b -> listOf("100", "150", "200", "300", "400").forEach { b.suggest(it) }; b.buildFuture() }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val lw = IntegerArgumentType.getInteger(ctx, "pixels")
                    if (updateStyle(ctx.source.sender, id) { it.copy(lineWidth = lw) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.line-width"),
                            "id" to id,
                            "value" to lw)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * The three boolean toggles (shadow, seethrough, defaultbackground) differ only in the style
     * field they set and the property label they report.
     */
    private fun shadowNode() = Commands.literal("shadow")
        .then(
            Commands.argument("enabled", BoolArgumentType.bool())
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val enabled = BoolArgumentType.getBool(ctx, "enabled")
                    if (updateStyle(ctx.source.sender, id) { it.copy(shadow = enabled) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.shadow"),
                            "id" to id,
                            "value" to enabled)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * Same pattern as shadow, setting seeThrough.
     */
    private fun seeThroughNode() = Commands.literal("seethrough")
        .then(
            Commands.argument("enabled", BoolArgumentType.bool())
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val enabled = BoolArgumentType.getBool(ctx, "enabled")
                    if (updateStyle(ctx.source.sender, id) { it.copy(seeThrough = enabled) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.see-through"),
                            "id" to id,
                            "value" to enabled)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * Same pattern as shadow, setting defaultBackground.
     */
    private fun defaultBackgroundNode() = Commands.literal("defaultbackground")
        .then(
            Commands.argument("enabled", BoolArgumentType.bool())
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val enabled = BoolArgumentType.getBool(ctx, "enabled")
                    if (updateStyle(ctx.source.sender, id) { it.copy(defaultBackground = enabled) }) {
                        messages.send(ctx.source.sender, "hologram.style-set",
                            "property" to messages.get("hologram.property.default-background"),
                            "id" to id,
                            "value" to enabled)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    /**
     * Offsets the display by x, y and z, each bounded to -20..20. Unlike scale, all three values
     * are required.
     */
    private fun translationNode() = Commands.literal("translation")
        .then(
            Commands.argument("x", FloatArgumentType.floatArg(-20f, 20f))
                .suggests { _, b -> listOf("0", "0.5", "-0.5").forEach { b.suggest(it) }; b.buildFuture() }
                .then(
                    Commands.argument("y", FloatArgumentType.floatArg(-20f, 20f))
                        .suggests { _, b -> listOf("0", "0.5", "1.0", "-0.5").forEach { b.suggest(it) }; b.buildFuture() }
                        .then(
                            Commands.argument("z", FloatArgumentType.floatArg(-20f, 20f))
                                .suggests { _, b -> listOf("0", "0.5", "-0.5").forEach { b.suggest(it) }; b.buildFuture() }
                                .executes { ctx ->
                                    val id = StringArgumentType.getString(ctx, "id")
                                    val tx = FloatArgumentType.getFloat(ctx, "x")
                                    val ty = FloatArgumentType.getFloat(ctx, "y")
                                    val tz = FloatArgumentType.getFloat(ctx, "z")
                                    if (updateStyle(ctx.source.sender, id) { it.copy(translationX = tx, translationY = ty, translationZ = tz) }) {
                                        messages.send(ctx.source.sender, "hologram.style-set",
                                            "property" to messages.get("hologram.property.translation"),
                                            "id" to id,
                                            "value" to "$tx $ty $tz")
                                    }
                                    Command.SINGLE_SUCCESS
                                },
                        ),
                ),
        )

    /**
     * Inserts text before the given 1-based line, pushing that line and the lines after it down by
     * one.
     */
    private fun insertLineNode() = Commands.literal("insertline")
        .then(
            Commands.argument("line", IntegerArgumentType.integer(1, MAX_LINES))
                .suggests { ctx, b ->
                    val id = optionalId(ctx)
                    // Suggests one position past the end so that appending is offered too, e.g. 3
                    // lines give 1..4, capped at MAX_LINES.
                    val current = engine.holograms.get(id.orEmpty())?.lines?.size ?: 0
                    repeat((current + 1).coerceAtMost(MAX_LINES)) { i -> b.suggest(i + 1) }
                    b.buildFuture()
                }
                .then(
                    Commands.argument("text", StringArgumentType.greedyString())
                        .executes { ctx ->
                            val id = StringArgumentType.getString(ctx, "id")
                            val lineIdx = IntegerArgumentType.getInteger(ctx, "line") - 1
                            val text = StringArgumentType.getString(ctx, "text")
                            val existing = engine.holograms.get(id) ?: run {
                                messages.send(ctx.source.sender, "hologram.unknown", "id" to id); return@executes Command.SINGLE_SUCCESS
                            }
                            // Checked against the current count, so a hologram with 64 lines
                            // refuses any insert, even at a valid position.
                            if (existing.lines.size >= MAX_LINES) {
                                messages.send(ctx.source.sender, "hologram.line-limit", "max" to MAX_LINES)
                                return@executes Command.SINGLE_SUCCESS
                            }
                            var insertedAt = 0
                            if (updateHologram(ctx.source.sender, id) { d ->
                                    val list = d.lines.toMutableList()
                                    insertedAt = lineIdx.coerceIn(0, list.size)
                                    list.add(insertedAt, text)
                                    d.copy(lines = list)
                                }
                            ) {
                                messages.send(ctx.source.sender, "hologram.line-inserted",
                                    "line" to insertedAt + 1, "id" to id)
                            }
                            Command.SINGLE_SUCCESS
                        },
                ),
        )

    /**
     * Teleports the player to the hologram's stored position, including yaw and pitch.
     */
    private fun teleportNode() = Commands.literal("teleport")
        .executes { ctx ->
            val sender = ctx.source.sender as? Player
            if (sender == null) {
                messages.send(ctx.source.sender, "player-only"); return@executes Command.SINGLE_SUCCESS
            }
            val id = StringArgumentType.getString(ctx, "id")
            val loc = engine.holograms.get(id)?.location
            // The stored world name is resolved through Bukkit. A name with no loaded world yields
            // null and is reported with the same key as a missing location or an unknown id.
            val world = loc?.let { Bukkit.getWorld(it.world) }
            if (loc == null || world == null) {
                messages.send(sender, "hologram.teleport-failed", "id" to id); return@executes Command.SINGLE_SUCCESS
            }
            // The future returned by teleportAsync is not awaited, so the confirmation below is
            // sent without regard to the teleport's outcome.
            sender.teleportAsync(Location(world, loc.x, loc.y, loc.z, loc.yaw, loc.pitch))
            messages.send(sender, "hologram.teleported", "id" to id)
            Command.SINGLE_SUCCESS
        }

    /**
     * Shows the [HologramStyle], view distance and line count of one hologram.
     */
    private fun infoNode() = Commands.literal("info")
        .executes { ctx ->
            val id = StringArgumentType.getString(ctx, "id")
            val h = engine.holograms.get(id) ?: run {
                messages.send(ctx.source.sender, "hologram.unknown", "id" to id); return@executes Command.SINGLE_SUCCESS
            }
            val s = h.style
            // The output is split across separate message keys for title, style, colors and size.
            messages.send(ctx.source.sender, "hologram.info.title", "id" to h.id)
            messages.send(ctx.source.sender, "hologram.info.style",
                "billboard" to s.billboard,
                "alignment" to s.alignment,
                "scale" to "${s.scaleX},${s.scaleY},${s.scaleZ}")
            // A background of 0, which parseArgb returns for `transparent`, prints as
            // `transparent`. Any other value prints as eight uppercase hex digits, so 0xFF112233
            // becomes `#FF112233`; negative Ints are covered because %X formats their
            // two's-complement bits.
            messages.send(ctx.source.sender, "hologram.info.colors",
                "background" to (if (s.backgroundColor == 0) "transparent"
                else "#%08X".format(s.backgroundColor)),
                "opacity" to s.textOpacity,
                "shadow" to s.shadow,
                "see-through" to s.seeThrough)
            messages.send(ctx.source.sender, "hologram.info.size",
                "line-width" to s.lineWidth,
                "view-distance" to h.viewDistance,
                "lines" to h.lines.size)
            Command.SINGLE_SUCCESS
        }

    /**
     * Remove has its own id argument and suggestion provider, separate from edit's.
     */
    private fun removeNode() = Commands.literal("remove")
        .then(
            Commands.argument("id", StringArgumentType.word())
                .suggests { _, b ->
                    engine.holograms.all().map { it.id }.sorted().forEach { b.suggest(it) }
                    b.buildFuture()
                }
                .executes { ctx ->
                    val id = StringArgumentType.getString(ctx, "id")
                    val existing = engine.holograms.get(id)
                    // unregister must also report success. If it returns false, the sender gets
                    // the unknown-hologram message instead.
                    if (existing != null && engine.holograms.unregister(id)) {
                        // Only config-sourced holograms are deleted from storage; other sources
                        // are dropped from the registry only.
                        if (existing.source == HologramSource.CONFIG) {
                            // The delete is asynchronous and a failure is only logged; the `false`
                            // just gives the future a value of the right type. The success message
                            // does not wait for it.
                            engine.hologramStorage.delete(id).exceptionally { err ->
                                engine.logger.log(Level.WARNING, "Failed to delete hologram '$id'", err); false
                            }
                        }
                        refreshHologramsNow()
                        messages.send(ctx.source.sender, "hologram.removed", "id" to id)
                    } else {
                        messages.send(ctx.source.sender, "hologram.unknown", "id" to id)
                    }
                    Command.SINGLE_SUCCESS
                },
        )

    // ─── shared mutators ────────────────────────────────────

    /**
     * Look up `id`, run [transform], register the new definition, persist it if it is
     * config-sourced, and refresh the surface's entities. Returns `false` and messages the sender
     * if the id is unknown.
     */
    private fun updateHologram(
        sender: CommandSender,
        id: String,
        transform: (HologramDefinition) -> HologramDefinition,
    ): Boolean {
        // An unknown id ends here with the message, so callers only send their own success text
        // when true comes back.
        val existing = engine.holograms.get(id) ?: run {
            messages.send(sender, "hologram.unknown", "id" to id); return false
        }
        // The transform receives the registry's current definition, which may differ from any copy
        // the caller fetched earlier for its checks.
        val updated = transform(existing)
        engine.holograms.register(updated)
        // Holograms from other sources are changed in memory only.
        if (updated.source == HologramSource.CONFIG) saveHologram(updated)
        refreshHologramsNow()
        // True means the registry was updated. The asynchronous save may still fail afterwards,
        // and that failure is only logged.
        return true
    }

    private fun saveHologram(definition: HologramDefinition) {
        // Fire-and-forget: exceptionally logs the error and returns null to complete the future,
        // and no caller waits on it.
        engine.hologramStorage.save(definition).exceptionally { err ->
            engine.logger.log(Level.WARNING, "Failed to save hologram '${definition.id}'", err); null
        }
    }

    /**
     * Apply a [HologramStyle] transform to the hologram's style through [updateHologram].
     */
    private fun updateStyle(
        sender: CommandSender,
        id: String,
        transform: (HologramStyle) -> HologramStyle,
    ): Boolean = updateHologram(sender, id) { d -> d.copy(style = transform(d.style)) }

    /** "transparent" / "default" / `#RRGGBB` / `#AARRGGBB` → ARGB packed Int, null on bad input. */
    private fun parseArgb(raw: String): Int? = when {
        // Keywords are matched without regard to case, so `Transparent` also works.
        raw.equals("transparent", ignoreCase = true) -> 0
        // `default` maps to a fixed packed constant instead of going through hex parsing.
        raw.equals("default", ignoreCase = true) -> 0x4000_0000
        else -> {
            // The leading '#' is optional, so `112233` and `#112233` parse alike.
            val hex = raw.removePrefix("#")
            // Any length other than 6 or 8 digits, such as `#12345`, falls through to null.
            when (hex.length) {
                // Six digits get a full alpha byte: `#112233` gives 0x112233, which OR 0xFF000000
                // makes 0xFF112233, narrowed to a negative Int.
                6 -> hex.toLongOrNull(16)?.let { (0xFF00_0000L or it).toInt() }
                // Eight digits are read as AARRGGBB and narrowed with toInt, so values of
                // 0x80000000 and above become negative Ints with the same bits. Non-hex text makes
                // toLongOrNull return null.
                8 -> hex.toLongOrNull(16)?.toInt()
                else -> null
            }
        }
    }

    /**
     * Replaces one line, padding with empty strings when the index lies past the end.
     */
    private fun setHologramLine(sender: CommandSender, id: String, lineIdx: Int, text: String) {
        if (updateHologram(sender, id) { d ->
                val updatedLines = d.lines.toMutableList()
                // Lines [a] with lineIdx 2 are padded to [a, "", ""], then index 2 is set, giving
                // [a, "", text]. Because the line argument is capped at MAX_LINES, the padding
                // never goes past 64 entries.
                while (updatedLines.size <= lineIdx) updatedLines.add("")
                updatedLines[lineIdx] = text
                d.copy(lines = updatedLines)
            }) {
            messages.send(sender, "hologram.line-updated", "line" to lineIdx + 1, "id" to id)
        }
    }

    /**
     * Suggestion providers can run before `id` has been parsed. getString then throws, and
     * runCatching turns that into null.
     */
    private fun optionalId(ctx: CommandContext<CommandSourceStack>): String? =
        runCatching { StringArgumentType.getString(ctx, "id") }.getOrNull()

    /** Refresh tracked holograms without waiting for the normal surface loop. */
    private fun refreshHologramsNow() {
        // If no surface is registered under `hologram`, nothing is refreshed.
        val surface = engine.surface("hologram") ?: return
        // Each viewer's tick is handed to the scheduler through runPlayer with that viewer's uuid,
        // rather than called directly on the command's thread.
        engine.viewers.all().forEach { viewer ->
            engine.scheduler.runPlayer(viewer.uuid) { surface.tick(viewer) }
        }
    }

    /**
     * Shared limits for ids and line counts.
     */
    private companion object {
        /**
         * Ids are 1 to 48 letters, digits, underscores or hyphens, anchored at both ends. Only
         * create checks it, so edit and remove accept whatever id the registry holds.
         */
        val VALID_ID = Regex("^[a-zA-Z0-9_-]{1,48}$")
        /** Upper bound on hologram lines. */
        const val MAX_LINES = 64
    }

}
