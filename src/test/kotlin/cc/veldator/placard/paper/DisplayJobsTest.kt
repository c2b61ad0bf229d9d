/*
 * Starts the plug-in with profile YAML written before it enables, then checks packet by packet
 * what each surface sends to each player. host writes each given profile into
 * plugins/Placard/profiles, and scores gathers the UpdateScore packets a viewer got for one
 * objective as entity name to value. Players join on an older client when a version follows their
 * name, and ticks, moves, sneaking and permission steps drive the changes whose packets the tests
 * then read.
 */
package cc.veldator.placard.paper

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBossBar
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.Action
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerListHeaderAndFooter
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerResetScore
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams.NameTagVisibility
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams.TeamMode
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The surfaces, profiles and template language as players see them on the running plug-in. */
class DisplayJobsTest {
    /**
     * Returns null for a null component, so optional titles and names can be compared directly.
     */
    private fun plain(c: Component?) = c?.let { PlainTextComponentSerializer.plainText().serialize(it) }

    /** Starts the host with these profiles (file name to YAML) in place of the default one. */
    private fun host(vararg profiles: Pair<String, String>) = Host(setUp = { folder ->
        profiles.forEach { (name, yaml) ->
            File(folder, "plugins/Placard/profiles/$name.yml").apply { parentFile.mkdirs() }.writeText(yaml.trimIndent())
        }
    })

    /**
     * A later packet for the same entity overwrites an earlier one in the map, so each value is
     * the last one sent.
     */
    private fun Host.scores(name: String, objective: String) =
        received<WrapperPlayServerUpdateScore>(name).filter { it.objectiveName == objective }.associate { it.entityName to it.value }

    @Test
    fun `tab list - header, footer, list names and order, objective, layout, old-client sort teams, cleared by a profile without it`() {
        // "nether" matches only in world_nether and has no tablist section, so moving Alice there
        // clears her header and footer.
        host("nether" to """
            priority: 10
            condition: "world:world_nether"
            """, "default" to """
            tablist:
              sort-mode: ALPHABETICAL
              header: ["<gold>Top <ph:online>"]
              footer: ["&aBottom"]
              player-format: "[<ph:player_name>]"
              objective:
                value: "<ph:y>"
              layouts:
                grid:
                  condition: "player:Bob"
                  slots: 20
                  fixed-slots:
                    '1': "Info"
                  groups:
                    all:
                      slots: "3-5"
            """).use { h ->
            h.run("join Alice world 0 64 0", "join Bob world 0 70 0", "join Mid 1.20.1", "tick 3")
            // Sent once over three ticks: the header shows "Top 3" with three players online, and
            // the footer's &a is turned into green.
            val hf = h.received<WrapperPlayServerPlayerListHeaderAndFooter>("Alice").single()
            assertEquals("Top 3" to "<green>Bottom", plain(hf.header) to MiniMessage.miniMessage().serialize(hf.footer))
            val names = h.received<WrapperPlayServerPlayerInfoUpdate>("Alice").single { Action.UPDATE_LIST_ORDER in it.actions }
            // ALPHABETICAL gives earlier names a higher list order: Alice 3, Bob 2, Mid 1.
            assertEquals(mapOf("[Alice]" to 3, "[Bob]" to 2, "[Mid]" to 1), names.entries.associate { plain(it.displayName) to it.listOrder })
            // Position 0 is the player-list slot; each score is the player's y, and Mid, who
            // joined without coordinates, has 64.
            assertEquals(0 to "placard_tab", h.received<WrapperPlayServerDisplayScoreboard>("Alice").single().let { it.position to it.scoreName })
            assertEquals(mapOf("Alice" to 64, "Bob" to 70, "Mid" to 64), h.scores("Alice", "placard_tab"))

            // A client older than list order gets its order from sort teams.
            assertTrue(h.received<WrapperPlayServerPlayerInfoUpdate>("Mid").none { Action.UPDATE_LIST_ORDER in it.actions })
            // On Mid's 1.20.1 client the order comes from teams prefixed "plcd_s_" whose names
            // sort as Alice, Bob, Mid.
            val sortTeams = h.received<WrapperPlayServerTeams>("Mid").filter { it.teamName.startsWith("plcd_s_") }
            assertEquals(listOf("Alice", "Bob", "Mid"), sortTeams.sortedBy { it.teamName }.flatMap { it.players })

            // Bob's layout hides the real entries and fills 20 fake ones.
            val bob = h.received<WrapperPlayServerPlayerInfoUpdate>("Bob")
            // The layout's condition matches only Bob: his three real entries are sent as
            // unlisted, and 20 fake entries are added.
            assertTrue(bob.any { it.actions == setOf(Action.UPDATE_LISTED) && it.entries.size == 3 && it.entries.none { e -> e.isListed } })
            val fake = bob.single { Action.ADD_PLAYER in it.actions && it.entries.size == 20 }.entries.map { plain(it.displayName) }
            // Slot 1 holds "Info" and slot 2 stays empty; the group "all" fills slots 3 to 5 with
            // the three players, and slot 6 is empty.
            assertEquals(listOf("Info", "", "[Alice]", "[Bob]", "[Mid]", ""), fake.take(6))

            // In world_nether the priority-10 nether profile wins, and since it has no tablist,
            // the header and footer are sent empty.
            h.run("move Alice 0 64 0 world_nether", "tick 2")
            val cleared = h.received<WrapperPlayServerPlayerListHeaderAndFooter>("Alice").last()
            assertEquals("" to "", plain(cleared.header) to plain(cleared.footer))
        }
    }

