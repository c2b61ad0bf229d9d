/*
 * Runs each registered converter over sample files written under a "source" folder, with output
 * going to a "placard" data folder. convert fails the test on any error and returns the result, so
 * tests check imported ids, counts and warnings by substring. Profiles and animations are read
 * back through a reloaded TestEngine, holograms through YamlHologramStorage, and raw profile YAML
 * through ConverterYaml to check translated fields. Two converters also check that an unparsable
 * existing animations.yml is left alone.
 */
package cc.veldator.placard.core.converter

import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.core.DirectScheduler
import cc.veldator.placard.core.TestEngine
import cc.veldator.placard.core.storage.YamlHologramStorage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.spongepowered.configurate.ConfigurationNode
import java.nio.file.Files
import java.nio.file.Path

/** Each converter on a small sample of its plug-in's files; the output is read back by Placard's own loaders. */
class ConverterTest {
    @TempDir
    lateinit var dir: Path

    private val source get() = dir.resolve("source")
    private val data get() = dir.resolve("placard")

    private fun write(relative: String, text: String) {
        val path = source.resolve(relative)
        Files.createDirectories(path.parent)
        // trimIndent strips the raw strings' code indentation, so the YAML keeps only its own
        // nesting.
        Files.writeString(path, text.trimIndent() + "\n")
    }

    private fun convert(id: String): ConversionResult {
        // An unknown converter id fails here on the !! null check. Errors must be empty, while
        // warnings are allowed and checked separately.
        val result = ConverterRegistry.get(id)!!.convert(source, data)
        assertEquals(emptyList<String>(), result.errors)
        return result
    }

    /** Loads the written profiles and animations through a reload, as `/placard import` users do next. */
    private fun reloadData() = TestEngine(data).engine.also {
        assertInstanceOf(ReloadResult.Success::class.java, it.reload())
    }

    private fun holograms(): Map<String, HologramDefinition> {
        // The engine here is never reloaded; it only supplies the condition registry that the
        // storage needs to parse condition expressions.
        val conditions = TestEngine(data).engine.conditions
        // loadAll returns a future that join waits on. Parsed conditions are set to null so
        // definitions compare by value and only conditionExpression is checked.
        return YamlHologramStorage(data.resolve("holograms"), DirectScheduler, conditions).loadAll().join()
            .associate { it.id to it.copy(condition = null) }
    }

    private fun ConfigurationNode.strings(vararg path: String) = node(*path).getList(String::class.java)

    /**
     * Each fragment must appear in at least one warning; the failure message lists every warning
     * given.
     */
    private fun assertWarned(result: ConversionResult, vararg fragments: String) = fragments.forEach { fragment ->
        assertTrue(result.warnings.any { fragment in it }, "no warning with '$fragment' in ${result.warnings}")
    }

    /** A second run over a Placard animations.yml that no longer parses warns and leaves the file as it is. */
    private fun assertUnreadableAnimationsKept(id: String) {
        Files.writeString(data.resolve("animations.yml"), "animations: [\n")
        val result = convert(id)
        assertWarned(result, "Placard animations.yml")
        // No animations are imported and the broken file's text is exactly as written.
        assertEquals(listOf(0, "animations: [\n"), listOf(result.importedAnimations, Files.readString(data.resolve("animations.yml"))))
    }

