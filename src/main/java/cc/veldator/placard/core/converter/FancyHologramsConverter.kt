/*
 * Converts FancyHolograms data into Placard hologram YAML files. `convert` first gathers raw
 * hologram nodes through `collectHologramNodes`, from one `holograms.yml` map and from
 * per-hologram files. For each entry it resolves the node that holds the settings, skips entries
 * that are not TEXT or that lack a usable location, and builds a new root through `ConverterYaml`
 * containing the id, view distance, optional condition, location, lines and style. Problems go
 * into a warnings list that is deduplicated before returning. Imported ids come from the file
 * names that `uniqueTargetPath` returns, not from the source ids.
 */
package cc.veldator.placard.core.converter

import org.spongepowered.configurate.ConfigurationNode
import java.nio.file.Files
import java.nio.file.Path

/**
 * Converter for FancyHolograms.
 *
 * Supported:
 * - `text` lines
 * - `location`, `yaw`, `pitch`
 * - `visibility_distance`
 * - billboard, alignment, scale, translation, background, shadow, see_through, line width
 * - permission-needed visibility => `permission:<node>` condition
 *
 * Dropped (warnings):
 * - non-TEXT hologram types => we only import TEXT entries.
 * - linkedNpc => warning, position inherited as static coordinates.
 * - MANUAL visibility => warning, imported as always visible.
 */
class FancyHologramsConverter : PluginConverter {
    override val id = "fancyholograms"
    override val pluginFolderName = "FancyHolograms"

    override fun convert(sourceDir: Path, targetDataDir: Path): ConversionResult {
        val warnings = mutableListOf<String>()
        val entries = collectHologramNodes(sourceDir, warnings)
        // With no entries, only errors are returned (the files that failed to load, else not found)
        // and the target directory is never created.
        if (entries.isEmpty()) {
            return ConversionResult(
                source = id,
                errors = warnings.ifEmpty { listOf("No FancyHolograms holograms.yml or holograms/*.yml found in ${sourceDir.toAbsolutePath()}") },
            )
        }

        val imported = mutableListOf<String>()
        val targetDir = targetDataDir.resolve("holograms")
        Files.createDirectories(targetDir)

        entries.forEach { (rawId, raw) ->
            val baseId = ConverterYaml.sanitizeId(rawId)
            // Uses the `data` child when it exists and is a map, and otherwise the entry itself.
            // For example, a flat entry or one whose `data` is a scalar reads its settings from
            // `raw`.
            val data = (if (!raw.node("data").virtual()) raw.node("data") else raw)
                .takeIf { it.isMap }
                ?: raw

            // A top-level type wins over one under data. A missing type counts as TEXT, and
            // upper-casing lets "text" pass.
            val type = (raw.node("type").string
                ?: data.node("type").string
                ?: "TEXT").uppercase()
            if (type != "TEXT") {
                warnings += "FancyHolograms '$baseId' has type '$type'; Placard only supports TEXT holograms (skipped)."
                return@forEach
            }

            // Location is looked up under data first, then on the raw entry.
            val location = if (!data.node("location").virtual()) data.node("location") else raw.node("location")
            if (location.virtual()) {
                warnings += "FancyHolograms '$baseId' has no location (skipped)."
                return@forEach
            }
            // Missing axes take the defaults, so y becomes 64. The finiteness check below catches
            // NaN or infinite values that parse as doubles.
            val world = location.node("world").getString("world") ?: "world"
            val x = location.node("x").getDouble(0.0)
            val y = location.node("y").getDouble(64.0)
            val z = location.node("z").getDouble(0.0)
            if (!x.isFinite() || !y.isFinite() || !z.isFinite()) {
                warnings += "FancyHolograms '$baseId' has non-numeric coordinates (skipped)."
                return@forEach
            }

            val linkedNpc = data.node("linkedNpc").string
                ?: data.node("linkedNpcName").string
            // A linked NPC only produces a warning. The stored coordinates are still used.
            if (!linkedNpc.isNullOrBlank()) {
                warnings += "FancyHolograms '$baseId': linkedNpc ('$linkedNpc') is not supported in Placard (imported at static coordinates)."
            }

            // A missing text list yields an empty list, and the hologram is still written with no
            // lines.
            val texts = data.node("text").getList(String::class.java, emptyList()) ?: emptyList()
            val outPath = ConverterYaml.uniqueTargetPath(targetDir, baseId, "fh")
            // Strips the extension from the chosen file name, so the `id` field always matches the
            // written file.
            val finalId = outPath.fileName.toString().substringBeforeLast('.')
            val root: ConfigurationNode = ConverterYaml.newRoot(outPath)

            root.node("id").set(finalId)
            // Non-positive or non-finite distances fall back to 48. For example, 0 becomes 48,
            // while 32.5 is kept.
            root.node("view-distance").set(data.node("visibility_distance").getDouble(48.0).takeIf { it > 0 && it.isFinite() } ?: 48.0)

            // visibility: PERMISSION_NEEDED => permission condition, MANUAL is unsupported
            val visibility = data.node("visibility").getString("ALL")?.uppercase()
            // Any value other than these two, including ALL, writes no condition. The permission
            // node uses the sanitized source id, not `finalId`.
            when (visibility) {
                "PERMISSION_NEEDED" -> {
                    root.node("condition").set("permission:fancyholograms.viewhologram.$baseId")
                }
                "MANUAL" -> {
                    warnings += "FancyHolograms '$baseId': visibility 'MANUAL' is not supported in Placard (defaulted to always visible)."
                }
            }

            val yaw = location.node("yaw").getFloat(0.0f)
            val pitch = location.node("pitch").getFloat(0.0f)
            root.node("location", "world").set(world)
            root.node("location", "x").set(x)
            root.node("location", "y").set(y)
            root.node("location", "z").set(z)
            // A non-finite yaw or pitch is replaced with 0 instead of skipping the hologram.
            root.node("location", "yaw").set(if (yaw.isFinite()) yaw else 0f)
            root.node("location", "pitch").set(if (pitch.isFinite()) pitch else 0f)

            root.node("lines").setList(String::class.java, texts)

            // map style
            val style = root.node("style")
            val billboard = (data.node("billboard").getString("CENTER") ?: "CENTER").uppercase()
            // Values outside the allowed set become CENTER. Since they are upper-cased first,
            // "vertical" is accepted.
            style.node("billboard").set(if (billboard in VALID_BILLBOARDS) billboard else "CENTER")

            // `text_alignment` takes precedence over `alignment`.
            val alignment = (
                data.node("text_alignment").string
                    ?: data.node("alignment").string
                    ?: "CENTER"
            ).uppercase()
            style.node("alignment").set(if (alignment in VALID_ALIGNMENTS) alignment else "CENTER")

            // A flat `scale_x` key wins over a nested `scale.x`. For example, `scale_x: 2`
            // together with `scale: {x: 3}` gives 2. With neither key present, the result is 1.
            fun scaleAxis(name: String): Float {
                val direct = data.node("scale_$name")
                if (!direct.virtual()) return direct.getFloat(1f)
                val nested = data.node("scale", name)
                return nested.getFloat(1f)
            }
            style.node("scale", "x").set(scaleAxis("x"))
            style.node("scale", "y").set(scaleAxis("y"))
            style.node("scale", "z").set(scaleAxis("z"))

            // Same lookup order as `scaleAxis`, but the default is 0.
            fun transAxis(name: String): Float {
                val direct = data.node("translation_$name")
                if (!direct.virtual()) return direct.getFloat(0f)
                return data.node("translation", name).getFloat(0f)
            }
            style.node("translation", "x").set(transAxis("x"))
            style.node("translation", "y").set(transAxis("y"))
            style.node("translation", "z").set(transAxis("z"))

            // background colour, falling back to translucent black when missing or unparseable
            val bgColor = data.node("background").string
            // The fixed fallback is used both when the key is absent and when `parseColorArgb`
            // yields null.
            style.node("background-color").set(
                bgColor?.let { ConverterYaml.parseColorArgb(it) } ?: 0x40000000,
            )
            // Opacity and default-background are always written with fixed values, whatever the
            // source holds.
            style.node("text-opacity").set(255)
            style.node("line-width").set(data.node("line_width").getInt(200))
            style.node("shadow").set(data.node("text_shadow").getBoolean(false))
            style.node("see-through").set(data.node("see_through").getBoolean(false))
            style.node("default-background").set(false)

            // Each hologram is saved inside the loop. A failing save propagates out of `convert`,
            // and the id is only recorded after a successful save.
            ConverterYaml.save(outPath, root)
            imported += finalId
        }

        // `distinct` drops repeated warning messages.
        return ConversionResult(
            source = id,
            importedHolograms = imported,
            warnings = warnings.distinct(),
        )
    }