    @Test
    fun `name tags - a riding text display sent once, team prefix in TEAM mode and on old clients, hidden when sneaking or invisible`() {
        // The default profile uses DISPLAY mode and hides the tag while sneaking; the "team"
        // profile has priority 10 but applies only to Carl as a viewer, giving him TEAM mode. Old
        // on 1.8 gets the default prefix "[P] " on a team.
        host(
            "default" to """
                nametag:
                  mode: DISPLAY
                  lines: ["<icon:self_head> <gradient:#8fa8ff:#9ad1c4><ph:player_name></gradient>"]
                  prefix: "[P] "
                  hide-when-sneaking: true
                """,
            "team" to """
                priority: 10
                condition: "player:Carl"
                nametag:
                  mode: TEAM
                  prefix: "[T] "
                """,
        ).use { h ->
            h.run("join Alice", "join Bob", "join Carl", "join Old 1.8", "tick 5")
            val bobId = h.host.player("Bob").entityId
            // The name tag is a text display riding Bob's entity, found through the passengers
            // packet for Bob's entity id.
            val display = h.received<WrapperPlayServerSetPassengers>("Alice").single { it.entityId == bobId }.passengers.single()
            assertEquals(EntityTypes.TEXT_DISPLAY, h.received<WrapperPlayServerSpawnEntity>("Alice").single { it.entityId == display }.entityType)
            // The same text over five ticks is sent once.
            val metadata = h.received<WrapperPlayServerEntityMetadata>("Alice").filter { it.entityId == display }
            // Metadata index 23 holds the display text; self_head renders as Bob's own head, and a
            // single packet proves five ticks of identical text were sent once.
            assertEquals(listOf("[Bob head] Bob"), metadata.map { m -> plain(m.entityMetadata.single { it.index == 23 }.value as Component) })
            val hide = h.received<WrapperPlayServerTeams>("Alice").single { "Bob" in it.players }
            // Bob's vanilla name tag is hidden for Alice by a team with visibility NEVER, so only
            // the display text shows.
            assertEquals(NameTagVisibility.NEVER, hide.teamInfo!!.tagVisibility)

            fun prefixOf(viewer: String) = h.received<WrapperPlayServerTeams>(viewer).single { "Bob" in it.players }
                .let { it.teamMode to plain(it.teamInfo!!.prefix) }
            assertEquals(TeamMode.CREATE to "[T] ", prefixOf("Carl"))
            assertEquals(TeamMode.CREATE to "[P] ", prefixOf("Old"))
            // Carl's TEAM mode and Old's old client both get the prefix on a team and no text
            // display entity.
            for (viewer in listOf("Carl", "Old")) {
                assertTrue(h.received<WrapperPlayServerSpawnEntity>(viewer).none { it.entityType == EntityTypes.TEXT_DISPLAY }, viewer)
            }

            h.run("sneak Bob on", "tick 2")
            // Sneaking destroys the display for Alice and removes the prefix team for Old.
            assertEquals(listOf(display), h.received<WrapperPlayServerDestroyEntities>("Alice").last().entityIds.toList())
            assertEquals(TeamMode.REMOVE, h.received<WrapperPlayServerTeams>("Old").last().teamMode)
            h.run("sneak Bob off", "tick 2")
            // Sneaking off spawns a fresh display; invisibility then destroys that one and removes
            // Carl's team.
            val again = h.received<WrapperPlayServerSetPassengers>("Alice").last { it.entityId == bobId }.passengers.single()
            h.run("invisible Bob on", "tick 2")
            assertEquals(listOf(again), h.received<WrapperPlayServerDestroyEntities>("Alice").last().entityIds.toList())
            assertEquals(TeamMode.REMOVE, h.received<WrapperPlayServerTeams>("Carl").last().teamMode)
        }
    }

