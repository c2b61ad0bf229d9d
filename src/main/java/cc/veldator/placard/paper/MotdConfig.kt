/*
 * Keeps server-list MOTD settings in `motd.yml` and turns them into a typed `MotdConfig`.
 * `loadOrCreate` makes sure the data folders and a default file exist, loads the YAML and hands
 * the root node to `parse`. `parse` reads each key with a fallback, clamps some numbers, drops
 * empty entries, and uses `parseVersion` for both the top-level `version` block and each entry's
 * own block. `saveMaintenanceFlag` reloads the same file, changes only the `maintenance` key and
 * writes it back. `defaultYaml` is the text written whenever the file is missing.
 */
package cc.veldator.placard.paper

import java.nio.file.Files
import java.nio.file.Path
import org.spongepowered.configurate.ConfigurationNode
import org.spongepowered.configurate.yaml.NodeStyle
import org.spongepowered.configurate.yaml.YamlConfigurationLoader

/**
 * Scalar and list defaults here match the fallbacks `parse` uses when a top-level key is missing,
 * such as `maxPlayers` -1 and `justXMore` 0.
 */
data class MotdConfig(
    val enabled: Boolean = false,
    val maintenance: Boolean = false,

    val hidePlayers: Boolean = false,
    val justXMore: Int = 0,
    val maxPlayers: Int = -1,
    val fakePlayersAdd: Int = 0,

    val icon: String = "",
    val version: MotdVersionConfig = MotdVersionConfig(),
    val hover: List<String> = emptyList(),

    val entries: List<MotdEntry> = emptyList(),

    val maintenanceMotd: MotdMaintenanceConfig = MotdMaintenanceConfig()
) {
    /**
     * Holds only stateless file and parsing helpers, so any call can run on its own.
     */
    companion object {
        /**
         * Loads the config from disk, creating the default `motd.yml` and
         * `motd-icons/` directory on first run.
         */
        fun loadOrCreate(dataDir: Path): MotdConfig {
            val file = dataDir.resolve("motd.yml")
            // Creating `motd-icons` also creates `dataDir` as its parent, so the `writeString`
            // below always has an existing folder to write into.
            Files.createDirectories(dataDir.resolve("motd-icons"))
            // An existing file is never overwritten, so edits made by hand survive every load.
            if (!Files.exists(file)) {
                Files.writeString(file, defaultYaml())
            }
            val loader = YamlConfigurationLoader.builder()
                .path(file)
                .nodeStyle(NodeStyle.BLOCK)
                .build()
            val root = loader.load()
            return parse(root!!)
        }

        /**
         * Sets the top-level `maintenance:` flag in motd.yml and saves the file.
         */
        fun saveMaintenanceFlag(dataDir: Path, maintenance: Boolean) {
            val file = dataDir.resolve("motd.yml")
            // If the file was deleted, the defaults are written first, so the saved file holds the
            // full default layout plus the new flag.
            if (!Files.exists(file)) Files.writeString(file, defaultYaml())
            val loader = YamlConfigurationLoader.builder()
                .path(file)
                .nodeStyle(NodeStyle.BLOCK)
                .build()
            val root = loader.load()
            // Only this node changes, and every other value is written back as it was loaded.
            root.node("maintenance").set(maintenance)
            loader.save(root)
        }

        /** Parses an already-loaded ConfigurationNode into a typed MotdConfig. */
        fun parse(root: ConfigurationNode): MotdConfig {
            val enabled = root.node("enabled").getBoolean(false)
            val maintenance = root.node("maintenance").getBoolean(false)

            val hidePlayers = root.node("hide-players").getBoolean(false)
            // Negative counts are clamped, so `just-x-more: -5` becomes 0.
            val justXMore = root.node("just-x-more").getInt(0).coerceAtLeast(0)
            // Not clamped, so -1 and any other number pass through as written.
            val maxPlayers = root.node("max-players").getInt(-1)
            val fakePlayersAdd = root.node("fake-players-add").getInt(0)

            // Trimming lets `" random "` compare equal to `"random"`, and a missing key yields
            // `""` instead of null.
            val icon = root.node("icon").getString("")?.trim().orEmpty()
            val version = parseVersion(root.node("version"))
            val hover = root.node("hover").getList(String::class.java, emptyList()) ?: emptyList()

            val entriesNode = root.node("entries")
            // `virtual()` is true when the key is absent, and a scalar or map under `entries`
            // fails `isList`. In both cases the result is an empty list.
            val entries = if (!entriesNode.virtual() && entriesNode.isList) {
                entriesNode.childrenList().mapNotNull { child ->
                    val l1 = child.node("line1").getString().orEmpty()
                    val l2 = child.node("line2").getString().orEmpty()
                    // An entry is dropped only when both lines are empty or missing. An entry with
                    // just `line2` is kept, with `line1` set to `""`.
                    if (l1.isEmpty() && l2.isEmpty()) return@mapNotNull null
                    // A missing weight becomes 1, and zero or negative weights are raised to 1, so
                    // `weight: -3` becomes 1.
                    val weight = child.node("weight").getInt(1).coerceAtLeast(1)
                    // Null means the entry sets no hover of its own, while `hover: []` gives an
                    // empty list, so the two cases stay distinct.
                    val entryHover = if (child.node("hover").virtual()) null
                        else child.node("hover").getList(String::class.java, emptyList()) ?: emptyList()
                    // A blank icon becomes null here, unlike the top-level `icon`, which stays
                    // `""`.
                    val entryIcon = child.node("icon").getString()?.trim()?.takeIf { it.isNotEmpty() }
                    // A partial block such as `version: {enabled: true}` is still parsed, and its
                    // missing `text` and `force-show` take the `parseVersion` fallbacks.
                    val entryVersion = if (child.node("version").virtual()) null
                        else parseVersion(child.node("version"))
                    MotdEntry(l1, l2, weight, entryHover, entryIcon, entryVersion)
                }
            } else emptyList()

            // When `maintenance-motd` is absent this node is virtual, so every field below falls
            // back to its literal default. The same default follows each `?:` to cover a null
            // result from the getter.
            val mNode = root.node("maintenance-motd")
            val maintenanceMotd = MotdMaintenanceConfig(
                line1 = mNode.node("line1").getString("<center><red><bold>MAINTENANCE MODE</bold></red></center>")
                    ?: "<center><red><bold>MAINTENANCE MODE</bold></red></center>",
                line2 = mNode.node("line2").getString("<center><gray>We will be back shortly.</gray></center>")
                    ?: "<center><gray>We will be back shortly.</gray></center>",
                versionText = mNode.node("version-text").getString("<red>Maintenance</red>")
                    ?: "<red>Maintenance</red>",
                hover = mNode.node("hover").getList(
                    String::class.java,
                    listOf("<red><bold>Server Maintenance</bold></red>", "<gray>Please check back soon.")
                ) ?: emptyList(),
                icon = mNode.node("icon").getString()?.trim()?.takeIf { it.isNotEmpty() }
            )

            return MotdConfig(
                enabled = enabled,
                maintenance = maintenance,
                hidePlayers = hidePlayers,
                justXMore = justXMore,
                maxPlayers = maxPlayers,
                fakePlayersAdd = fakePlayersAdd,
                icon = icon,
                version = version,
                hover = hover,
                entries = entries,
                maintenanceMotd = maintenanceMotd
            )
        }

        /**
         * Used for both the top-level and per-entry `version` blocks, so the fallbacks for missing
         * keys are the same in both places.
         */
        private fun parseVersion(node: ConfigurationNode): MotdVersionConfig = MotdVersionConfig(
            enabled = node.node("enabled").getBoolean(false),
            text = node.node("text").getString("<red>1.21.11 - 26.x</red>") ?: "<red>1.21.11 - 26.x</red>",
            forceShow = node.node("force-show").getBoolean(false)
        )

        /**
         * `trimIndent` strips the blank first and last lines of the raw string, and the added
         * `"\n"` makes the file end with a newline. The keys here are the ones `parse` reads.
         */
        fun defaultYaml(): String = """
# Placard Server List MOTD configuration.
# Supports MiniMessage, RGB gradients, shadows, <center>...</center>,
# and 1.21.9+ atlas sprites (<icon:alias> or <sprite:atlas:sprite>).
# Note: Player head object components are not supported by Minecraft in server list MOTD
# and automatically use their icon fallback text.
enabled: false
maintenance: false

hide-players: false
just-x-more: 0
max-players: -1
fake-players-add: 0

# Leave empty for default server-icon.png, set "random" to rotate PNGs from motd-icons/,
# or set a filename inside motd-icons/ (must be 64x64 PNG).
icon: ""

version:
  enabled: false
  text: "<red>1.21.11 - 26.x</red>"
  # When true, forces the client to display the version text in place of the player count.
  force-show: false

hover:
  - "<gradient:#8fa8ff:#9ad1c4><bold>PLACARD</bold></gradient>"
  - "<gray>Online: <white><ph:online></white>/<white><ph:max_players></white>"
  - "<gray>TPS: <green><ph:tps></green>"

entries:
  - weight: 1
    line1: "<center><icon:coin> <gradient:#8fa8ff:#9ad1c4><bold>PLACARD</bold></gradient> <sprite:minecraft:items:item/diamond></center>"
    line2: "<center><gray>1.21.9+ Native Sprite MOTD <dark_gray>•</dark_gray> <white><ph:online></white> online</gray></center>"
  - weight: 1
    line1: "<center><gold><bold>PLACARD SERVER</bold></gold></center>"
    line2: "<center><gray>Modern Paper & Folia <dark_gray>•</dark_gray> <green><ph:tps> TPS</green></gray></center>"
  - weight: 1
    line1: "<center><#ff9e64><bold>WEEKEND EVENT</bold></#ff9e64> <yellow>2x XP</yellow></center>"
    line2: "<center><gray>Join now and play with <white><ph:online></white> players!</gray></center>"
    hover:
      - "<gold><bold>Weekend Event</bold></gold>"
      - "<yellow>2x XP active right now!"
    version:
      enabled: true
      text: "<gold>EVENT 2x XP</gold>"
      force-show: false

maintenance-motd:
  line1: "<center><red><bold>MAINTENANCE MODE</bold></red></center>"
  line2: "<center><gray>We will be back shortly.</gray></center>"
  version-text: "<red>Maintenance</red>"
  hover:
    - "<red><bold>Server Maintenance</bold></red>"
    - "<gray>Please check back soon."
""".trimIndent() + "\n"
    }
}
