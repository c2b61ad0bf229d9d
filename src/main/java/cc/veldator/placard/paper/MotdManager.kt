/*
 * Answers server-list pings with a configurable MOTD, player counts, hover lines, version text and
 * icon, all driven by motd.yml. reload loads the config and then the PNG icons from the motd-icons
 * folder. onServerListPing reads that state for each ping. It either renders the maintenance
 * screen or picks a weighted entry and falls back to global settings for anything the entry leaves
 * unset. Text goes through deserializeMotd, which turns ampersand codes and %name% placeholders
 * into MiniMessage tags and resolves the ph, icon and sprite tags for the ping's context. Legacy
 * string fields are serialized with the section sign, and sprites there are replaced by their
 * fallbacks.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.text.LegacyToMiniMessage
import com.destroystokyo.paper.event.server.PaperServerListPingEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.roundToInt
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration
import net.kyori.adventure.text.ObjectComponent
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.`object`.ObjectContents
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.util.CachedServerIcon

/**
 * Custom MOTD pipeline driven by `motd.yml`.
 */
class MotdManager(
    private val dataDir: Path,
    private val engine: PlacardEngine,
    private val logger: Logger,
) : Listener {

    /**
     * Values that the tag resolvers insert for one ping. The handler always passes the real server
     * version and TPS, so the defaults apply only where a context is built without them.
     */
    data class MotdPingContext(
        val online: Int,
        val maxPlayers: Int,
        val supportsSprites: Boolean,
        val serverVersion: String = "1.21.11",
        val tps: String = "20.0",
    )

    private val miniMessage = MiniMessage.miniMessage()
    /**
     * Serializer for the version and hover strings, which take section-sign legacy text rather
     * than components.
     */
    private val legacySection = LegacyComponentSerializer.builder().character('\u00a7').build()

    /**
     * The whole config object is swapped at once and never mutated, so readers see either the old
     * or the new config and never a mix.
     */
    @Volatile
    var config: MotdConfig = MotdConfig()
        private set

    /**
     * Keyed by the lowercased file name including the extension, so a config icon spec must name
     * it like "logo.png".
     */
    @Volatile
    private var iconCache: Map<String, CachedServerIcon> = emptyMap()

    /**
     * Same icons as iconCache, in sorted file-name order, used for random picks.
     */
    @Volatile
    private var iconList: List<CachedServerIcon> = emptyList()

    /**
     * Set to false once the server reports that TPS is unsupported, so later pings skip the call.
     */
    @Volatile
    private var tpsSupported: Boolean = true

    fun reload() {
        // If loading fails, the method returns before any assignment, so the previous config and
        // icons stay active.
        val loaded = runCatching {
            MotdConfig.loadOrCreate(dataDir)
        }.onFailure { err ->
            logger.log(Level.WARNING, "Failed to load motd.yml", err)
        }.getOrNull() ?: return

        config = loaded
        // Icons are reloaded after the config, so a reload also picks up added or removed PNG
        // files.
        loadIcons()
    }

    /** Toggle maintenance in-memory and persist the flag to motd.yml (async). */
    fun setMaintenance(enabled: Boolean): Boolean {
        // The in-memory flag changes at once, so the next ping already sees it. Only the write to
        // motd.yml waits for the async task, and a failed save is just logged.
        config = config.copy(maintenance = enabled)
        engine.scheduler.runAsync {
            runCatching { MotdConfig.saveMaintenanceFlag(dataDir, enabled) }
                .onFailure { err -> logger.log(Level.WARNING, "Failed to save maintenance state to motd.yml", err) }
        }
        return enabled
    }

    private fun loadIcons() {
        val iconsDir = dataDir.resolve("motd-icons")
        // A missing folder clears both icon collections, so icons from an earlier reload are not
        // kept.
        if (!Files.isDirectory(iconsDir)) {
            iconCache = emptyMap()
            iconList = emptyList()
            return
        }

        val map = mutableMapOf<String, CachedServerIcon>()
        // A failure while listing the folder leaves whatever was loaded up to that point. A bad
        // single file is logged and skipped.
        runCatching {
            Files.list(iconsDir).use { stream ->
                stream.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".png", ignoreCase = true) }
                    .sorted()
                    .forEach { file ->
                        runCatching {
                            val icon = Bukkit.loadServerIcon(file.toFile())
                            map[file.fileName.toString().lowercase(Locale.ROOT)] = icon
                        }.onFailure { err ->
                            logger.log(
                                Level.WARNING,
                                "Failed to load MOTD icon '" + file.fileName + "' (must be 64x64 PNG)",
                                err,
                            )
                        }
                    }
            }
        }
        // The map is built locally and published in one step, so a concurrent ping never sees a
        // half-filled cache.
        iconCache = map
        iconList = map.values.toList()
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun onServerListPing(event: PaperServerListPingEvent) {
        // The handler reads config once, so a reload during this ping cannot change settings
        // halfway through.
        val cfg = config
        if (!cfg.enabled) return

        // Clients below this protocol cannot show sprite objects, so icon tags render their text
        // fallbacks for them.
        val supportsSprites = event.client.protocolVersion >= PROTOCOL_1_21_9
        // Fake players are added and the sum is clamped: 3 real players with fakePlayersAdd -5
        // show as 0.
        val online = (event.numPlayers + cfg.fakePlayersAdd).coerceAtLeast(0)
        // justXMore wins over a fixed maximum. With 10 online and justXMore 1 the maximum shows as
        // 11. A negative configured maxPlayers keeps the server's value.
        val maxPlayers = when {
            cfg.justXMore > 0 -> online + cfg.justXMore
            cfg.maxPlayers >= 0 -> cfg.maxPlayers
            else -> event.maxPlayers
        }

        event.numPlayers = online
        event.maxPlayers = maxPlayers
        if (cfg.hidePlayers) event.setHidePlayers(true)

        val ctx = MotdPingContext(
            online = online,
            maxPlayers = maxPlayers,
            supportsSprites = supportsSprites,
            serverVersion = Bukkit.getMinecraftVersion(),
            tps = formatTps(),
        )

        // Maintenance returns early, so weighted entries and the normal version settings never
        // apply while it is on.
        if (cfg.maintenance) {
            val maintenance = cfg.maintenanceMotd
            event.motd(renderTwoLines(maintenance.line1, maintenance.line2, ctx))
            event.setVersion(renderLegacy(maintenance.versionText, ctx))
            // A protocol of -1 makes the client show the version text.
            event.protocolVersion = -1
            if (!cfg.hidePlayers && maintenance.hover.isNotEmpty()) {
                applyHover(event, maintenance.hover, ctx)
            }
            // The maintenance icon falls back to the global icon when unset.
            resolveIcon(maintenance.icon ?: cfg.icon)?.let { event.setServerIcon(it) }
            return
        }

        val entry = pickEntry(cfg.entries)
        // With no entries, the server's own MOTD is left unchanged.
        entry?.let { event.motd(renderTwoLines(it.line1, it.line2, ctx)) }

        // Hover lines are sent as fake listed players.
        val hover = entry?.hover ?: cfg.hover
        if (!cfg.hidePlayers && hover.isNotEmpty()) {
            applyHover(event, hover, ctx)
        }

        // An entry's version block replaces the global one as a whole, including its enabled flag.
        val version = entry?.version ?: cfg.version
        if (version.enabled) {
            event.setVersion(renderLegacy(version.text, ctx))
            if (version.forceShow) {
                event.protocolVersion = -1
            }
        }

        // An unknown or blank icon spec leaves the server's default icon in place.
        resolveIcon(entry?.icon ?: cfg.icon)?.let { event.setServerIcon(it) }
    }

    /**
     * Weighted random choice. With weights 3 and 1 the roll is 0 to 3. A roll of 2 gives 2 - 3 =
     * -1, so the first entry is picked. A roll of 3 gives 0 and then -1, so the second is picked.
     */
    private fun pickEntry(entries: List<MotdEntry>): MotdEntry? {
        if (entries.isEmpty()) return null
        if (entries.size == 1) return entries[0]

        val totalWeight = entries.sumOf { it.weight }
        // If all weights are zero or negative, nextInt would throw, so the first entry is used
        // instead.
        if (totalWeight <= 0) return entries[0]

        var roll = ThreadLocalRandom.current().nextInt(totalWeight)
        for (entry in entries) {
            roll -= entry.weight
            if (roll < 0) return entry
        }
        // Reached only when negative weights keep the roll from going below zero.
        return entries.last()
    }

    private fun resolveIcon(spec: String?): CachedServerIcon? {
        if (spec.isNullOrBlank()) return null
        // "random" picks evenly among all loaded icons, and returns null if none loaded.
        if (spec.equals("random", ignoreCase = true)) {
            val list = iconList
            if (list.isEmpty()) return null
            return list[ThreadLocalRandom.current().nextInt(list.size)]
        }
        return iconCache[spec.lowercase(Locale.ROOT)]
    }

    /**
     * Replaces the real player sample with one entry per hover line. The UUIDs 0/1, 0/2 and so on
     * give each line a distinct id.
     */
    private fun applyHover(event: PaperServerListPingEvent, lines: List<String>, ctx: MotdPingContext) {
        val listed = event.listedPlayers
        listed.clear()
        for (i in lines.indices) {
            val component = renderLegacy(lines[i], ctx)
            listed.add(PaperServerListPingEvent.ListedPlayerInfo(component, UUID(0L, (i + 1).toLong())))
        }
    }

    private fun renderTwoLines(line1: String, line2: String, ctx: MotdPingContext): Component {
        val first = renderLine(line1, ctx)
        if (line2.isEmpty()) return first

        return Component.join(JoinConfiguration.newlines(), first, renderLine(line2, ctx))
    }

    /** Renders one motd line, honoring a `<center>...</center>` marker (best-effort pixel centering). */
    internal fun renderLine(raw: String, ctx: MotdPingContext): Component {
        // Centering needs the whole trimmed line wrapped in the tags. Otherwise the raw text is
        // used unchanged, tags included.
        val trimmed = raw.trim()
        val centered = trimmed.startsWith("<center>", ignoreCase = true) &&
            trimmed.endsWith("</center>", ignoreCase = true)
        // Strips the 8 characters of "<center>" and the 9 of "</center>". "<center></center>"
        // leaves an empty body.
        val body = if (centered) trimmed.substring(8, trimmed.length - 9) else raw
        val content = deserializeMotd(body, ctx)

        if (!centered) return content

        val spaces = computeCenterSpaces(content)
        if (spaces <= 0) return content
        return Component.text(" ".repeat(spaces)).append(content)
    }

    /**
     * Renders to a section-sign string for fields that accept only plain legacy text, the version
     * text and hover lines.
     */
    private fun renderLegacy(raw: String, ctx: MotdPingContext): String {
        // Legacy text fields cannot show sprites, so icons render their fallback.
        val resolved = deserializeMotd(raw, ctx.copy(supportsSprites = false))
        return legacySection.serialize(resolved)
    }

    internal fun deserializeMotd(raw: String, ctx: MotdPingContext): Component {
        var text = raw
        // Ampersand codes are converted before placeholders, so a placeholder value cannot be read
        // as a color code.
        if (engine.mainConfig.legacyAmpersandSupport) {
            text = LegacyToMiniMessage.convert(text)
        }

        // "%online%" becomes "<ph:online>". Names can contain only letters, digits and _ . : -,
        // and anything else stays literal.
        text = PERCENT_PH.replace(text) { "<ph:${it.groupValues[1]}>" }
        return miniMessage.deserialize(text, buildResolver(ctx))
    }

    private fun buildResolver(ctx: MotdPingContext): TagResolver = TagResolver.builder()
        .resolver(TagResolver.resolver("ph") { args, _ -> resolvePlaceholder(args, ctx) })
        .resolver(TagResolver.resolver("icon") { args, _ -> resolveMotdIcon(args, ctx) })
        .resolver(TagResolver.resolver("sprite") { args, _ -> resolveInlineSprite(args, ctx) })
        .build()

    /**
     * Keys are lowercased, so %ONLINE% works. Unknown keys and an empty tag insert nothing.
     */
    private fun resolvePlaceholder(args: ArgumentQueue, ctx: MotdPingContext): Tag {
        if (!args.hasNext()) return Tag.selfClosingInserting(Component.empty())

        val key = args.pop().value().lowercase(Locale.ROOT)
        val value = when (key) {
            "online" -> ctx.online.toString()
            "max_players", "max" -> ctx.maxPlayers.toString()
            "tps" -> ctx.tps
            "version" -> ctx.serverVersion
            else -> ""
        }
        return Tag.selfClosingInserting(Component.text(value))
    }

    private fun resolveMotdIcon(args: ArgumentQueue, ctx: MotdPingContext): Tag {
        if (!args.hasNext()) return Tag.selfClosingInserting(Component.empty())

        val alias = args.pop().value()
        // The alias is looked up as written. An unknown alias inserts nothing rather than failing
        // the line.
        val definition = engine.icons[alias] ?: return Tag.selfClosingInserting(Component.empty())

        // Only sprite definitions on clients that support sprites become objects. Everything else,
        // including sprites with invalid keys, falls back to the definition's MiniMessage text.
        if (definition is IconDefinition.Sprite && ctx.supportsSprites) {
            val atlasKey = parseKeyOrNull(definition.atlas)
                ?: return Tag.selfClosingInserting(miniMessage.deserialize(definition.fallback))
            val spriteKey = parseKeyOrNull(definition.sprite)
                ?: return Tag.selfClosingInserting(miniMessage.deserialize(definition.fallback))
            return Tag.selfClosingInserting(
                Component.`object`(ObjectContents.sprite(atlasKey, spriteKey)).color(NamedTextColor.WHITE),
            )
        }

        return Tag.selfClosingInserting(miniMessage.deserialize(definition.fallback))
    }

    private fun resolveInlineSprite(args: ArgumentQueue, ctx: MotdPingContext): Tag {
        if (!args.hasNext()) return Tag.selfClosingInserting(Component.empty())

        // All arguments are consumed before the support check. On old clients the tag then inserts
        // nothing, with no fallback.
        val segments = buildList {
            while (args.hasNext()) {
                add(args.pop().value())
            }
        }
        if (!ctx.supportsSprites) return Tag.selfClosingInserting(Component.empty())

        val atlas: String
        val sprite: String
        // One segment uses the blocks atlas. Two give atlas and sprite. Three make the first two
        // the atlas key. Four or more build both keys from the first four and ignore the rest.
        when (segments.size) {
            1 -> {
                atlas = "minecraft:blocks"
                sprite = segments[0]
            }
            2 -> {
                atlas = segments[0]
                sprite = segments[1]
            }
            3 -> {
                atlas = "${segments[0]}:${segments[1]}"
                sprite = segments[2]
            }
            else -> {
                atlas = "${segments[0]}:${segments[1]}"
                sprite = "${segments[2]}:${segments[3]}"
            }
        }

        val atlasKey = parseKeyOrNull(atlas) ?: return Tag.selfClosingInserting(Component.empty())
        val spriteKey = parseKeyOrNull(sprite) ?: return Tag.selfClosingInserting(Component.empty())
        return Tag.selfClosingInserting(
            Component.`object`(ObjectContents.sprite(atlasKey, spriteKey)).color(NamedTextColor.WHITE),
        )
    }

    /**
     * Key.key throws on invalid characters, so a malformed key becomes null and the caller inserts
     * empty or fallback text.
     */
    private fun parseKeyOrNull(raw: String): Key? = runCatching { Key.key(raw) }.getOrNull()

    private fun formatTps(): String {
        if (!tpsSupported) return "20.0"
        try {
            // The first value is the shortest TPS average. It is clamped to 0 to 20 and shown with
            // one decimal, so 19.96 prints as "20.0".
            val tps = Bukkit.getTPS().firstOrNull() ?: return "20.0"
            return String.format(Locale.ROOT, "%.1f", tps.coerceIn(0.0, 20.0))
        } catch (_: UnsupportedOperationException) {
            tpsSupported = false
            return "20.0"
        } catch (_: Throwable) {
            // Any other failure gives "20.0" for this ping only, without disabling later calls.
            return "20.0"
        }
    }

    /** Best-effort pixel width to center one client font line (usable width 270px, 4px per space). */
    private fun computeCenterSpaces(component: Component): Int {
        val width = computePixelWidth(component, false)
        if (width <= 0) return 0

        // With a text width of 150, available is 120, so half of that divided by 4 gives 15
        // leading spaces. Lines at or over 270px get none.
        val available = MOTD_PIXEL_WIDTH - width
        if (available <= 0) return 0

        return ((available / 2.0) / SPACE_WIDTH).roundToInt().coerceAtLeast(0)
    }

    private fun computePixelWidth(component: Component, inheritedBold: Boolean): Int {
        // Bold that is not set on a component is taken from its parent, so a child of a bold
        // parent is measured as bold.
        val bold = when (component.decoration(TextDecoration.BOLD)) {
            TextDecoration.State.TRUE -> true
            TextDecoration.State.FALSE -> false
            else -> inheritedBold
        }

        // Each character costs its glyph width plus 1px spacing, plus 1px more when bold, except
        // spaces. "Hi" measures 6 + 2 = 8px, or 10px bold. Sprite objects count as a fixed 9px,
        // and other component types as 0.
        var width = when (component) {
            is TextComponent -> component.content().sumOf { ch ->
                charWidth(ch) + 1 + if (bold && ch != ' ') 1 else 0
            }
            is ObjectComponent -> 9
            else -> 0
        }

        for (child in component.children()) {
            width += computePixelWidth(child, bold)
        }
        return width
    }

    /**
     * Approximate glyph widths for the client font. Characters not listed, including non-Latin
     * ones, count as 5px.
     */
    private fun charWidth(ch: Char): Int = when (ch) {
        ' ', '"', 'I', '[', ']', 't' -> 3
        '!', '\'', ',', '.', ':', ';', 'i', '|' -> 1
        '(', ')', '<', '>', 'f', 'k', '{', '}' -> 4
        '@', '~' -> 6
        '`', 'l' -> 2
        else -> 5
    }

    companion object {
        /**
         * Protocol threshold compared with the pinging client's version to decide sprite support.
         */
        const val PROTOCOL_1_21_9 = 773
        private const val MOTD_PIXEL_WIDTH = 270
        private const val SPACE_WIDTH = 4.0
        private val PERCENT_PH = Regex("%([a-zA-Z0-9_.:-]+)%")
    }
}