    @Test
    fun `below name - placard_bn in slot 2 with each player's own score, dropped when they leave`() {
        host("default" to """
            belowname:
              enabled: true
              number: "<ph:y>"
              text: "<red>HP"
            """).use { h ->
            h.run("join Alice world 0 64 0", "join Bob 1.20.1 world 0 70 0", "tick 3")
            // The objective is named placard_bn and titled "HP" once the red tag is stripped.
            val objective = h.received<WrapperPlayServerScoreboardObjective>("Alice").single()
            assertEquals("placard_bn" to "HP", objective.name to plain(objective.displayName))
            // Display slot 2 is the below-name slot.
            assertEquals(2 to "placard_bn", h.received<WrapperPlayServerDisplayScoreboard>("Alice").single().let { it.position to it.scoreName })
            assertEquals(mapOf("Alice" to 64, "Bob" to 70), h.scores("Alice", "placard_bn"))
            h.run("move Bob 0 80 0", "tick 3")
            // Moving Bob to y 80 sends his new score both to Alice and to Bob himself.
            assertEquals(80 to 80, h.scores("Alice", "placard_bn")["Bob"] to h.scores("Bob", "placard_bn")["Bob"])
            h.run("quit Bob", "tick 2")
            // When Bob quits, Alice gets a ResetScore for his entry in placard_bn.
            assertEquals("Bob" to "placard_bn", h.received<WrapperPlayServerResetScore>("Alice").single().let { it.targetName to it.objective })
        }
    }

    @Test
    fun `boss bars - each player's bar with its style, a conditional bar while it holds`() {
        // welcome has no condition and is shown to everyone; sneaky is shown only while its
        // "sneaking" condition holds.
        host("default" to """
            bossbar:
              enabled: true
              bars:
                welcome:
                  text: "<gold>Welcome <ph:player_name>"
                  progress: "0.5"
                  color: YELLOW
                  overlay: NOTCHED_10
                  flags: [DARKEN_SKY, FOG]
                sneaky:
                  condition: "sneaking"
                  text: "Sneaking"
            """).use { h ->
            h.run("join Alice", "join Bob", "tick 3")
            for (name in listOf("Alice", "Bob")) {
                // Each player got exactly one boss bar packet over three ticks, titled with their
                // own name.
                val bar = h.received<WrapperPlayServerBossBar>(name).single()
                assertEquals("Welcome $name" to 0.5f, plain(bar.title) to bar.health)
                assertEquals(BossBar.Color.YELLOW to BossBar.Overlay.NOTCHED_10, bar.color to bar.overlay)
                // The YAML flags DARKEN_SKY and FOG arrive as Adventure's DARKEN_SCREEN and
                // CREATE_WORLD_FOG.
                assertEquals(setOf(BossBar.Flag.DARKEN_SCREEN, BossBar.Flag.CREATE_WORLD_FOG), bar.flags)
            }
            h.run("sneak Bob on", "tick 2")
            val sneaky = h.received<WrapperPlayServerBossBar>("Bob").last()
            assertEquals(WrapperPlayServerBossBar.Action.ADD to "Sneaking", sneaky.action to plain(sneaky.title))
            // The conditional bar is added only for Bob, so Alice still has just her welcome
            // packet.
            assertEquals(1, h.received<WrapperPlayServerBossBar>("Alice").size)
            h.run("sneak Bob off", "tick 2")
            val removed = h.received<WrapperPlayServerBossBar>("Bob").last()
            // Once the condition fails, the bar is removed under the same uuid it was added with.
            assertEquals(WrapperPlayServerBossBar.Action.REMOVE to sneaky.uuid, removed.action to removed.uuid)
        }
    }

