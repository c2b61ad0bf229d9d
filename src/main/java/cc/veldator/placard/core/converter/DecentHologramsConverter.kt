/*
 * Reads each YAML file in the source's holograms folder in sorted path order and writes one
 * Placard hologram file per accepted source into the target's holograms folder. A missing folder
 * or an empty file set returns an error result with nothing written. Any other problem with a
 * single file is recorded as a warning, and that file is either skipped or partly imported. Lines
 * come from the first page only, and click actions from all of that page's click types are
 * flattened by convertAction into one list.
 */
package cc.veldator.placard.core.converter

import java.nio.file.Files
import java.nio.file.Path
import org.spongepowered.configurate.ConfigurationNode

/**
 * DecentHolograms holograms/<name>.yml → Placard holograms/<id>.yml.
 */
class DecentHologramsConverter : PluginConverter {
    override val id: String = "decentholograms"
    override val pluginFolderName: String = "DecentHolograms"

    override fun convert(sourceDir: Path, targetDataDir: Path): ConversionResult {
        val holosDir = sourceDir.resolve("holograms")
        if (!Files.isDirectory(holosDir)) {
            return ConversionResult(
                source = id,
                errors = listOf("DecentHolograms holograms/ directory not found in ${sourceDir.toAbsolutePath()}")
            )
        }
        // The stream from Files.list is closed by use, and sorting gives a stable processing order
        // across runs.
        val files = Files.list(holosDir).use { s ->
            s.filter { isHologramFile(it) }.sorted().toList()
        }
        if (files.isEmpty()) {
            return ConversionResult(
                source = id,
                errors = listOf("No hologram YAML files found in ${holosDir.toAbsolutePath()}")
            )
        }

        val imported = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val hologramsDir = targetDataDir.resolve("holograms")
        Files.createDirectories(hologramsDir)

        for (path in files) {
            // Only the last extension is dropped, so "spawn.main.yml" gives the raw id
            // "spawn.main".
            val rawId = path.fileName.toString().substringBeforeLast('.')
            val safeId = ConverterYaml.sanitizeId(rawId)
            // A load failure becomes a warning and a null result, and the elvis continue then
            // skips the file.
            val root: ConfigurationNode = runCatching { ConverterYaml.load(path) }.getOrElse { e ->
                warnings += "Skipped malformed DecentHolograms file '${path.fileName}': ${e.message}"
                null
            } ?: continue

            // A file with no enabled key counts as enabled.
            val enabled = root.node("enabled").getBoolean(true)
            if (!enabled) {
                warnings += "DecentHolograms '$safeId' is disabled (skipped)."
                continue
            }

            val locStr = root.node("location").getString("").orEmpty()
            // The location is read as world:x:y:z, and parts after the fourth are ignored.
            val locParts = locStr.split(':')
            if (locParts.size < 4) {
                warnings += "DecentHolograms '$safeId' has invalid location '$locStr' (skipped)."
                continue
            }
            val world = locParts[0]
            // Decimal commas are accepted, so "world:10,5:64:-3" gives x = 10.5, y = 64.0 and z =
            // -3.0.
            val x = locParts[1].replace(',', '.').toDoubleOrNull()
            val y = locParts[2].replace(',', '.').toDoubleOrNull()
            val z = locParts[3].replace(',', '.').toDoubleOrNull()
            if (x == null || y == null || z == null ||
                !x.isFinite() || !y.isFinite() || !z.isFinite()
            ) {
                warnings += "DecentHolograms '$safeId' has non-numeric coordinates '$locStr' (skipped)."
                continue
            }

            val pagesNode = root.node("pages")
            val pages = pagesNode.childrenList()
            if (pages.isEmpty()) {
                warnings += "DecentHolograms '$safeId' has no pages (skipped)."
                continue
            }
            if (pages.size > 1) {
                warnings += "DecentHolograms '$safeId' has ${pages.size} pages; Placard does not support " +
                    "multi-page holograms (only page 1 imported)."
            }

            val page = pages.first()
            val lines = mutableListOf<String>()
            // The flag collects offsets from every line, so only one warning is added after the
            // loop.
            var perLineOffsetUsed = false
            page.node("lines").childrenList().forEach { line ->
                val content = line.node("content").getString("").orEmpty()
                val offsetX = line.node("offsetX").getDouble(0.0)
                val offsetZ = line.node("offsetZ").getDouble(0.0)
                if (offsetX != 0.0 || offsetZ != 0.0) perLineOffsetUsed = true
                val trimmed = content.trim()
                // Prefixes are matched case-insensitively on the trimmed text, but the untrimmed
                // content is what gets stored or quoted in the warning.
                val upper = trimmed.uppercase()
                val isItemLine = upper.startsWith(DH_ITEM_LINE_PREFIX) ||
                    upper.startsWith(DH_ENTITY_LINE_PREFIX) ||
                    upper.startsWith(DH_HEAD_LINE_PREFIX) ||
                    upper.startsWith(DH_SMALL_HEAD_LINE_PREFIX)
                if (isItemLine) {
                    warnings += "DecentHolograms '$safeId': unsupported item/entity line '$content' " +
                        "skipped (use <icon:...> in Placard)."
                } else {
                    lines += content
                }
            }
            if (perLineOffsetUsed) {
                warnings += "DecentHolograms '$safeId': per-line offsetX/offsetZ is not supported in " +
                    "Placard (ignored)."
            }

            val clickActions = mutableListOf<String>()
            val actionsNode = page.node("actions")
            // A virtual node means the actions key is absent, so a page without actions adds
            // nothing.
            if (!actionsNode.virtual() && actionsNode.isMap) {
                val clickTypes = actionsNode.childrenMap().keys.map { it.toString().uppercase() }
                // A page with only RIGHT gives no warning, while {LEFT, RIGHT} or a lone LEFT
                // warns that the click types are merged.
                if (clickTypes.size > 1 || clickTypes.any { it != "RIGHT" }) {
                    warnings += "DecentHolograms '$safeId': Placard merges click types " +
                        "(${clickTypes.joinToString(", ")}) into a single click-actions list."
                }
                actionsNode.childrenMap().values.forEach { actionListNode ->
                    val list = actionListNode.getList(String::class.java, emptyList()).orEmpty()
                    list.forEach { raw ->
                        convertAction(safeId, raw, clickActions, warnings)
                    }
                }
            }

            // The id is taken back from the chosen file name, so the stored id always matches the
            // file that is written.
            val target = ConverterYaml.uniqueTargetPath(hologramsDir, safeId, "dh")
            val hologramId = target.fileName.toString().substringBeforeLast('.')
            val out = ConverterYaml.newRoot(target)
            out.node("id").set(hologramId)
            // A missing display-range falls back to 64.
            out.node("view-distance").set(root.node("display-range").getDouble(64.0))

            val permission = root.node("permission").getString("").orEmpty().trim()
            if (permission.isNotEmpty()) {
                out.node("condition").set("permission:$permission")
            }
            if (clickActions.isNotEmpty()) {
                // distinct drops repeated actions and keeps the first occurrence of each in order.
                out.node("click-actions").setList(String::class.java, clickActions.distinct())
            }

            out.node("location", "world").set(world)
            out.node("location", "x").set(x)
            out.node("location", "y").set(y)
            out.node("location", "z").set(z)
            // The source facing becomes the yaw, and the pitch is always written as 0.
            out.node("location", "yaw").set(root.node("facing").getFloat(0f))
            out.node("location", "pitch").set(0f)

            out.node("lines").setList(String::class.java, lines)
            ConverterYaml.save(target, out)
            imported += hologramId
        }

        // Identical warning texts collapse into one entry, for example when the same unsupported
        // action appears twice in one hologram.
        return ConversionResult(
            source = id,
            importedHolograms = imported,
            warnings = warnings.distinct()
        )
    }

