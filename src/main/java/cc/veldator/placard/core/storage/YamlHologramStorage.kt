/*
 * Stores hologram definitions as one YAML file per hologram in a single directory. All disk work
 * runs through the scheduler's async path, and each public method returns a CompletableFuture that
 * the task completes. loadAll lists the directory and parses each file through loadFile, which
 * fills in defaults and clamps numeric fields. save writes a definition in block style, and delete
 * removes both extension variants. save and delete pass ids through resolveHologramFile, and
 * condition expressions are stored as text and parsed again through the condition registry on
 * every load.
 */
package cc.veldator.placard.core.storage

import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.scheduler.Scheduler
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.logging.Level
import java.util.logging.Logger
import org.spongepowered.configurate.yaml.NodeStyle
import org.spongepowered.configurate.yaml.YamlConfigurationLoader

class YamlHologramStorage(
    private val hologramsDir: Path,
    private val scheduler: Scheduler,
    private val conditions: ConditionRegistryImpl,
    private val logger: Logger = Logger.getLogger("Placard"),
) : HologramStorage {

    override fun loadAll(): CompletableFuture<List<HologramDefinition>> {
        val future = CompletableFuture<List<HologramDefinition>>()
        scheduler.runAsync {
            // Only a failure to create or list the directory fails the future; a single unreadable
            // or malformed file is logged and skipped, so the result can be shorter than the file
            // count.
            runCatching {
                Files.createDirectories(hologramsDir)
                // The listing is collected inside use so the directory stream is closed before any
                // parsing, and sorting by path gives a stable load order between runs.
                Files.list(hologramsDir).use { stream ->
                    stream.filter {
                        // The extension test is case-sensitive on the path string, so a file named
                        // "a.YML" is not loaded.
                        Files.isRegularFile(it) && (it.toString().endsWith(".yml") || it.toString().endsWith(".yaml"))
                    }
                        .sorted()
                        .toList()
                }.mapNotNull { file ->
                    runCatching { loadFile(file) }
                        .onFailure { logger.log(Level.WARNING, "Failed to load hologram file ${file.fileName}", it) }
                        .getOrNull()
                }
            }.onSuccess(future::complete)
                .onFailure(future::completeExceptionally)
        }
        return future
    }

    override fun save(definition: HologramDefinition): CompletableFuture<Void?> {
        val future = CompletableFuture<Void?>()
        scheduler.runAsync {
            runCatching {
                Files.createDirectories(hologramsDir)
                // save always writes the .yml form, so for id "sign" the target is the directory's
                // sign.yml.
                val file = resolveHologramFile(definition.id)
                // The root comes from createNode rather than load, so whatever the file held
                // before is replaced in full rather than merged.
                val loader = YamlConfigurationLoader.builder()
                    .path(file)
                    .nodeStyle(NodeStyle.BLOCK)
                    .build()
                val root = loader.createNode()
                root.node("id").set(definition.id)
                root.node("view-distance").set(definition.viewDistance)
                // The condition key is written only when an expression exists; on reload a missing
                // key yields a null expression and no evaluator.
                definition.conditionExpression?.let { root.node("condition").set(it) }
                definition.location?.let { loc ->
                    val locNode = root.node("location")
                    locNode.node("world").set(loc.world)
                    locNode.node("x").set(loc.x)
                    locNode.node("y").set(loc.y)
                    locNode.node("z").set(loc.z)
                    locNode.node("yaw").set(loc.yaw)
                    locNode.node("pitch").set(loc.pitch)
                }
                root.node("lines").setList(String::class.java, definition.lines)
                // Click actions are omitted when empty, which loadFile reads back as an empty
                // list; lines are always written, even when empty.
                if (definition.clickActions.isNotEmpty()) {
                    root.node("click-actions").setList(String::class.java, definition.clickActions)
                }
                val style = definition.style
                val styleNode = root.node("style")
                styleNode.node("billboard").set(style.billboard)
                styleNode.node("alignment").set(style.alignment)
                styleNode.node("scale", "x").set(style.scaleX)
                styleNode.node("scale", "y").set(style.scaleY)
                styleNode.node("scale", "z").set(style.scaleZ)
                styleNode.node("translation", "x").set(style.translationX)
                styleNode.node("translation", "y").set(style.translationY)
                styleNode.node("translation", "z").set(style.translationZ)
                styleNode.node("background-color").set(style.backgroundColor)
                styleNode.node("text-opacity").set(style.textOpacity)
                styleNode.node("line-width").set(style.lineWidth)
                styleNode.node("shadow").set(style.shadow)
                styleNode.node("see-through").set(style.seeThrough)
                styleNode.node("default-background").set(style.defaultBackground)
                loader.save(root)
            }.onSuccess { future.complete(null) }
                .onFailure(future::completeExceptionally)
        }
        return future
    }

    override fun delete(id: String): CompletableFuture<Boolean> {
        val future = CompletableFuture<Boolean>()
        scheduler.runAsync {
            runCatching {
                // Both extensions are tried because loadAll accepts either; the result is true if
                // at least one file existed and was removed.
                val deletedYml = Files.deleteIfExists(resolveHologramFile(id, "yml"))
                val deletedYaml = Files.deleteIfExists(resolveHologramFile(id, "yaml"))
                deletedYml || deletedYaml
            }.onSuccess(future::complete)
                .onFailure(future::completeExceptionally)
        }
        return future
    }

    /**
     * Rejects blank ids and ids containing slashes, backslashes or "..", so "../x" fails at the
     * first check. The second check compares normalized absolute paths, so a resolved file must
     * stay inside the storage directory. A failed require throws, which the caller's runCatching
     * turns into an exceptionally completed future.
     */
    private fun resolveHologramFile(id: String, ext: String = "yml"): Path {
        require(id.isNotBlank() && '/' !in id && '\\' !in id && ".." !in id) {
            "Invalid hologram id: $id"
        }
        val base = hologramsDir.toAbsolutePath().normalize()
        val resolved = base.resolve("$id.$ext").normalize()
        require(resolved.startsWith(base)) { "Hologram path escapes storage directory: $id" }
        return resolved
    }

    private fun loadFile(file: Path): HologramDefinition? {
        val loader = YamlConfigurationLoader.builder().path(file).build()
        val root = loader.load()
        // When the id key is missing, the file name minus its last extension is used, so spawn.yml
        // yields the id "spawn"; this id is not passed through resolveHologramFile.
        val id = root.node("id").getString(file.fileName.toString().substringBeforeLast('.')) ?: return null

        // An absent location section gives a hologram with no location. Inside a present section,
        // missing coordinates default to 0, 64 and 0.
        val location = root.node("location").let { loc ->
            if (loc.virtual()) return@let null
            val x = loc.node("x").getDouble(0.0)
            val y = loc.node("y").getDouble(64.0)
            val z = loc.node("z").getDouble(0.0)
            val yaw = loc.node("yaw").getFloat(0.0F)
            val pitch = loc.node("pitch").getFloat(0.0F)
            // Any non-finite coordinate drops the whole location, while non-finite yaw or pitch is
            // only reset to 0.
            if (!x.isFinite() || !y.isFinite() || !z.isFinite()) {
                logger.warning("Skipping non-finite location for hologram '$id'")
                return@let null
            }
            HologramLocation(
                world = loc.node("world").getString("world") ?: "world",
                x = x,
                y = y,
                z = z,
                yaw = if (yaw.isFinite()) yaw else 0.0F,
                pitch = if (pitch.isFinite()) pitch else 0.0F,
            )
        }
        val lines = root.node("lines").getList(String::class.java, emptyList()) ?: emptyList()
        val clickActions = root.node("click-actions").getList(String::class.java, emptyList()) ?: emptyList()
        // Out-of-range values are clamped and non-finite ones reset, so 500 becomes 256, 0 becomes
        // 1 and NaN becomes 48.
        val viewDistance = root.node("view-distance").getDouble(48.0)
            .let { value -> if (value.isFinite()) value.coerceIn(1.0, 256.0) else 48.0 }
        val condExpr = root.node("condition").getString()
        // The expression is parsed only when the key is present, and the raw text is kept so save
        // can write it back unchanged.
        val condition = condExpr?.let { conditions.parse(it) }

        val styleNode = root.node("style")
        // A missing style section gives the default style. A present section fills each missing
        // key separately.
        val style = if (styleNode.virtual()) {
            HologramStyle()
        } else {
            // Scales are clamped to 0.05..64, so 100 becomes 64, and translations to -64..64.
            // Opacity is kept within 0..255 and line width within 1..2000, while the background
            // color is taken as read.
            HologramStyle(
                billboard = styleNode.node("billboard").getString("CENTER") ?: "CENTER",
                alignment = styleNode.node("alignment").getString("CENTER") ?: "CENTER",
                scaleX = finiteFloat(styleNode.node("scale", "x").getFloat(1f), 1f).coerceIn(0.05f, 64f),
                scaleY = finiteFloat(styleNode.node("scale", "y").getFloat(1f), 1f).coerceIn(0.05f, 64f),
                scaleZ = finiteFloat(styleNode.node("scale", "z").getFloat(1f), 1f).coerceIn(0.05f, 64f),
                translationX = finiteFloat(styleNode.node("translation", "x").getFloat(0f), 0f).coerceIn(-64f, 64f),
                translationY = finiteFloat(styleNode.node("translation", "y").getFloat(0f), 0f).coerceIn(-64f, 64f),
                translationZ = finiteFloat(styleNode.node("translation", "z").getFloat(0f), 0f).coerceIn(-64f, 64f),
                backgroundColor = styleNode.node("background-color").getInt(0x40000000),
                textOpacity = styleNode.node("text-opacity").getInt(255).coerceIn(0, 255),
                lineWidth = styleNode.node("line-width").getInt(200).coerceIn(1, 2000),
                shadow = styleNode.node("shadow").getBoolean(false),
                seeThrough = styleNode.node("see-through").getBoolean(false),
                defaultBackground = styleNode.node("default-background").getBoolean(false),
            )
        }

        // Every definition loaded here is marked as coming from config, whatever produced the
        // file.
        return HologramDefinition(
            id = id,
            source = HologramSource.CONFIG,
            location = location,
            lines = lines,
            viewDistance = viewDistance,
            condition = condition,
            conditionExpression = condExpr,
            style = style,
            clickActions = clickActions,
        )
    }

    /**
     * This runs before coerceIn because coerceIn returns NaN unchanged, since NaN compares false
     * against both bounds, so NaN would otherwise reach the style.
     */
    private fun finiteFloat(value: Float, fallback: Float): Float = if (value.isFinite()) value else fallback
}
