/*
 * Converts a FeatherBoard plugin folder into a single Placard profile file, plus entries in
 * Placard's animations file. `convert` checks that scoreboard files exist, reads the global config
 * for score hiding and the default assigning method, then turns each sorted scoreboard file into a
 * node under `sidebar.boards`. Each title and line goes through `convertLineNode`; it sends every
 * frame to `convertFrame` for tag rewriting, and lines with several frames are recorded in the
 * shared `animationsRoot`. One warnings list is passed to every helper and deduplicated at the
 * end. Both files are saved only after the loop, and only when at least one board was imported.
 */
package cc.veldator.placard.core.converter

import java.nio.file.Files
import java.nio.file.Path
import org.spongepowered.configurate.ConfigurationNode

/**
 * Converts FeatherBoard configuration to Placard profiles by translating scoreboard
 * YAML files into `sidebar.boards` structures inside a generated `imported_featherboard`
 * profile. FeatherBoard animations become inline `<anim:id>` tags plus entries
 * in `animations.yml`.
 */
class FeatherBoardConverter : PluginConverter {

    override val id = "featherboard"
    override val pluginFolderName = "FeatherBoard"

    /**
     * Both early error returns happen before anything is read or written, so a folder without
     * usable scoreboard YAML leaves the target directory untouched.
     */
    override fun convert(sourceDir: Path, targetDataDir: Path): ConversionResult {
        val scoreboardsDir = sourceDir.resolve("scoreboards")
        if (!Files.isDirectory(scoreboardsDir)) {
            return ConversionResult(
                source = id,
                errors = listOf("FeatherBoard scoreboards/ directory not found in ${sourceDir.toAbsolutePath()}"),
            )
        }

        // Sorting by path fixes the order of boards, and that order sets the fallback priorities
        // below. For example, a.yml, b.yml and c.yml get 3, 2 and 1 when none sets a priority.
        val scoreboardFiles = Files.list(scoreboardsDir).use { stream ->
            stream.filter { path ->
                Files.isRegularFile(path) && (path.toString().endsWith(".yml") || path.toString().endsWith(".yaml"))
            }.sorted().toList()
        }
        if (scoreboardFiles.isEmpty()) {
            return ConversionResult(
                source = id,
                errors = listOf("No scoreboard YAML files found in ${scoreboardsDir.toAbsolutePath()}"),
            )
        }

        val warnings = mutableListOf<String>()

        val configFile = sourceDir.resolve("config.yml")
        // A missing or unparsable config.yml leaves fbConfig null, so the reads below fall back to
        // hide-score true and PERMISSION assigning.
        val fbConfig = if (Files.exists(configFile)) {
            runCatching { ConverterYaml.load(configFile) }.getOrElse {
                warnings += "Failed to parse FeatherBoard config.yml (${it.message}); using defaults."
                null
            }
        } else {
            null
        }

        val hideScore = fbConfig?.node("tweaks", "hide-score")?.getBoolean(true) ?: true
        // readAssigningMethod returns null for a blank or `global` value, so those also fall back
        // to PERMISSION.
        val globalAssigning = readAssigningMethod(fbConfig?.node("assigning")) ?: "PERMISSION"

        if (fbConfig?.node("resource-pack", "enabled")?.getBoolean(false) == true) {
            warnings += "FeatherBoard config.yml has resource-pack.enabled: true, " +
                "which is not supported in Placard (skipped)."
        }
        val effectsDir = sourceDir.resolve("effects")
        // `use` closes the directory stream, and anyMatch stops at the first YAML file it finds.
        if (Files.isDirectory(effectsDir) && Files.list(effectsDir).use { stream ->
                stream.anyMatch { Files.isRegularFile(it) && (it.toString().endsWith(".yml") || it.toString().endsWith(".yaml")) }
            }
        ) {
            warnings += "FeatherBoard custom effects (effects/*.yml) are not supported in Placard (skipped)."
        }

        val animationsFile = targetDataDir.resolve("animations.yml")
        // An existing animations.yml is loaded so that its other entries are kept. If it cannot be
        // parsed, it is left unchanged with a warning, and a fresh root collects entries that are
        // never written.
        var animationsReadable = true
        val animationsRoot = if (Files.exists(animationsFile)) {
            runCatching { ConverterYaml.load(animationsFile) }.getOrElse {
                warnings += "Failed to parse Placard animations.yml (${it.message}); left unchanged, FeatherBoard animations not imported."
                animationsReadable = false
                ConverterYaml.newRoot(animationsFile)
            }
        } else {
            ConverterYaml.newRoot(animationsFile)
        }

        var animationCount = 0
        val profilePath = targetDataDir.resolve("profiles").resolve("$PROFILE_ID.yml")
        // The profile is built from a new root rather than by loading any existing file at
        // profilePath.
        val profile = ConverterYaml.newRoot(profilePath)
        profile.node("id").set(PROFILE_ID)
        profile.node("priority").set(0)
        profile.node("condition").set("true")
        val boardsOut = profile.node("sidebar", "boards")

        // Each board takes one value from this countdown whether or not it sets its own priority
        // (see below).
        var fallbackPriority = scoreboardFiles.size
        var importedBoards = 0

        for (file in scoreboardFiles) {
            // The board id is the file name without its last extension, so "vip.yml" gives "vip"
            // before sanitizing.
            val sourceBoardId = file.fileName.toString().substringBeforeLast('.')
            val boardId = ConverterYaml.sanitizeId(sourceBoardId)
            val loaded = runCatching { ConverterYaml.load(file) }
            val root = loaded.getOrElse {
                warnings += "Skipped malformed FeatherBoard file '${file.fileName}': ${it.message}"
                continue
            }

            val settingsNode = root.node("settings")
            // Only an explicit false disables a board; when `enabled` is absent, the board is
            // imported.
            if (!settingsNode.node("enabled").virtual() && !settingsNode.node("enabled").getBoolean(true)) {
                warnings += "FeatherBoard '$boardId' is disabled (settings.enabled: false), skipped."
                continue
            }

            val linesNode = root.node("lines")
            // A scalar `lines` value, or none at all, cannot supply lines, so the file is skipped.
            if (linesNode.virtual() || (!linesNode.isMap && !linesNode.isList)) {
                warnings += "FeatherBoard file '${file.fileName}' has no valid 'lines' section (skipped)."
                continue
            }

            if (!root.node("images").virtual()) {
                warnings += "FeatherBoard '$boardId' defines resource-pack images, " +
                    "which are not supported in Placard (skipped)."
            }
            if (!root.node("fonts").virtual()) {
                warnings += "FeatherBoard '$boardId' defines custom resource-pack fonts, " +
                    "which are not supported in Placard (skipped)."
            }
            // Each script section that is present adds its own warning, but the board is still
            // imported without it.
            for (scriptKey in SCRIPT_SECTIONS) {
                if (!root.node(scriptKey).virtual()) {
                    warnings += "FeatherBoard '$boardId' uses '$scriptKey' JavaScript scripts, " +
                        "which are not supported in Placard (skipped)."
                }
            }

            // Scalar settings, other than the behaviour keys, are collected to resolve `{{
            // setting:key }}` tags in frames. For example, `server-name: Hub` turns `{{
            // setting:server-name }}` into "Hub".
            val settingsValues = mutableMapOf<String, String>()
            if (settingsNode.isMap) {
                for ((key, value) in settingsNode.childrenMap()) {
                    val settingKey = key.toString()
                    if (settingKey in BEHAVIOUR_SETTINGS || value.isList || value.isMap) {
                        continue
                    }
                    value.string?.let { settingsValues[settingKey] = it }
                }
            }

            // The countdown is decremented in both branches. With three files where the first sets
            // priority 50, the first board gets 50, and the second gets 2 if it sets none.
            val priority = if (!settingsNode.node("priority").virtual()) {
                settingsNode.node("priority").getInt(fallbackPriority--)
            } else {
                fallbackPriority--
            }
            // A board-level assigning value overrides the global one; a board-level `global` falls
            // through to it.
            val assigning = readAssigningMethod(settingsNode.node("assigning")) ?: globalAssigning
            val condition = resolveCondition(boardId, assigning, warnings)

            val boardOut = boardsOut.node(boardId)
            boardOut.node("priority").set(priority)
            boardOut.node("condition").set(condition)
            // hideScore applies to every imported board.
            boardOut.node("number-format").set(if (hideScore) "blank" else "default")

            var title: String? = null
            val lines = mutableListOf<String>()
            val titleNode = root.node("title")
            // A top-level `title` node takes precedence. If it converts to an empty string, title
            // becomes "" rather than null, so a `title` key inside lines is then kept as an
            // ordinary line.
            if (!titleNode.virtual()) {
                val (titleLine, addedTitleAnimations) = convertLineNode(
                    titleNode, boardId, "title", settingsValues, animationsRoot, warnings,
                )
                animationCount += addedTitleAnimations
                title = titleLine
            }

            // Map sections keep their keys; list entries are keyed by position.
            val lineEntries = if (linesNode.isMap) {
                linesNode.childrenMap().map { (key, value) -> key.toString() to value }
            } else {
                linesNode.childrenList().mapIndexed { index, value -> "line_$index" to value }
            }

            for ((key, lineNode) in lineEntries) {
                val (line, addedAnimations) = convertLineNode(
                    lineNode, boardId, key, settingsValues, animationsRoot, warnings,
                )
                animationCount += addedAnimations
                // Only the first lines entry keyed "title" (in any case) can become the title.
                // List entries are keyed line_N and never match.
                if (title == null && key.equals("title", ignoreCase = true)) {
                    title = line
                } else {
                    lines += line
                }
            }

            if (title == null) {
                // With no title, the first line is promoted; a board without any lines gets the
                // default bold gold text.
                title = if (lines.isNotEmpty()) lines.removeAt(0) else "<bold><gold>Placard</gold></bold>"
            }
            // The warning reports the full count, but only the first MAX_LINES lines are written.
            if (lines.size > MAX_LINES) {
                warnings += "FeatherBoard '$boardId' has ${lines.size} lines; truncated to $MAX_LINES."
            }
            boardOut.node("title").set(title)
            boardOut.node("lines").setList(String::class.java, lines.take(MAX_LINES))
            importedBoards++
        }

        // Returning here skips both saves, so animation entries collected in memory during this
        // run are discarded too.
        if (importedBoards == 0) {
            return ConversionResult(
                source = id,
                warnings = warnings.distinct(),
                errors = listOf("No enabled/valid FeatherBoard scoreboards were imported."),
            )
        }

        // animations.yml is only written when this run created at least one animation and any
        // existing file could be parsed.
        if (animationCount > 0 && animationsReadable) {
            ConverterYaml.save(animationsFile, animationsRoot)
        }
        // The profile is written after animations.yml, so the `<anim:id>` tags it contains refer
        // to entries already saved.
        ConverterYaml.save(profilePath, profile)

        // importedAnimations counts the lines that became animations this run; it is reported as 0
        // when animations.yml could not be read, because those entries were never written.
        return ConversionResult(
            source = id,
            importedProfiles = listOf(PROFILE_ID),
            importedAnimations = if (animationsReadable) animationCount else 0,
            warnings = warnings.distinct(),
        )
    }