    @Test
    fun tab() {
        // Ping spoofing, anti-override and the announcement bar have no Placard counterpart here,
        // so each should produce a warning instead of output.
        write("config.yml", """
            scoreboard-teams:
              anti-override: true
              sorting-types: ["GROUPS:owner,vip,default"]
            header-footer:
              enabled: true
              header: ["<#ff0000>Welcome</#0000ff>", "%animation:Wave%"]
              footer: ["Ping: %ping%ms"]
            scoreboard:
              enabled: true
              scoreboards:
                main:
                  display-condition: "permission:tab.sb"
                  title: "&bServer"
                  lines: ["Player: %player%", "TPS: %tps%"]
            bossbar:
              enabled: true
              bars:
                news: {text: "News", announcement-bar: true}
                hp: {display-condition: "world=arena", text: "HP %health%", progress: "50", color: RED}
            ping-spoof:
              enabled: true
        """)
        // _DEFAULT_ becomes the base profile imported_tab, while other groups become their own
        // profiles with the group name appended.
        write("groups.yml", """
            _DEFAULT_: {tabprefix: "&7", tagprefix: "&7"}
            VIP: {tabprefix: "&6[VIP] ", tagprefix: "&6"}
        """)
        // Empty has no texts and is not imported, so only one animation counts.
        write("animations.yml", """
            Wave: {change-interval: 200, texts: ["&aA", "&bB"]}
            Empty: {texts: []}
        """)
        val result = convert("tab")
        assertEquals(listOf("imported_tab", "imported_tab_VIP"), result.importedProfiles)
        assertEquals(1, result.importedAnimations)
        // '%tps%' has no mapping and is kept as written in the board lines, with a warning.
        assertWarned(result, "ping-spoof", "anti-override", "'news' is an announcement-bar", "'%tps%'")

        val engine = reloadData()
        // profiles.all() lists the VIP profile, at priority 11, before the base profile at 0.
        assertEquals(listOf("imported_tab_VIP" to 11, "imported_tab" to 0), engine.profiles.all().map { it.id to it.priority })
        // The change-interval of 200 becomes 4 ticks, so tick 0 shows "&aA" and tick 4 has moved
        // on to "&bB".
        assertEquals(listOf(4, "&aA", "&bB"), engine.animations.get("Wave")!!.let { listOf(it.intervalTicks, it.frameAt(0), it.frameAt(4)) })

        val main = ConverterYaml.load(data.resolve("profiles/imported_tab.yml"))
        val tablist = main.node("tablist")
        // A colour tag closed by a different colour becomes a MiniMessage gradient between the
        // two, and %animation:Wave% becomes an <anim:Wave> tag.
        assertEquals(listOf("<gradient:#ff0000:#0000ff>Welcome</gradient>", "<anim:Wave>"), tablist.strings("header"))
        assertEquals(listOf("Ping: <ph:ping>ms"), tablist.strings("footer"))
        // The group's tab prefix is put in front of the translated player placeholder, and GROUPS
        // sorting becomes GROUP_WEIGHT.
        assertEquals(listOf("&7<ph:player_name>", "GROUP_WEIGHT"), listOf(tablist.node("player-format").string, tablist.node("sort-mode").string))
        assertEquals(listOf("TEAM", "&7"), listOf(main.node("nametag", "mode").string, main.node("nametag", "prefix").string))
        val board = main.node("sidebar", "boards", "main")
        // The display condition passes through as written, and the title keeps its & colour code
        // for the engine to read.
        assertEquals(listOf("permission:tab.sb", "&bServer"), listOf(board.node("condition").string, board.node("title").string))
        assertEquals(listOf("Player: <ph:player_name>", "TPS: %tps%"), board.strings("lines"))
        val bars = main.node("bossbar", "bars")
        // The announcement bar is dropped, so only hp is left.
        assertEquals(listOf("hp"), bars.childrenMap().keys.map(Any::toString))
        // "world=arena" is rewritten into the "world:" atom, and the overlay is set to PROGRESS
        // although the source gives none.
        assertEquals(
            listOf("2", "world:arena", "HP <ph:health>", "50", "RED", "PROGRESS"),
            listOf("priority", "condition", "text", "progress", "color", "overlay").map { bars.node("hp", it).string },
        )
        // The VIP profile's condition uses the group name lowercased.
        val vip = ConverterYaml.load(data.resolve("profiles/imported_tab_VIP.yml"))
        assertEquals(
            listOf("group:vip", "&6[VIP] <ph:player_name>", "&6"),
            listOf(vip.node("condition").string, vip.node("tablist", "player-format").string, vip.node("nametag", "prefix").string),
        )
        assertUnreadableAnimationsKept("tab")
    }

