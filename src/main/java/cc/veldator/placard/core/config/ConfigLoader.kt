/*
 * Reads the plugin's YAML files from the data directory into one set of settings: the main config,
 * icons, animations, profiles and message text. Each loader adds problems to a shared error list
 * and falls back to defaults or skips the bad entry, so one pass can report every problem. The
 * data directories must exist before any loader runs. Before reading, config.yml and the bundled
 * language files are handed to the updater together with their version key. Icons, animations and
 * an empty profiles folder instead get default files written only when nothing is there.
 */
package cc.veldator.placard.core.config

import cc.veldator.placard.api.ConfigError
import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.core.text.FrameAnimation
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.ConfigurationNode
import org.spongepowered.configurate.yaml.NodeStyle
import org.spongepowered.configurate.yaml.YamlConfigurationLoader

/** Loads all YAML configuration files, reporting every problem found rather than failing fast. */
class ConfigLoader(private val dataDir: Path) {

    /**
     * Receives, from the main config and language loaders, the bundled default text, the name of
     * the version key and the current version before the file is read, so the read sees whatever
     * it leaves on disk.
     */
    private val updater = ConfigUpdater(dataDir)

    /** Loads only the main config, creating the data directories first. */
    fun loadMainConfig(): MainConfig {
        // Any errors from this call are collected in a local list and then dropped, so the caller
        // always gets a config, with a default in place of each bad value.
        ensureDirectories()
        val errors = mutableListOf<ConfigError>()
        return loadMainConfig(errors)
    }

    /**
     * Runs every loader even after an earlier one fails, so one call reports the errors of all
     * files. The pair holds the configs only when the list is empty; otherwise it is null plus
     * every error.
     */
    fun loadAll(): Pair<LoadedConfigs?, List<ConfigError>> {
        val errors = mutableListOf<ConfigError>()
        ensureDirectories()

        val main = loadMainConfig(errors)
        val icons = loadIcons(errors)
        val animations = loadAnimations(errors)
        val profiles = loadProfiles(errors)
        // Uses the language read just above; a code that fails the check in loadLang is reported
        // and replaced with the default.
        val messages = loadLang(main.language, errors)

        if (errors.isNotEmpty()) return null to errors
        return LoadedConfigs(main, icons, animations, profiles, messages) to emptyList()
    }

    /**
     * Creating a directory that already exists does nothing, so this can run on every load; the
     * profiles directory must exist before it is listed.
     */
    private fun ensureDirectories() {
        Files.createDirectories(dataDir)
        Files.createDirectories(dataDir.resolve("profiles"))
        Files.createDirectories(dataDir.resolve("lang"))
        Files.createDirectories(dataDir.resolve("holograms"))
    }

    /**
     * Used for files on disk; block style only affects how nodes are written back, not how they
     * are read.
     */
    private fun yamlLoader(path: Path) =
        YamlConfigurationLoader.builder().path(path).nodeStyle(NodeStyle.BLOCK).build()