    /**
     * FeatherBoard `settings.assigning` can be a single method or a list; the value or the
     * first list entry is used, and a blank or `global` value yields null.
     */
    private fun readAssigningMethod(node: ConfigurationNode?): String? {
        // An empty list yields null through firstOrNull. Surrounding spaces are trimmed, and case
        // is left for resolveCondition to normalise.
        if (node == null || node.virtual()) return null
        val method = if (node.isList) {
            node.getList(String::class.java, emptyList())?.firstOrNull()
        } else {
            node.string
        } ?: return null
        return method.trim().takeIf { it.isNotEmpty() && !it.equals("global", ignoreCase = true) }
    }

    private fun resolveCondition(boardId: String, assigning: String, warnings: MutableList<String>): String {
        // A board whose sanitized id is `default` is always shown, whatever its assigning method.
        if (boardId == DEFAULT_BOARD_ID) return "true"
        // Upper-casing lets "world" or "World" match WORLD. For example, board vip with PERMISSION
        // gives "permission:featherboard.group.vip".
        return when (assigning.uppercase()) {
            "PERMISSION" -> "permission:featherboard.group.$boardId"
            "GROUP" -> {
                warnings += "FeatherBoard '$boardId' uses GROUP assigning; mapped to " +
                    "'permission:group.$boardId' (verify with your permission plugin)."
                "permission:group.$boardId"
            }
            "WORLD" -> "world:$boardId"
            else -> {
                warnings += "FeatherBoard '$boardId' uses assigning '$assigning', which has no direct " +
                    "Placard equivalent (defaulted to 'permission:featherboard.group.$boardId')."
                "permission:featherboard.group.$boardId"
            }
        }
    }

