package cc.veldator.placard.core.converter

import java.nio.file.Files
import java.nio.file.Path
import org.spongepowered.configurate.ConfigurationNode
import org.spongepowered.configurate.yaml.NodeStyle
import org.spongepowered.configurate.yaml.YamlConfigurationLoader

/** Shared YAML helpers for the converters. */
object ConverterYaml {
    fun load(path: Path): ConfigurationNode =
        YamlConfigurationLoader.builder().path(path).nodeStyle(NodeStyle.BLOCK).build().load()

    fun save(path: Path, root: ConfigurationNode) {
        // Saving needs the parent directory, and this does nothing if it already exists.
        Files.createDirectories(path.parent)
        YamlConfigurationLoader.builder().path(path).nodeStyle(NodeStyle.BLOCK).build().save(root)
    }

    fun newRoot(path: Path): ConfigurationNode =
        YamlConfigurationLoader.builder().path(path).nodeStyle(NodeStyle.BLOCK).build().createNode()

    /** Normalise a source name to a safe Placard id. */
    fun sanitizeId(raw: String): String =
        raw.trim().replace(Regex("[^a-zA-Z0-9_-]"), "_").take(48).ifEmpty { "imported" }

    /**
     * Pick a target path that does not overwrite an existing Placard file:
     * `<dir>/<base>.yml`, else `<dir>/<prefix>_<base>.yml`, else numbered.
     */
    fun uniqueTargetPath(dir: Path, baseId: String, prefix: String): Path {
        var candidate = dir.resolve("$baseId.yml")
        if (!Files.exists(candidate)) return candidate
        // Sanitising again keeps the prefixed id within 48 characters.
        val prefixed = sanitizeId("${prefix}_$baseId")
        candidate = dir.resolve(prefixed + ".yml")
        if (!Files.exists(candidate)) return candidate
        var n = 2
        // Numbering starts at 2 and runs until a free name turns up, e.g. with prefix "tab":
        // "foo", then "tab_foo", then "tab_foo_2".
        while (true) {
            // Shorten the base so the numeric suffix survives the id length limit.
            val alt = dir.resolve(sanitizeId(prefixed.take(48 - "_$n".length) + "_" + n) + ".yml")
            if (!Files.exists(alt)) return alt
            n++
        }
    }

    private val NAMED_COLORS = mapOf(
        "black" to 0xFF000000.toInt(), "dark_blue" to 0xFF0000AA.toInt(),
        "dark_green" to 0xFF00AA00.toInt(), "dark_aqua" to 0xFF00AAAA.toInt(),
        "dark_red" to 0xFFAA0000.toInt(), "dark_purple" to 0xFFAA00AA.toInt(),
        "gold" to 0xFFFFAA00.toInt(), "gray" to 0xFFAAAAAA.toInt(),
        "dark_gray" to 0xFF555555.toInt(), "blue" to 0xFF5555FF.toInt(),
        "green" to 0xFF55FF55.toInt(), "aqua" to 0xFF55FFFF.toInt(),
        "red" to 0xFFFF5555.toInt(), "light_purple" to 0xFFFF55FF.toInt(),
        "yellow" to 0xFFFFFF55.toInt(), "white" to 0xFFFFFFFF.toInt(),
    )

    /**
     * Parse a colour string into packed ARGB. Accepts `RRGGBB` and `AARRGGBB`
     * with an optional `#`, named Minecraft colours, and `transparent`/`none`.
     * `default` maps to 0x40000000. Returns null if unparseable.
     */
    fun parseColorArgb(raw: String): Int? {
        val c = raw.trim().lowercase()
        return when {
            c == "transparent" || c == "none" -> 0
            c == "default" -> 0x40000000
            // Names are matched after lowercasing, so "Gold" also resolves.
            NAMED_COLORS.containsKey(c) -> NAMED_COLORS.getValue(c)
            else -> {
                val hex = c.removePrefix("#")
                when (hex.length) {
                    // Six digits get full alpha, so "ff8800" becomes 0xFFFF8800.
                    6 -> hex.toLongOrNull(16)?.let { (0xFF000000L or it).toInt() }
                    // Eight digits are parsed as a Long so values with the top bit set, such as
                    // "80ffffff", still fit before narrowing to a negative Int.
                    8 -> hex.toLongOrNull(16)?.toInt()
                    else -> null
                }
            }
        }
    }
}
