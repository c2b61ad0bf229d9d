/*
 * Converts a TAB plugin folder into Placard profile YAML files and merges TAB animations into
 * Placard's animations.yml. convert loads config.yml, imports animations, warns about enabled
 * features it cannot carry over, and writes a default profile from the _DEFAULT_ group of
 * groups.yml. It then writes one higher-priority profile for each other group. Each section
 * converter writes into the profile's `out` node and appends to one shared warnings list, which is
 * deduplicated at the end. convertTabText and convertTabCondition rewrite TAB text and condition
 * syntax into Placard's form.
 */
package cc.veldator.placard.core.converter

import java.nio.file.Files
import java.nio.file.Path
import org.spongepowered.configurate.ConfigurationNode

class TabConverter : PluginConverter {

    override val id: String = "tab"
    override val pluginFolderName: String = "TAB"

    /**
     * Only a missing or unreadable config.yml aborts with an error result. Problems with
     * groups.yml or animations.yml become warnings, and the default profile is still written
     * without them.
     */
    override fun convert(sourceDir: Path, targetDataDir: Path): ConversionResult {
        val configPath = sourceDir.resolve("config.yml")
        if (!Files.exists(configPath)) {
            return ConversionResult(id, errors = listOf("TAB config.yml not found in ${sourceDir.toAbsolutePath()}"))
        }

        // Load exceptions are captured, and the `return` inside getOrElse exits convert itself,
        // because getOrElse is inline.
        val configResult = runCatching { ConverterYaml.load(configPath) }
        val configRoot = configResult.getOrElse { error ->
            return ConversionResult(id, errors = listOf("Failed to read TAB config.yml: ${error.message}"))
        }

        val warnings = mutableListOf<String>()
        // Animations are imported into targetDataDir before any profile is written, and only their
        // count goes into the result.
        val importedAnimations = importAnimations(sourceDir.resolve("animations.yml"), targetDataDir, warnings)

        for ((section, message) in listOf(
            "global-playerlist" to "TAB global-playerlist is not supported in Placard (skipped).",
            "ping-spoof" to "TAB ping-spoof is not supported in Placard (skipped).",
            "per-world-playerlist" to "TAB per-world-playerlist is not supported in Placard (skipped)."
        )) {
            // A section produces a warning only when its `enabled` flag is explicitly true; a
            // missing flag reads as false.
            if (configRoot.node(section, "enabled").getBoolean(false)) warnings.add(message)
        }

        // groupsRoot is null both when groups.yml is absent and when it fails to parse, so group
        // prefixes and suffixes then resolve to empty strings.
        val groupsPath = sourceDir.resolve("groups.yml").takeIf { Files.exists(it) }
        val groupsRoot = groupsPath?.let { path ->
            val result = runCatching { ConverterYaml.load(path) }
            result.getOrElse { error ->
                warnings.add("Failed to read TAB groups.yml: ${error.message}")
                null
            }
        }

        // The list is seeded with the default profile's id because that profile is always written
        // below.
        val importedProfiles = mutableListOf("imported_tab")

        // The default profile has priority 0 and condition "true", so it matches every player. The
        // _DEFAULT_ group is passed both as the group and as the fallback.
        run {
            val profileId = "imported_tab"
            val profilePath = targetDataDir.resolve("profiles").resolve("$profileId.yml")
            val out = ConverterYaml.newRoot(profilePath)
            out.node("id").set(profileId)
            out.node("priority").set(0)
            out.node("condition").set("true")
            val defaultGroup = groupsRoot?.node("_DEFAULT_")

            convertNametag(configRoot, defaultGroup, defaultGroup, out, warnings)
            convertSidebar(configRoot, out, warnings)
            convertTablist(configRoot, defaultGroup, defaultGroup, out, warnings)
            convertBossbar(configRoot, out, warnings)
            convertBelowname(configRoot, out, warnings)
            ConverterYaml.save(profilePath, out)
        }

        // The per-group profiles are built only when groups.yml parsed to a map; any other shape
        // leaves just the default profile.
        if (groupsRoot != null && groupsRoot.isMap) {
            val extraGroups = groupsRoot.childrenMap().entries.filter { it.key.toString() != "_DEFAULT_" }
            // Group profiles rank above the default profile, in declaration order.
            var priority = 10 + extraGroups.size
            for ((groupKey, groupNode) in extraGroups) {
                val rawGroup = groupKey.toString().trim()
                // Blank group names and groups that are not maps produce no profile.
                if (rawGroup.isEmpty() || !groupNode.isMap) continue
                // The sanitized name builds the profile id and file name, while the condition uses
                // the raw name lowercased. For example, group "VIP" gives the condition
                // "group:vip".
                val safeGroup = ConverterYaml.sanitizeId(rawGroup)
                val profileId = "imported_tab_$safeGroup"
                val profilePath = targetDataDir.resolve("profiles").resolve("$profileId.yml")
                val out = ConverterYaml.newRoot(profilePath)
                out.node("id").set(profileId)
                out.node("priority").set(priority--)
                out.node("condition").set("group:${rawGroup.lowercase()}")

                // Each nametag and tablist field falls back individually to the _DEFAULT_ group
                // when this group does not set it.
                convertNametag(configRoot, groupNode, groupsRoot.node("_DEFAULT_"), out, warnings)
                // The sidebar, bossbar and belowname sections depend only on config.yml, so every
                // profile receives the same copy.
                convertSidebar(configRoot, out, warnings)
                convertTablist(configRoot, groupNode, groupsRoot.node("_DEFAULT_"), out, warnings)
                convertBossbar(configRoot, out, warnings)
                convertBelowname(configRoot, out, warnings)

                ConverterYaml.save(profilePath, out)
                importedProfiles.add(profileId)
            }
        }

        // Each profile re-runs the same conversions, so identical warnings repeat; distinct()
        // keeps one of each, in first-seen order.
        return ConversionResult(
            source = id,
            importedProfiles = importedProfiles,
            importedAnimations = importedAnimations,
            warnings = warnings.distinct()
        )
    }