    /**
     * Converts a single FeatherBoard line/title node into (placard line, extra animations created).
     * FeatherBoard's rotating `frames` + `interval` map to Placard inline `<anim:id>` tags.
     */
    private fun convertLineNode(
        node: ConfigurationNode,
        boardId: String,
        lineKey: String,
        settings: Map<String, String>,
        animationsRoot: ConfigurationNode,
        warnings: MutableList<String>,
    ): Pair<String, Int> {
        // A scalar line is treated as a single frame. A disabled frame, or a node without a string
        // value, yields an empty line and no animation.
        if (!node.isMap) {
            val raw = node.string ?: return "" to 0
            return (convertFrame(raw, boardId, settings, warnings) ?: "") to 0
        }

        // The random flag is not carried over; frames keep their listed order.
        if (node.node("random").getBoolean(false)) {
            warnings += "FeatherBoard '$boardId' line '$lineKey' uses random: true; " +
                "Placard plays animation frames sequentially."
        }

        // `frames` is read in preference to `text`, and whichever is chosen is read as a list of
        // strings.
        val frameNode = when {
            !node.node("frames").virtual() -> node.node("frames")
            !node.node("text").virtual() -> node.node("text")
            else -> null
        }
        val rawFrames = frameNode?.getList(String::class.java, emptyList()) ?: emptyList()
        // The interval defaults to 20, and values of 0 or below are raised to 1.
        val interval = node.node("interval").getInt(20).coerceAtLeast(1)

        // convertFrame returns null for frames marked disabled, so mapNotNull drops them before
        // the frames are counted.
        val converted = rawFrames.mapNotNull { convertFrame(it, boardId, settings, warnings) }
        // A single surviving frame is inlined without an animation entry. Two or more create an
        // entry whose id derives from board and key, so "fb_vip_3" is reused on every run and
        // overwrites the same node.
        return when {
            converted.isEmpty() -> "" to 0
            converted.size == 1 -> converted.first() to 0
            else -> {
                val animId = ConverterYaml.sanitizeId("fb_${boardId}_$lineKey")
                val animNode = animationsRoot.node("animations", animId)
                animNode.node("interval").set(interval)
                animNode.node("frames").setList(String::class.java, converted)
                "<anim:$animId>" to 1
            }
        }
    }