    @Test
    fun `profiles - the first matching by priority, re-chosen on a world change and on reload`() {
        // Builds a profile with the given priority and condition, whose sidebar title shows which
        // profile a player got.
        fun profile(priority: Int, condition: String, title: String) = """
            priority: $priority
            condition: "$condition"
            sidebar:
              title: "$title"
              lines: ["x"]
            """
        // The highest-priority profile whose condition holds wins; "broken" has priority 30 but an
        // unknown condition type, so it never matches.
        host(
            "default" to profile(0, "true", "Default"),
            "nether" to profile(10, "world:world_nether", "Nether"),
            "vip" to profile(20, "permission:placard.vip", "VIP"),
            "broken" to profile(30, "nosuch:x", "Broken"),
        ).use { h ->
            fun title(name: String) = plain(h.received<WrapperPlayServerScoreboardObjective>(name).last().displayName)
            h.run("join Alice", "join Bob world_nether 0 64 0", "tick 3")
            assertEquals("Default" to "Nether", title("Alice") to title("Bob"))
            h.run("move Alice 0 64 0 world_nether", "tick 2")
            assertEquals("Nether", title("Alice"))
            // Granting the permission alone does not re-choose Alice's profile; she becomes VIP
            // only after the reload, while Bob, without the permission, stays Nether.
            h.run("perm Alice placard.vip", "tick 2")
            assertEquals("Nether", title("Alice"))
            h.run("/placard reload", "tick 2")
            assertEquals("VIP" to "Nether", title("Alice") to title("Bob"))
        }
    }

    @Test
    fun `template language - preview and a surface line`() {
        host("default" to """
            sidebar:
              title: "T"
              lines: ["&aGreen <red>Red</red> &lBold"]
            """).use { h ->
            h.run("join Alice", "join Old 1.8", "op Alice", "op Old", "tick 3")
            assertEquals(
                "<green>Green <red>Red</red> <bold>Bold",
                MiniMessage.miniMessage().serialize(h.received<WrapperPlayServerUpdateScore>("Alice").single().entityDisplayName!!),
            )
            h.run(
                "as Alice /placard preview %player_name% <ph:online> <anim:sparkle>",
                "tick 10",
                "as Alice /placard preview <anim:sparkle>",
                "as Alice /placard preview <icon:coin> <icon:self_head><fallback> old</fallback>",
                "as Old /placard preview <icon:coin> <icon:self_head><fallback> old</fallback>",
                "as Alice /placard preview <cond:world:world>here</cond><cond:%online% > 5>crowd</cond>",
                "as Alice /placard preview <red>open <bad:tag",
            )
            assertEquals(
                listOf("Alice 2 *", "+", "[item/gold_nugget@items] [Alice head]", "here", "open <bad:tag"),
                h.chat("Alice"),
            )
            // Old gets the icon fallbacks and the fallback block.
            assertEquals(listOf("[C] [H] old"), h.chat("Old"))
        }
    }
}