    @Test
    fun featherboard() {
        write("config.yml", "tweaks:\n  hide-score: false\n")
        // The title's {{ setting:server-name }} is filled from settings. The rotating line becomes
        // an animation, with the |disabled| text dropped and the |score:5| metadata stripped with
        // a warning. The placeholderapi_ prefix is removed to give %vault_eco%.
        write("scoreboards/default.yml", """
            settings:
              priority: 5
              server-name: Veld
            title:
              text: ["&6{{ setting:server-name }}"]
            lines:
              welcome:
                text: ["Hi {player}"]
              rotating:
                interval: 10
                text: ["|score:5|One", "Two {placeholderapi_vault_eco}", "|disabled|Never"]
        """)
        // A board disabled in its settings is skipped with a warning.
        write("scoreboards/off.yml", "settings:\n  enabled: false\nlines: [x]\n")
        // This board has no title block, so its first line becomes the title and leaves the lines
        // list. WORLD assigning gives the condition "world:vip" from the board's file name.
        write("scoreboards/vip.yml", """
            settings:
              assigning: WORLD
            lines: ["Line {unknownthing}", "Second"]
        """)
        val result = convert("featherboard")
        // Every board goes into one profile; each board becomes an entry under sidebar.boards.
        assertEquals(listOf("imported_featherboard"), result.importedProfiles)
        assertEquals(1, result.importedAnimations)
        assertWarned(result, "'off' is disabled", "score metadata '|score:5|'", "unmapped placeholder '{unknownthing}'")

        val engine = reloadData()
        assertEquals(listOf("imported_featherboard"), engine.profiles.all().map { it.id })
        // With interval 10 and two frames left after the disabled one is dropped, tick 0 shows
        // "One" and tick 10 shows the second frame.
        assertEquals(listOf("One", "Two %vault_eco%"), listOf(0L, 10).map { engine.animations.get("fb_default_rotating")!!.frameAt(it) })

        val boards = ConverterYaml.load(data.resolve("profiles/imported_featherboard.yml")).node("sidebar", "boards")
        assertEquals(listOf("default", "vip"), boards.childrenMap().keys.map(Any::toString))
        // The settings priority of 5 is kept, and a board without WORLD assigning gets the
        // always-true condition.
        assertEquals(
            listOf("5", "true", "default", "&6Veld"),
            listOf("priority", "condition", "number-format", "title").map { boards.node("default", it).string },
        )
        assertEquals(listOf("Hi <ph:player_name>", "<anim:fb_default_rotating>"), boards.strings("default", "lines"))
        assertEquals(
            listOf("2", "world:vip", "Line %unknownthing%"),
            listOf("priority", "condition", "title").map { boards.node("vip", it).string },
        )
        assertEquals(listOf("Second"), boards.strings("vip", "lines"))
        assertUnreadableAnimationsKept("featherboard")
    }

    @Test
    fun decentholograms() {
        // The location uses commas as decimal points, so "10,5" and "-3,25" read as 10.5 and
        // -3.25. Facing becomes yaw, display-range becomes view distance and the permission
        // becomes a "permission:" condition. Only the first page is kept, and icon lines and
        // sounds are dropped with warnings. Actions from both click sides are merged into one
        // list.
        write("holograms/lobby.yml", """
            location: "world:10,5:64:-3,25"
            display-range: 32
            permission: dh.see
            facing: 90.0
            pages:
              - lines:
                  - content: "&aWelcome"
                  - content: "#ICON: DIAMOND"
                  - {content: "Players: %server_online%", offsetX: 0.5}
                actions:
                  LEFT: ["MESSAGE: hi"]
                  RIGHT: ["CONSOLE: say a:b", "PLAYER: spawn", "SOUND: x"]
              - lines:
                  - content: "page two"
        """)
        // The disabled hologram and the one with an unreadable location are each skipped with a
        // warning.
        write("holograms/hidden.yml", "enabled: false\nlocation: \"world:0:0:0\"\n")
        write("holograms/lost.yml", "location: nowhere\n")
        // an existing Placard hologram of the same name is kept
        Files.createDirectories(data.resolve("holograms"))
        Files.writeString(data.resolve("holograms/lobby.yml"), "lines: [mine]\n")

        val result = convert("decentholograms")
        assertEquals(listOf("dh_lobby"), result.importedHolograms)
        assertWarned(
            result, "2 pages", "item/entity line '#ICON: DIAMOND'", "offsetX/offsetZ", "(LEFT, RIGHT)",
            "action type 'SOUND'", "'hidden' is disabled", "'lost' has invalid location",
        )
        val loaded = holograms()
        // The existing file still holds the user's line, while the import is stored under
        // dh_lobby.
        assertEquals(listOf("mine"), loaded.getValue("lobby").lines)
        // MESSAGE, CONSOLE and PLAYER actions map to message, command and player_command. Pitch
        // falls to 0 and the offset line's text is still kept.
        assertEquals(
            HologramDefinition(
                id = "dh_lobby",
                source = HologramSource.CONFIG,
                location = HologramLocation("world", 10.5, 64.0, -3.25, 90f, 0f),
                lines = listOf("&aWelcome", "Players: %server_online%"),
                viewDistance = 32.0,
                conditionExpression = "permission:dh.see",
                clickActions = listOf("[message] hi", "[command] say a:b", "[player_command] spawn"),
            ),
            loaded.getValue("dh_lobby"),
        )
    }