    private fun convertFrame(
        raw: String,
        boardId: String,
        settings: Map<String, String>,
        warnings: MutableList<String>,
    ): String? {
        // Settings are substituted first, so their values then pass through the metadata, script,
        // effect and placeholder steps below. Unknown keys become empty text.
        var text = SETTING_TAG.replace(raw) { match ->
            val key = match.groupValues[1].trim()
            settings[key] ?: run {
                warnings += "FeatherBoard '$boardId': unresolved setting " +
                    "'{{ setting:$key }}' left empty."
                ""
            }
        }

        // The metadata prefix must start the frame, and every token ends with '|'. For
        // "|score:5|hide|Hello", group 1 is "score:5|hide|", which gives the tokens score:5 and
        // hide, and the frame text becomes "Hello".
        val metadataMatch = FRAME_METADATA_PREFIX.find(text)
        if (metadataMatch != null) {
            val tokens = metadataMatch.groupValues[1].split('|').map { it.trim() }.filter { it.isNotEmpty() }
            // A `disabled` token anywhere in the prefix removes the whole frame.
            if (tokens.any { it.equals("disabled", ignoreCase = true) }) {
                return null
            }
            for (token in tokens) {
                val lower = token.lowercase()
                // The `show` and `static` tokens match no branch, so they are removed without a
                // warning.
                when {
                    lower.startsWith("font:") -> warnings += "FeatherBoard '$boardId' uses custom font metadata " +
                        "'|$token|', which was stripped."
                    lower == "hide" || lower == "visible:false" -> warnings += "FeatherBoard '$boardId' uses frame " +
                        "visibility metadata '|$token|', which was stripped."
                    lower.startsWith("score:") || lower.all { it.isDigit() } -> warnings += "FeatherBoard '$boardId' " +
                        "uses per-frame score metadata '|$token|', which was stripped."
                }
            }
            // This drops the entire matched prefix, including its final '|'.
            text = text.substring(metadataMatch.range.last + 1)
        }

        // The non-greedy match with DOT_MATCHES_ALL removes each `<% ... %>` block separately,
        // even when it spans several lines.
        if (INLINE_SCRIPT_TAG.containsMatchIn(text)) {
            warnings += "FeatherBoard '$boardId' uses inline script tags (<% ... %>), which are not supported in Placard (stripped)."
            text = INLINE_SCRIPT_TAG.replace(text, "")
        }

        if (IMAGE_OR_OFFSET_TAG.containsMatchIn(text)) {
            warnings += "FeatherBoard '$boardId' uses {{ image:... }} / {{ offset:... }} resource-pack tags, which are not supported in Placard (stripped)."
            text = IMAGE_OR_OFFSET_TAG.replace(text, "")
        }

        // Only the effect tags are removed; the text they enclose stays, so "<scroll>Hi</scroll>"
        // becomes "Hi".
        val stripped = EFFECT_TAG.replace(text, "")
        if (stripped != text) {
            warnings += "FeatherBoard '$boardId' uses custom effect tags (<scroll>/<glow>/<multiply>/etc.) which were stripped."
            text = stripped
        }

        // Names are lowercased before lookup, so "{Player}" becomes "<ph:player_name>". A
        // `placeholderapi_` prefix is dropped without a warning, so
        // "{placeholderapi_vault_eco_balance}" becomes "%vault_eco_balance%". Any other name
        // becomes %name% with a warning.
        return CURLY_PLACEHOLDER.replace(text) { match ->
            val name = match.groupValues[1].lowercase()
            BUILTIN_MAP[name] ?: if (name.startsWith("placeholderapi_")) {
                "%${name.removePrefix("placeholderapi_")}%"
            } else {
                warnings += "FeatherBoard '$boardId': unmapped placeholder '{$name}' converted to " +
                    "'%$name%' (verify with PlaceholderAPI)."
                "%$name%"
            }
        }
    }