    /**
     * Unlike the other sections, scoreboard-teams is treated as enabled when its flag is missing.
     * Each text field takes the group value, then the default group's value, then an empty string,
     * and passes the result through convertTabText.
     */
    private fun convertNametag(
        configRoot: ConfigurationNode,
        groupNode: ConfigurationNode?,
        defaultGroup: ConfigurationNode?,
        out: ConfigurationNode,
        warnings: MutableList<String>
    ) {
        val teams = configRoot.node("scoreboard-teams")
        if (!teams.node("enabled").getBoolean(true)) return

        val unlimited = teams.node("unlimited-nametag-mode", "enabled").getBoolean(false)
        val tagPrefix = convertTabText(groupNode?.node("tagprefix")?.getString()
            ?: defaultGroup?.node("tagprefix")?.getString().orEmpty(), warnings)
        val tagSuffix = convertTabText(groupNode?.node("tagsuffix")?.getString()
            ?: defaultGroup?.node("tagsuffix")?.getString().orEmpty(), warnings)
        val abovename = convertTabText(groupNode?.node("abovename")?.getString()
            ?: defaultGroup?.node("abovename")?.getString().orEmpty(), warnings)
        val belowname = convertTabText(groupNode?.node("belowname")?.getString()
            ?: defaultGroup?.node("belowname")?.getString().orEmpty(), warnings)

        val nametag = out.node("nametag")
        // Unlimited-nametag-mode maps to DISPLAY mode; otherwise the team prefix/suffix mode TEAM
        // is used.
        nametag.node("mode").set(if (unlimited) "DISPLAY" else "TEAM")
        val antiOverride = teams.node("anti-override").getBoolean(false)
        val enableCollision = teams.node("enable-collision").getBoolean(true)
        nametag.node("collision").set(if (enableCollision) "ALWAYS" else "NEVER")
        if (antiOverride) {
            warnings.add("TAB scoreboard-teams.anti-override has no direct equivalent in Placard (skipped).")
        }

        // The lines run above-name, then the name line, then below-name, and blank extras are
        // omitted. For example, prefix "<red>[A] " with an empty suffix gives the name line
        // "<red>[A] <ph:player_name>", with trailing space trimmed. The offset is fixed at y 0.25.
        if (unlimited) {
            val lines = buildList {
                if (abovename.isNotBlank()) add(abovename)
                add("${tagPrefix}<ph:player_name>${tagSuffix}".trim())
                if (belowname.isNotBlank()) add(belowname)
            }
            nametag.node("lines").setList(String::class.java, lines)
            nametag.node("offset", "x").set(0.0)
            nametag.node("offset", "y").set(0.25)
            nametag.node("offset", "z").set(0.0)
        } else {
            nametag.node("prefix").set(tagPrefix)
            nametag.node("suffix").set(tagSuffix)
        }
    }