    private fun loadMainConfig(errors: MutableList<ConfigError>): MainConfig {
        val path = dataDir.resolve("config.yml")
        updater.sync(path, "config.yml", defaultMainConfigYaml(), "schema-version", CURRENT_SCHEMA_VERSION)

        // The return inside getOrElse leaves the whole method, so a file that fails to parse gives
        // a single root error and all defaults.
        val root = runCatching {
            yamlLoader(path).load()
        }.getOrElse { error ->
            errors += ConfigError("config.yml", "<root>", error.message ?: "Failed to parse YAML")
            return MainConfig()
        }

        // A missing key reads as 1, so files without a version still pass the check below.
        val schemaVersion = root.node("schema-version").getInt(1)
        if (schemaVersion < 1) {
            errors += ConfigError("config.yml", "schema-version", "Must be >= 1")
        }

        val language = root.node("language").getString(DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
        val legacyAmpersand = root.node("legacy-ampersand").getBoolean(true)
        val debug = root.node("debug").getBoolean(false)
        val updateChecker = root.node("update-checker").getBoolean(true)
        val headFallback = root.node("head-loading-fallback").getString("<gray>[?]</gray>") ?: "<gray>[?]</gray>"

        val disabledModules = root.node("disabled-modules")
            .getList(String::class.java, emptyList())?.toSet() ?: emptySet()

        // Starts from the built-in intervals and lets the file override them; keys not in this map
        // are added as they are.
        val defaultIntervals = mutableMapOf(
            "nametag" to 1,
            "hologram" to 2,
            "sidebar" to 1,
            "tablist" to 1,
            "bossbar" to 1,
            "belowname" to 1,
        )
        val intervalNode = root.node("update-intervals")
        for ((key, value) in intervalNode.childrenMap()) {
            val name = key.toString()
            // A missing or non-numeric value reads as -1 and is rejected. For example, hologram: 0
            // is reported and hologram stays at 2, while a new key foo: 5 is stored as 5.
            val ticks = value.getInt(-1)
            if (ticks < 1) {
                errors += ConfigError("config.yml", "update-intervals.$name", "Must be >= 1 tick")
            } else {
                defaultIntervals[name] = ticks
            }
        }

        val defaultColors = MessageColors()
        val colorsNode = root.node("colors")
        val colors = MessageColors(
            primary = readColor(colorsNode, errors, "primary", defaultColors.primary),
            secondary = readColor(colorsNode, errors, "secondary", defaultColors.secondary),
            error = readColor(colorsNode, errors, "error", defaultColors.error),
        )

        return MainConfig(
            schemaVersion = schemaVersion,
            language = language,
            legacyAmpersandSupport = legacyAmpersand,
            debug = debug,
            updateChecker = updateChecker,
            headLoadingFallback = headFallback,
            disabledModules = disabledModules,
            surfaceIntervalsTicks = defaultIntervals,
            colors = colors,
        )
    }

    /**
     * Unlike config.yml, this file is written only when absent and is never merged with newer
     * defaults.
     */
    private fun loadIcons(errors: MutableList<ConfigError>): List<IconDefinition> {
        val path = dataDir.resolve("icons.yml")
        if (!Files.exists(path)) writeDefaultIcons(path)

        val root = runCatching {
            yamlLoader(path).load()
        }.getOrElse { error ->
            errors += ConfigError("icons.yml", "<root>", error.message ?: "Failed to parse YAML")
            return emptyList()
        }

        val icons = mutableListOf<IconDefinition>()
        val iconsNode = root.node("icons")
        for ((keyNode, node) in iconsNode.childrenMap()) {
            val alias = keyNode.toString()
            // Lowercased, so 'Sprite' and 'HEAD' are accepted; a missing type becomes an empty
            // string and falls to the error branch.
            val type = node.node("type").getString("")?.lowercase() ?: ""
            // When no fallback is set, the alias in brackets is used, so the icon coin shows as
            // [coin].
            val fallback = node.node("fallback").getString("[$alias]") ?: "[$alias]"
            when (type) {
                "sprite" -> {
                    val atlas = node.node("atlas").getString("minecraft:items") ?: "minecraft:items"
                    val sprite = node.node("sprite").getString("") ?: ""
                    // The continue skips only this entry; the rest of the icons still load.
                    if (sprite.isBlank()) {
                        errors += ConfigError("icons.yml", "icons.$alias.sprite", "Sprite key must not be blank")
                        continue
                    }
                    icons += IconDefinition.Sprite(alias, atlas, sprite, fallback)
                }
                "head" -> {
                    val source = node.node("source").getString("") ?: ""
                    val hat = node.node("hat").getBoolean(true)
                    if (source.isBlank()) {
                        errors += ConfigError("icons.yml", "icons.$alias.source", "Head source must not be blank")
                        continue
                    }
                    icons += IconDefinition.Head(alias, source, hat, fallback)
                }
                else -> errors += ConfigError(
                    "icons.yml", "icons.$alias.type", "Expected 'sprite' or 'head', got '${type}'",
                )
            }
        }
        return icons
    }

    private fun loadAnimations(errors: MutableList<ConfigError>): List<FrameAnimation> {
        val path = dataDir.resolve("animations.yml")
        if (!Files.exists(path)) writeDefaultAnimations(path)

        val root = runCatching {
            yamlLoader(path).load()
        }.getOrElse { error ->
            errors += ConfigError("animations.yml", "<root>", error.message ?: "Failed to parse YAML")
            return emptyList()
        }

        val loaded = mutableListOf<FrameAnimation>()
        val node = root.node("animations")
        for ((keyNode, child) in node.childrenMap()) {
            val id = keyNode.toString()
            // An entry with a bad interval and no frames reports only the interval, since that
            // check runs first and moves on to the next entry.
            val interval = child.node("interval").getInt(10)
            val frames = child.node("frames").getList(String::class.java, emptyList()) ?: emptyList()
            if (interval < 1) {
                errors += ConfigError("animations.yml", "animations.$id.interval", "Must be >= 1 tick")
                continue
            }
            if (frames.isEmpty()) {
                errors += ConfigError("animations.yml", "animations.$id.frames", "Must contain at least one frame")
                continue
            }
            loaded += FrameAnimation(id, interval, frames)
        }
        return loaded
    }

    private fun loadProfiles(errors: MutableList<ConfigError>): List<LoadedProfileData> {
        val profilesDir = dataDir.resolve("profiles")
        // Lists only the top level of the folder and matches by file name suffix; use closes the
        // directory stream. The order of the list is not guaranteed.
        val profileFiles = Files.list(profilesDir).use { stream ->
            stream.filter { path -> path.toString().endsWith(".yml") || path.toString().endsWith(".yaml") }
                .toList()
        }
        // An empty folder gets a default profile written and loaded, so at least one profile is
        // returned unless that file fails to parse.
        if (profileFiles.isEmpty()) {
            val defaultProfile = profilesDir.resolve("default.yml")
            writeDefaultProfile(defaultProfile)
            return loadProfileFiles(listOf(defaultProfile), errors)
        }
        return loadProfileFiles(profileFiles, errors)
    }

    private fun loadProfileFiles(files: List<Path>, errors: MutableList<ConfigError>): List<LoadedProfileData> {
        val result = mutableListOf<LoadedProfileData>()
        for (file in files) {
            val name = file.fileName.toString()
            val root = runCatching {
                yamlLoader(file).load()
            }.getOrElse { error ->
                errors += ConfigError("profiles/$name", "<root>", error.message ?: "Failed to parse YAML")
                // Skips only this file; the other profiles are still loaded and the error is
                // reported.
                continue
            }
            // The id defaults to the file name without its last extension, so vip.yaml becomes
            // vip.
            val id = root.node("id").getString(name.substringBeforeLast('.')) ?: name.substringBeforeLast('.')
            val priority = root.node("priority").getInt(0)
            val condition = root.node("condition").getString("true") ?: "true"
            // The whole root node is kept so each surface section can be read from it later.
            result += LoadedProfileData(id, priority, condition, root)
        }
        return result
    }

    // ---------- Messages ----------

    private fun loadLang(language: String, errors: MutableList<ConfigError>): Map<String, String> {
        // Language codes reach both a file path built under the data directory (lang/$lang.yml) and a
        // classpath resource (/lang/$lang.yml). Allowing arbitrary codes like "../../../server" makes
        // the file path escape the data directory. Restrict to a safe alphabet without '.' or separators.
        val safeLanguage = if (SAFE_LANG_CODE.matches(language)) {
            language
        } else {
            errors += ConfigError("config.yml", "language", "Invalid language code '$language'")
            DEFAULT_LANGUAGE
        }

        // Sync the bundled language files into the data directory.
        val langDir = dataDir.resolve("lang").toAbsolutePath().normalize()
        // Every shipped language is synced, not just the one configured, and a code with no
        // bundled resource is skipped.
        for (code in BUNDLED_LANGUAGES) {
            val diskPath = langDir.resolve("$code.yml")
            val bundled = bundledLang(code) ?: continue
            updater.sync(diskPath, "lang/$code.yml", bundled, "config-version", CURRENT_LANG_VERSION)
        }

        val messages = mutableMapOf<String, String>()

        // Bundled defaults: 'en' as a safety-net fallback, plus the configured language on top.
        for (code in listOf(DEFAULT_LANGUAGE, safeLanguage).distinct()) {
            val bundled = bundledLang(code) ?: continue
            // A bundled file that fails to parse is ignored without adding an error.
            runCatching { flattenMessages("", yamlLoader(bundled).load(), messages) }
        }

        // Server-side overrides in the data directory. Keep the normalized path inside langDir
        // as defense in depth beyond the language-code check.
        val file = langDir.resolve("$safeLanguage.yml").normalize()
        if (file.startsWith(langDir) && Files.exists(file)) {
            val root = runCatching { yamlLoader(file).load() }.getOrElse { error ->
                errors += ConfigError(
                    "lang/$safeLanguage.yml", "<root>", error.message ?: "Failed to parse YAML",
                )
                // The file's parse error is reported, and the bundled messages gathered so far are
                // still returned.
                return messages
            }
            flattenMessages("", root, messages)
        }
        return messages
    }

    // Reads a bundled language resource as text, or null if it is not shipped.
    private fun bundledLang(code: String): String? =
        ConfigLoader::class.java.getResourceAsStream("/lang/$code.yml")?.use {
            // Resources are decoded as UTF-8 and the stream is closed by use.
            it.readAllBytes().toString(Charsets.UTF_8)
        }

    /**
     * Loads from in-memory text rather than a path; a new reader is made on each call.
     */
    private fun yamlLoader(text: String) =
        YamlConfigurationLoader.builder()
            .source { StringReader(text).buffered() }
            .build()

    /**
     * Turns nested maps into dotted keys, for example general: {prefix: x} becomes general.prefix
     * = x. The version key is skipped only at the top level, where its full key is exactly
     * config-version.
     */
    private fun flattenMessages(
        prefix: String,
        node: ConfigurationNode,
        out: MutableMap<String, String>,
    ) {
        if (!node.isMap) {
            if (prefix == "config-version") return
            // A non-map node with no string value stores nothing.
            node.string?.let { out[prefix] = it }
            return
        }
        for ((key, child) in node.childrenMap()) {
            val name = key.toString()
            val full = if (prefix.isEmpty()) name else "$prefix.$name"
            flattenMessages(full, child, out)
        }
    }

    private fun readColor(
        colorsNode: CommentedConfigurationNode,
        errors: MutableList<ConfigError>,
        key: String,
        fallback: String,
    ): String {
        // Invalid values are reported and replaced by the default, so #abc fails because the
        // pattern needs exactly six hex digits.
        val value = colorsNode.node(key).getString(fallback) ?: fallback
        if (!HEX_COLOR.matches(value)) {
            errors += ConfigError("config.yml", "colors.$key", "Expected a #RRGGBB hex color")
            return fallback
        }
        return value
    }

    // ---------- defaults ----------

    private fun defaultMainConfigYaml(): String =
        """
        schema-version: $CURRENT_SCHEMA_VERSION
        language: en
        legacy-ampersand: true
        debug: false
        update-checker: true
        head-loading-fallback: "<gray>[?]</gray>"
        disabled-modules: []
        update-intervals:
          nametag: 1
          hologram: 2
          sidebar: 1
          tablist: 1
          bossbar: 1
          belowname: 1
        colors:
          primary: "#8fa8ff"
          secondary: "#9ad1c4"
          error: "#e58b8b"
        """.trimIndent() + "\n"

    /**
     * Files.writeString with no options creates the file or truncates an existing one; it is only
     * called here when the file is absent.
     */
    private fun writeDefaultIcons(path: Path) {
        Files.writeString(
            path,
            """
            icons:
              coin:
                type: sprite
                atlas: "minecraft:items"
                sprite: "minecraft:item/gold_nugget"
                fallback: "<gold>[C]</gold>"
              self_head:
                type: head
                source: "<ph:player_name>"
                hat: true
                fallback: "<gray>[H]</gray>"
            """.trimIndent() + "\n",
        )
    }

    /**
     * The sparkle default fits the checks in loadAnimations: an interval of at least 1 and a
     * non-empty frames list.
     */
    private fun writeDefaultAnimations(path: Path) {
        Files.writeString(
            path,
            """
            animations:
              sparkle:
                interval: 10
                frames:
                  - "<gold>*</gold>"
                  - "<yellow>+</yellow>"
            """.trimIndent() + "\n",
        )
    }

    /**
     * The id and file name agree, so the id would be the same even without the id key.
     */
    private fun writeDefaultProfile(path: Path) {
        Files.writeString(
            path,
            """
            id: default
            priority: 0
            condition: "true"

            nametag:
              mode: DISPLAY
              offset:
                x: 0.0
                y: 0.25
                z: 0.0
              lines:
                - "<icon:self_head> <gradient:#8fa8ff:#9ad1c4><ph:player_name></gradient>"

            sidebar:
              title: "<gradient:#8fa8ff:#9ad1c4><bold>PLACARD</bold></gradient>"
              lines:
                - "<gray>Player: <white><ph:player_name></white>"
                - "<gray>Online: <green><ph:online></green>"
                - "<gray>Ping: <yellow><ph:ping>ms</yellow>"
                - "<gray>World: <aqua><ph:world></aqua>"
                - ""
                - "<icon:coin> <gold>Placard</gold>"

            tablist:
              sort-mode: ALPHABETICAL
              header:
                - ""
                - "<gradient:#8fa8ff:#9ad1c4><bold>PLACARD</bold></gradient>"
                - "<gray>Online: <white><ph:online></white>"
                - ""
              footer:
                - ""
                - "<gray>Ping: <yellow><ph:ping>ms</yellow>"
                - ""
              player-format: "<icon:self_head> <white><ph:player_name></white>"

            bossbar:
              enabled: false
              bars:
                welcome:
                  priority: 10
                  condition: "true"
                  text: "<gold>Welcome <white><ph:player_name></white>!"
                  progress: "1.0"
                  color: "YELLOW"
                  overlay: "PROGRESS"

            belowname:
              enabled: false
              condition: "true"
              number: "<ph:health>"
              text: "<red>HP</red>"
              fancy-display: "<red><ph:health> HP</red>"
            """.trimIndent() + "\n",
        )
    }

    companion object {
        private const val DEFAULT_LANGUAGE = "en"
        /**
         * Public, and it checks the whole string: a # followed by exactly six hex digits.
         */
        val HEX_COLOR = Regex("^#[0-9a-fA-F]{6}$")
        /**
         * Letters, digits, underscore and hyphen only, 1 to 32 characters.
         */
        private val SAFE_LANG_CODE = Regex("^[a-zA-Z0-9_-]{1,32}$")
        // Languages shipped in bundled resources under /lang/<code>.yml — kept fresh in the data folder.
        val BUNDLED_LANGUAGES = listOf("en", "tr")
        /**
         * Written into the default main config and passed to the updater together with the
         * schema-version key.
         */
        const val CURRENT_SCHEMA_VERSION = 3
        /**
         * Used with the config-version key, which flattenMessages leaves out of the message map.
         */
        const val CURRENT_LANG_VERSION = 2
    }
}