    private companion object {
        private const val PROFILE_ID = "imported_featherboard"
        private const val DEFAULT_BOARD_ID = "default"
        private const val MAX_LINES = 15

        /**
         * Setting keys may contain letters, digits and hyphens only; a tag whose key has other
         * characters is not substituted.
         */
        private val SETTING_TAG = Regex("""\{\{\s*setting:([a-zA-Z0-9-]+)\s*}}""")
        private val IMAGE_OR_OFFSET_TAG = Regex("""\{\{\s*(?:image|offset):[^}]+}}""", RegexOption.IGNORE_CASE)
        private val INLINE_SCRIPT_TAG = Regex("""<%.*?%>""", RegexOption.DOT_MATCHES_ALL)
        private val FRAME_METADATA_PREFIX = Regex(
            """^\|((?:(?:score:-?\d+|-?\d+|hide|show|visible:(?:true|false)|static|disabled|font:[a-z0-9_.-]+:[a-z0-9_.-]+)\|)+)""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * The lookarounds skip single-brace names that sit inside double braces, such as
         * `{{name}}`, so those braces are left as written.
         */
        private val CURLY_PLACEHOLDER = Regex("""(?<!\{)\{([a-zA-Z0-9_.-]+)}(?!})""")
        private val EFFECT_TAG = Regex(
            """</?(scroll|glow|pulse|wave|fade|delay|repeat|multiply|whenempty|script)[^>]*>""",
            RegexOption.IGNORE_CASE,
        )

        private val SCRIPT_SECTIONS = listOf(
            "script-pre",
            "script-post",
            "compile-script-pre",
            "compile-script-post",
        )

        /**
         * These keys control how a board is imported and are never offered as `{{ setting:... }}`
         * values.
         */
        private val BEHAVIOUR_SETTINGS = setOf(
            "priority",
            "assigning",
            "fallback",
            "enabled",
            "include-in-debug",
            "reset-on-override",
            "prevent-override",
        )

        /**
         * The keys are lowercase because convertFrame lowercases names before looking them up.
         */
        private val BUILTIN_MAP = mapOf(
            "player" to "<ph:player_name>",
            "playername" to "<ph:player_name>",
            "onlineplayers" to "<ph:online>",
            "ping" to "<ph:ping>",
            "world" to "<ph:world>",
            "health" to "<ph:health>",
            "maxhealth" to "<ph:max_health>",
            "level" to "<ph:level>",
            "x" to "<ph:x>",
            "y" to "<ph:y>",
            "z" to "<ph:z>",
        )
    }
}