    /**
     * Boards receive descending priorities in declaration order; three boards get 3, 2 and 1. The
     * section is skipped when it is disabled, missing, or not a map.
     */
    private fun convertSidebar(
        configRoot: ConfigurationNode,
        out: ConfigurationNode,
        warnings: MutableList<String>
    ) {
        val scoreboard = configRoot.node("scoreboard")
        if (!scoreboard.node("enabled").getBoolean(false)) return

        val boards = scoreboard.node("scoreboards")
        if (boards.virtual() || !boards.isMap) return

        val outBoards = out.node("sidebar", "boards")
        var priority = boards.childrenMap().size
        for ((boardKey, board) in boards.childrenMap()) {
            val boardId = ConverterYaml.sanitizeId(boardKey.toString())
            val target = outBoards.node(boardId)
            target.node("priority").set(priority--)
            target.node("condition").set(convertTabCondition(board.node("display-condition").getString().orEmpty(), warnings))
            target.node("title").set(convertTabText(board.node("title").getString().orEmpty(), warnings))
            // The `?: emptyList()` covers a null from getList, so a board without lines yields an
            // empty list.
            val lines = board.node("lines").getList(String::class.java, emptyList<String>()) ?: emptyList()
            // Lines beyond 15 are dropped after the warning. For example, a 20-line board keeps
            // its first 15 lines.
            if (lines.size > 15) {
                warnings.add("TAB scoreboard '$boardId' has ${lines.size} lines; Minecraft sidebar supports max 15 lines.")
            }
            target.node("lines").setList(String::class.java, lines.take(15).map { convertTabText(it, warnings) })
            target.node("number-format").set("blank")
        }
    }