    /**
     * Splits at the first colon only, so "console: say a:b" becomes "[command] say a:b"; a missing
     * colon or a leading colon is warned and skipped, and the type is matched case-insensitively.
     */
    private fun convertAction(
        holoId: String,
        raw: String,
        out: MutableList<String>,
        warnings: MutableList<String>
    ) {
        val trimmed = raw.trim()
        val colon = trimmed.indexOf(':')
        if (colon <= 0) {
            warnings += "DecentHolograms '$holoId': unsupported click action '$trimmed' (skipped)."
            return
        }
        val type = trimmed.substring(0, colon).trim().uppercase()
        val arg = trimmed.substring(colon + 1).trim()

        when (type) {
            "PLAYER", "COMMAND" -> out.add("[player_command] $arg")
            "CONSOLE" -> out.add("[command] $arg")
            "MESSAGE" -> out.add("[message] $arg")
            else -> warnings += "DecentHolograms '$holoId': unsupported click action type '$type' (skipped)."
        }
    }

    /**
     * The extension test is case-sensitive, so "HOLO.YML" is not picked up.
     */
    private fun isHologramFile(path: Path): Boolean =
        Files.isRegularFile(path) && (path.toString().endsWith(".yml") || path.toString().endsWith(".yaml"))

    /**
     * These prefixes are compared against upper-cased line text.
     */
    private companion object {
        const val DH_ITEM_LINE_PREFIX = "#ICON:"
        const val DH_ENTITY_LINE_PREFIX = "#ENTITY:"
        const val DH_HEAD_LINE_PREFIX = "#HEAD:"
        const val DH_SMALL_HEAD_LINE_PREFIX = "#SMALLHEAD:"
    }
}