    /**
     * Returns the `holograms.yml` entries first, then the per-file entries. Ids that appear in
     * both sources are kept as separate pairs, and the sanitizing and unique-path step in
     * `convert` separates them.
     */
    private fun collectHologramNodes(sourceDir: Path, warnings: MutableList<String>): List<Pair<String, ConfigurationNode>> {
        val out = mutableListOf<Pair<String, ConfigurationNode>>()

        // holograms.yml contains a top-level "holograms" map
        val single = sourceDir.resolve("holograms.yml")
        if (Files.exists(single)) {
            // A file that fails to load is left out with a warning, both here and for the
            // per-hologram files.
            val root = runCatching { ConverterYaml.load(single) }.getOrElse {
                warnings += "Skipped malformed FancyHolograms file 'holograms.yml': ${it.message}"
                null
            }
            val map = root?.node("holograms")
            map?.childrenMap()?.forEach { (k, v) -> out += k.toString() to v }
        }

        // per-hologram files under holograms/
        val dir = sourceDir.resolve("holograms")
        if (Files.isDirectory(dir)) {
            // `use` closes the directory stream once iteration ends.
            Files.list(dir).use { stream ->
                stream.filter {
                    // Only regular `.yml` or `.yaml` files are read. Sorting by path makes the
                    // import order, and therefore which entry keeps an id on collision, the same
                    // on every run.
                    Files.isRegularFile(it) && (it.toString().endsWith(".yml") || it.toString().endsWith(".yaml"))
                }
                    .sorted()
                    .forEach { file ->
                        val rawId = file.fileName.toString().substringBeforeLast('.')
                        val root = runCatching { ConverterYaml.load(file) }.getOrElse {
                            warnings += "Skipped malformed FancyHolograms file '${file.fileName}': ${it.message}"
                            return@forEach
                        }
                        out += rawId to root
                    }
            }
        }
        return out
    }

    private companion object {
        /**
         * Compared against upper-cased source values.
         */
        val VALID_BILLBOARDS = setOf("CENTER", "FIXED", "HORIZONTAL", "VERTICAL")
        val VALID_ALIGNMENTS = setOf("CENTER", "LEFT", "RIGHT")
    }
}