    /**
     * Fills the tablist section: header and footer, the player row format, the sort mode, the
     * player-list objective and layouts. Only header and footer depend on the header-footer flag;
     * the player format and sort mode are always written.
     */
    private fun convertTablist(
        configRoot: ConfigurationNode,
        groupNode: ConfigurationNode?,
        defaultGroup: ConfigurationNode?,
        out: ConfigurationNode,
        warnings: MutableList<String>
    ) {
        val tablist = out.node("tablist")

        val hf = configRoot.node("header-footer")
        if (hf.node("enabled").getBoolean(false)) {
            var header = hf.node("header").getList(String::class.java, emptyList<String>()) ?: emptyList()
            var footer = hf.node("footer").getList(String::class.java, emptyList<String>()) ?: emptyList()

            val designs = hf.node("designs")
            // Designs are consulted only when the top-level header and footer are both empty. The
            // design named "default" wins; otherwise the first declared design is used.
            if (header.isEmpty() && footer.isEmpty() && !designs.virtual() && designs.isMap) {
                val candidates = designs.childrenMap()
                val key = if (candidates.containsKey("default")) "default" else candidates.keys.firstOrNull()?.toString()
                if (key != null) {
                    header = designs.node(key).node("header").getList(String::class.java, emptyList<String>()) ?: emptyList()
                    footer = designs.node(key).node("footer").getList(String::class.java, emptyList<String>()) ?: emptyList()
                }
                if (candidates.size > 1) {
                    // The warning names the single design that was imported; the others are
                    // dropped.
                    warnings.add("TAB header-footer.designs has ${candidates.size} designs; only '${key ?: "default"}' was imported.")
                }
            }

            tablist.node("header").setList(String::class.java, header.map { convertTabText(it, warnings) })
            tablist.node("footer").setList(String::class.java, footer.map { convertTabText(it, warnings) })

            if (!hf.node("per-world").virtual() && hf.node("per-world").childrenMap().isNotEmpty()) {
                warnings.add("TAB header-footer.per-world entries were not split into separate profiles; create world-conditioned profiles in Placard if needed.")
            }
        }

        // The custom name falls back to <ph:player_name> only when neither the group nor the
        // default group sets it. Prefix, name and suffix are concatenated and then trimmed.
        val tabPrefix = convertTabText(groupNode?.node("tabprefix")?.getString() ?: defaultGroup?.node("tabprefix")?.getString().orEmpty(), warnings)
        val tabSuffix = convertTabText(groupNode?.node("tabsuffix")?.getString() ?: defaultGroup?.node("tabsuffix")?.getString().orEmpty(), warnings)
        val customName = convertTabText(groupNode?.node("customtabname")?.getString()
            ?: defaultGroup?.node("customtabname")?.getString()
            ?: "<ph:player_name>", warnings)
        tablist.node("player-format").set("${tabPrefix}${customName}${tabSuffix}".trim())

        // Only the first sorting type is used, and its type prefix is matched case-insensitively.
        val sortingTypes = configRoot.node("scoreboard-teams", "sorting-types").getList(String::class.java, emptyList<String>()) ?: emptyList()
        val firstSort = sortingTypes.firstOrNull()?.trim().orEmpty()
        when {
            firstSort.uppercase().startsWith("PLACEHOLDER:") -> {
                // The placeholder is the text between the first and second colon, kept raw. For
                // example, "PLACEHOLDER:%rank%:admin,mod" gives "%rank%".
                val placeholder = firstSort.substringAfter(':').substringBefore(':')
                tablist.node("sort-mode").set("PLACEHOLDER")
                tablist.node("sort-placeholder").set(placeholder)
            }
            // GROUPS maps to GROUP_WEIGHT, any other non-empty type maps to ALPHABETICAL, and no
            // sorting types maps to NONE.
            firstSort.uppercase().startsWith("GROUPS:") -> tablist.node("sort-mode").set("GROUP_WEIGHT")
            firstSort.isNotEmpty() -> tablist.node("sort-mode").set("ALPHABETICAL")
            else -> tablist.node("sort-mode").set("NONE")
        }

        val playerObjective = configRoot.node("playerlist-objective")
        if (!playerObjective.virtual() && playerObjective.node("enabled").getBoolean(false)) {
            val obj = tablist.node("objective")
            obj.node("enabled").set(true)
            val displayCondition = playerObjective.node("display-condition").getString().orEmpty().trim()
            val disableCondition = playerObjective.node("disable-condition").getString().orEmpty().trim()
            // A display-condition takes precedence over a disable-condition, which is negated. For
            // example, disable "world=lobby" becomes "not (world:lobby)". A disable-condition that
            // converts to "true" stays "true" instead of "not (true)".
            val condition = when {
                displayCondition.isNotEmpty() -> convertTabCondition(displayCondition, warnings)
                disableCondition.isNotEmpty() -> {
                    val converted = convertTabCondition(disableCondition, warnings)
                    if (converted == "true") "true" else "not ($converted)"
                }
                else -> "true"
            }
            obj.node("condition").set(condition)
            val value = playerObjective.node("value").getString() ?: "<ph:ping>"
            obj.node("value").set(convertTabText(value, warnings))
            val fancy = playerObjective.node("fancy-value").getString().orEmpty().trim()
            if (fancy.isNotEmpty()) {
                obj.node("fancy-value").set(convertTabText(fancy, warnings))
            }
            // Any render type other than HEARTS, including a missing one, is written as INTEGER.
            val renderType = playerObjective.node("render-type").getString("INTEGER").orEmpty().trim().uppercase()
            obj.node("render-type").set(if (renderType == "HEARTS") "HEARTS" else "INTEGER")
        }

        val layout = configRoot.node("layout")
        if (!layout.virtual() && layout.node("enabled").getBoolean(false)) {
            val srcLayouts = layout.node("layouts")
            if (!srcLayouts.virtual() && srcLayouts.isMap) {
                // Direction, empty-slot ping, remaining-players text and default skin are read
                // once and copied into every layout. Direction accepts only ROWS or COLUMNS, and
                // the ping defaults to 1000.
                val direction = layout.node("direction").getString("COLUMNS").orEmpty().trim().uppercase()
                val emptyPing = layout.node("empty-slot-ping-value").getInt(1000)
                // "%s" is replaced with <ph:remaining> before conversion. When the
                // remaining-players text is disabled the value is null, so no group gets
                // overflow-text.
                val remainingTextRaw = if (layout.node("enable-remaining-players-text").getBoolean(true)) {
                    val t = layout.node("remaining-players-text").getString("... and %s more") ?: "... and %s more"
                    convertTabText(t.replace("%s", "<ph:remaining>"), warnings)
                } else {
                    null
                }
                val defaultSkinRaw = layout.node("default-skin").getString().orEmpty().trim()
                val convertedDefaultSkin = convertTabSkin(defaultSkinRaw, warnings)
                val outLayouts = tablist.node("layouts")
                // Layouts receive descending priorities in declaration order, as sidebar boards
                // do.
                var layoutPriority = srcLayouts.childrenMap().size
                for ((layoutKey, srcLayout) in srcLayouts.childrenMap()) {
                    val layoutId = ConverterYaml.sanitizeId(layoutKey.toString())
                    val dst = outLayouts.node(layoutId)
                    dst.node("priority").set(layoutPriority--)
                    dst.node("condition").set(convertTabCondition(srcLayout.node("condition").getString().orEmpty(), warnings))
                    dst.node("direction").set(if (direction == "ROWS") "ROWS" else "COLUMNS")
                    dst.node("empty-slot-ping").set(emptyPing)
                    convertedDefaultSkin?.let { dst.node("default-skin").set(it) }

                    val fixedSlots = srcLayout.node("fixed-slots").getList(String::class.java, emptyList<String>()) ?: emptyList()
                    if (fixedSlots.isNotEmpty()) {
                        val fixedOut = dst.node("fixed-slots")
                        // Entries have the form "slot|text|skin|ping"; only the slot is required.
                        for (raw in fixedSlots) {
                            val parts = raw.split('|')
                            // An entry whose slot is missing or not an integer is skipped
                            // entirely.
                            val slot = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: continue
                            val text = convertTabText(parts.getOrNull(1).orEmpty(), warnings)
                            val skinRaw = parts.getOrNull(2)?.trim().orEmpty()
                            val skin = convertTabSkin(skinRaw, warnings)
                            val ping = parts.getOrNull(3)?.trim()?.toIntOrNull()
                            val slotNode = fixedOut.node(slot.toString())
                            // A slot with only text is written as a plain string; otherwise it
                            // becomes a map. For example, "3|<red>Hi||50" gives slot 3 with text
                            // "<red>Hi" and ping 50. A blank or mineskin skin counts as absent.
                            if (skin == null && ping == null) {
                                slotNode.set(text)
                            } else {
                                slotNode.node("text").set(text)
                                skin?.let { slotNode.node("skin").set(it) }
                                ping?.let { slotNode.node("ping").set(it) }
                            }
                        }
                    }

                    val srcGroups = srcLayout.node("groups")
                    if (!srcGroups.virtual() && srcGroups.isMap) {
                        val groupsOut = dst.node("groups")
                        for ((groupKey, groupNode) in srcGroups.childrenMap()) {
                            val groupId = ConverterYaml.sanitizeId(groupKey.toString())
                            val gDst = groupsOut.node(groupId)
                            gDst.node("condition").set(convertTabCondition(groupNode.node("condition").getString().orEmpty(), warnings))
                            // Slot entries are copied unconverted, and children with no string
                            // value are dropped.
                            val slots = groupNode.node("slots").childrenList().mapNotNull { it.getString() }
                            gDst.node("slots").setList(String::class.java, slots)
                            remainingTextRaw?.let { gDst.node("overflow-text").set(it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a blank skin or a mineskin reference, so callers write no skin key. The
     * prefix checks ignore case, but player:, texture: and unrecognised values are returned
     * exactly as given. "self" and "%player%" in any case become "self".
     */
    private fun convertTabSkin(raw: String, warnings: MutableList<String>): String? {
        if (raw.isBlank()) return null
        return when {
            raw.lowercase().startsWith("mineskin:") -> {
                warnings.add("TAB mineskin '$raw' is not fetched automatically; replace with texture:<base64> or player:<name>.")
                null
            }
            raw.lowercase().startsWith("player:") -> raw
            raw.lowercase().startsWith("texture:") -> raw
            raw.lowercase() == "self" || raw.lowercase() == "%player%" -> "self"
            else -> raw
        }
    }

    /**
     * Bars receive descending priorities starting at the total bar count. Announcement bars are
     * skipped with a warning and do not use up a priority. Progress, color and style default to
     * "100", PURPLE and PROGRESS; these values also go through convertTabText so placeholders
     * inside them are translated.
     */
    private fun convertBossbar(
        configRoot: ConfigurationNode,
        out: ConfigurationNode,
        warnings: MutableList<String>
    ) {
        val bossbar = configRoot.node("bossbar")
        if (!bossbar.node("enabled").getBoolean(false)) return

        val bars = bossbar.node("bars")
        if (bars.virtual() || !bars.isMap) return

        val outBars = out.node("bossbar", "bars")
        var priority = bars.childrenMap().size
        for ((barKey, bar) in bars.childrenMap()) {
            val barId = ConverterYaml.sanitizeId(barKey.toString())
            if (bar.node("announcement-bar").getBoolean(false)) {
                warnings.add("TAB bossbar '$barId' is an announcement-bar; timed announcements are not supported in Placard (skipped).")
                continue
            }
            val target = outBars.node(barId)
            target.node("priority").set(priority--)
            target.node("condition").set(convertTabCondition(bar.node("display-condition").getString().orEmpty(), warnings))
            target.node("text").set(convertTabText(bar.node("text").getString().orEmpty(), warnings))
            target.node("progress").set(convertTabText(bar.node("progress").getString() ?: "100", warnings))
            target.node("color").set(convertTabText(bar.node("color").getString() ?: "PURPLE", warnings))
            target.node("overlay").set(convertTabText(bar.node("style").getString() ?: "PROGRESS", warnings))
        }
    }

    private fun convertBelowname(
        configRoot: ConfigurationNode,
        out: ConfigurationNode,
        warnings: MutableList<String>
    ) {
        // Prefers a present belowname-objective node and falls back to belowname-number. When
        // neither exists the section is left out.
        val belowname = configRoot.node("belowname-objective").takeIf { !it.virtual() }
            ?: configRoot.node("belowname-number").takeIf { !it.virtual() }
            ?: return
        if (!belowname.node("enabled").getBoolean(false)) return

        val target = out.node("belowname")
        target.node("enabled").set(true)
        target.node("condition").set(convertTabCondition(belowname.node("display-condition").getString().orEmpty(), warnings))
        // Missing number and text default to <ph:health> and "<red>HP</red>".
        val numberRaw = belowname.node("number").getString() ?: "<ph:health>"
        val textRaw = belowname.node("text").getString() ?: "<red>HP</red>"
        target.node("number").set(convertTabText(numberRaw, warnings))
        target.node("text").set(convertTabText(textRaw, warnings))
        // fancy-display-players wins over fancy-display-default; when both are blank, no
        // fancy-display is written.
        val fancy = belowname.node("fancy-display-players").getString()
            ?: belowname.node("fancy-display-default").getString()
            ?: ""
        if (fancy.isNotBlank()) {
            target.node("fancy-display").set(convertTabText(fancy, warnings))
        }
    }

    /**
     * Returns how many animations were written, and 0 when the file is missing or unreadable. An
     * existing target animations.yml is merged into, and same-id entries under "animations" are
     * overwritten. If the target cannot be read it is left unchanged, with a warning, and 0 is
     * returned.
     */
    private fun importAnimations(animationsPath: Path, targetDataDir: Path, warnings: MutableList<String>): Int {
        if (!Files.exists(animationsPath)) return 0
        val srcResult = runCatching { ConverterYaml.load(animationsPath) }
        val src = srcResult.getOrElse { error ->
            warnings.add("Failed to read TAB animations.yml: ${error.message}")
            return 0
        }

        val targetPath = targetDataDir.resolve("animations.yml")
        val target = if (Files.exists(targetPath)) {
            runCatching { ConverterYaml.load(targetPath) }.getOrElse { error ->
                warnings.add("Failed to read Placard animations.yml (${error.message}); left unchanged, TAB animations not imported.")
                return 0
            }
        } else {
            ConverterYaml.newRoot(targetPath)
        }

        var count = 0
        for ((key, node) in src.childrenMap()) {
            val animId = ConverterYaml.sanitizeId(key.toString())
            // A missing change-interval is taken as 500 ms.
            val intervalMs = node.node("change-interval").getInt(500)
            val texts = node.node("texts").getList(String::class.java, emptyList<String>()) ?: emptyList()
            // Animations without texts are skipped and not counted.
            if (texts.isEmpty()) continue

            // TAB intervals are in milliseconds; convert to ticks (50 ms each).
            val intervalTicks = (intervalMs / 50).coerceAtLeast(1)
            val dest = target.node("animations", animId)
            dest.node("interval").set(intervalTicks)
            dest.node("frames").setList(String::class.java, texts.map { convertTabText(it, warnings) })
            count++
        }

        // The target file is rewritten only when at least one animation was imported.
        if (count > 0) {
            ConverterYaml.save(targetPath, target)
        }
        return count
    }

    /**
     * Handles only a permission: prefix or a world= prefix, both case-insensitive. For example, "
     * World=nether " gives "world:nether". Empty input is "true" with no warning; anything else
     * warns and becomes "true", which callers treat as always shown.
     */
    private fun convertTabCondition(raw: String, warnings: MutableList<String>): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return "true"
        if (trimmed.startsWith("permission:", ignoreCase = true)) {
            return "permission:${trimmed.substringAfter(':').trim()}"
        }
        if (trimmed.startsWith("world=", ignoreCase = true)) {
            return "world:${trimmed.substringAfter('=').trim()}"
        }
        warnings.add("TAB display-condition '$trimmed' could not be translated automatically; defaulted to 'true'.")
        return "true"
    }

    /**
     * Gradients and animation references are rewritten before the percent-placeholder pass.
     * Because that pass's pattern also matches "%animation:x%", the earlier rewrite keeps
     * animation references from being left as plain placeholders.
     */
    private fun convertTabText(raw: String, warnings: MutableList<String>): String {
        var text = raw
            .replace(TAB_GRADIENT_REGEX) { match ->
                val start = match.groupValues[1]
                val end = match.groupValues[3]
                "<gradient:$start:$end>${match.groupValues[2]}</gradient>"
            }
            .replace(TAB_ANIMATION_REGEX) { match ->
                "<anim:${ConverterYaml.sanitizeId(match.groupValues[1])}>"
            }

        // This only warns; conditional placeholders are kept unchanged by the next pass because
        // they are neither built-in nor in the TAB-only list.
        if (TAB_CONDITION_REGEX.containsMatchIn(text)) {
            warnings.add("TAB conditional placeholder (%condition:...% / %rel_condition:...%) has no built-in equivalent in Placard (use <cond:...>).")
        }

        text = text.replace(PERCENT_PLACEHOLDER) { match ->
            val key = match.groupValues[1]
            // The lookup ignores case, so "%Player%" gives <ph:player_name>. Placeholders that are
            // not built in are kept verbatim, with a warning only for known TAB-only names or
            // prefixes.
            BUILTIN_MAP[key.lowercase()] ?: run {
                val lower = key.lowercase()
                if (lower in TAB_ONLY_PLACEHOLDERS || TAB_ONLY_PREFIXES.any { lower.startsWith(it) }) {
                    warnings.add("TAB placeholder '%$key%' has no built-in equivalent in Placard (install PlaceholderAPI or replace it).")
                }
                match.value
            }
        }
        return text
    }

    private companion object {
        /**
         * Group 1 is the opening hex color, group 2 the enclosed text, and group 3 the closing hex
         * color.
         */
        private val TAB_GRADIENT_REGEX = Regex("<(#[0-9a-fA-F]{6})>(.*?)</(#[0-9a-fA-F]{6})>")
        private val TAB_ANIMATION_REGEX = Regex("%animation:([^%]+)%")
        private val TAB_CONDITION_REGEX = Regex("%(?:rel_)?condition:([^%]+)%")
        /**
         * Spaces are not allowed inside, so text such as "%s more" or "50% off" is not treated as
         * a placeholder.
         */
        private val PERCENT_PLACEHOLDER = Regex("%([a-zA-Z0-9_.:-]+)%")

        /**
         * Keys are lowercase because lookups lowercase the placeholder name first.
         */
        private val BUILTIN_MAP = mapOf(
            "player" to "<ph:player_name>",
            "uuid" to "<ph:player_uuid>",
            "ping" to "<ph:ping>",
            "world" to "<ph:world>",
            "online" to "<ph:online>",
            "health" to "<ph:health>",
            "xpos" to "<ph:x>",
            "ypos" to "<ph:y>",
            "zpos" to "<ph:z>"
        )

        /**
         * These names are never replaced; they only decide whether an unmapped placeholder earns a
         * warning.
         */
        private val TAB_ONLY_PLACEHOLDERS = setOf(
            "worldonline", "time", "date", "staffonline", "nonstaffonline",
            "memory-used", "memory-max", "memory-used-gb", "memory-max-gb",
            "player-version", "player-version-id", "luckperms-prefix", "luckperms-suffix",
            "luckperms-prefixes", "luckperms-suffixes", "vault-prefix", "vault-suffix",
            "displayname", "group", "vanished", "bedrock", "tps", "mspt", "deaths",
            "server", "serveronline", "gamemode"
        )

        /**
         * Prefix matches against the lowercased name. For example, "%online_survival%" warns
         * through "online_".
         */
        private val TAB_ONLY_PREFIXES = listOf(
            "bossbar_announce_time_", "online_", "playerlist-group_", "tab_", "rel_tab_"
        )
    }
}