    @Test
    fun fancyholograms() {
        // Both scale_x and a scale block are given, and the expected style shows scale_x winning
        // for x while y comes from the block. PERMISSION_NEEDED becomes a permission condition
        // built from the hologram name, and the lowercase billboard and alignment values are
        // uppercased. The ITEM hologram is skipped with a warning.
        write("holograms.yml", """
            holograms:
              shop:
                location: {world: world, x: 1.0, y: 65.0, z: 2.0, yaw: 45.0, pitch: 5.0}
                text: ["<gold>Shop", "Open"]
                visibility_distance: 20
                visibility: PERMISSION_NEEDED
                billboard: vertical
                text_alignment: left
                scale_x: 2
                scale: {x: 3, y: 1.5}
                translation: {y: 0.5}
                background: "#80FF0000"
                text_shadow: true
                see_through: true
                line_width: 150
              npc:
                type: ITEM
                location: {world: world, x: 0, y: 0, z: 0}
        """)
        // This per-file format nests everything under data. MANUAL visibility and the linked NPC
        // cannot be carried over and only warn, and the named colour "gold" becomes a fixed ARGB
        // value.
        write("holograms/board.yml", """
            type: TEXT
            data:
              location: {world: world_nether, x: 5, y: 70, z: -5}
              text: ["Board"]
              visibility: MANUAL
              linkedNpc: Bob
              background: gold
        """)
        val result = convert("fancyholograms")
        // Entries from holograms.yml come first, then files from the holograms folder.
        assertEquals(listOf("shop", "board"), result.importedHolograms)
        assertWarned(result, "type 'ITEM'", "visibility 'MANUAL'", "linkedNpc ('Bob')")

        val loaded = holograms()
        val shop = loaded.getValue("shop")
        assertEquals(
            HologramDefinition(
                id = "shop",
                source = HologramSource.CONFIG,
                location = HologramLocation("world", 1.0, 65.0, 2.0, 45f, 5f),
                lines = listOf("<gold>Shop", "Open"),
                viewDistance = 20.0,
                conditionExpression = "permission:fancyholograms.viewhologram.shop",
                style = HologramStyle(
                    billboard = "VERTICAL", alignment = "LEFT", scaleX = 2f, scaleY = 1.5f, translationY = 0.5f,
                    backgroundColor = 0x80FF0000.toInt(), lineWidth = 150, shadow = true, seeThrough = true,
                ),
            ),
            shop,
        )
        val board = loaded.getValue("board")
        // With no visibility distance the board gets 48.0. MANUAL visibility leaves it with no
        // condition, and yaw and pitch take HologramLocation's defaults.
        assertEquals(
            listOf(HologramLocation("world_nether", 5.0, 70.0, -5.0), 48.0, null, 0xFFFFAA00.toInt(), listOf("Board")),
            listOf(board.location, board.viewDistance, board.conditionExpression, board.style.backgroundColor, board.lines),
        )
    }
}
