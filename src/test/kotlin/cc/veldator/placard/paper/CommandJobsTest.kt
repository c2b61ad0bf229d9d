/*
 * Runs /placard subcommands on the running plug-in inside the Host harness and reads their replies
 * from chat and console lines, plus the scoreboard packets showing what a command changed. The
 * tests cover permissions, reload with valid and broken YAML, profile and toggle choices kept over
 * a rejoin, and the icon, dump and debug output.
 */
package cc.veldator.placard.paper

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class CommandJobsTest {
    @Test
    fun `the root needs placard_command and each child its own permission`() {
        Host().use { h ->
            h.run("join Alice", "tick 2", "as Alice /placard dump")
            assertTrue(h.chat("Alice").last().contains("Unknown command"), h.chat("Alice").toString())
            // placard.command alone still leaves dump unknown, because each child needs its own
            // permission.
            h.run("perm Alice placard.command", "as Alice /placard dump")
            assertTrue(h.chat("Alice").last().contains("Unknown command"), h.chat("Alice").toString())
            // placard.command.dump allows dump, while debug, whose permission is not granted,
            // still replies "Unknown command".
            h.run("perm Alice placard.command.dump", "as Alice /placard dump", "as Alice /placard debug")
            assertTrue(h.chat("Alice").any { it.startsWith("Viewers: 1") }, h.chat("Alice").toString())
            assertTrue(h.chat("Alice").last().contains("Unknown command"), h.chat("Alice").toString())
        }
    }

    @Test
    fun `reload applies new YAML and names the file and path of a broken one`() {
        Host().use { h ->
            h.run("join Alice", "tick 2")
            val profile = File(h.data, "profiles/default.yml")
            // Replaces every title line indented by two spaces; the red tag vanishes in plain
            // text, so only "NEW TITLE" shows.
            profile.writeText(profile.readText().replace(Regex("(?m)^  title: .*$"), "  title: \"<red>NEW TITLE\""))
            h.run("/placard reload", "tick 2")
            assertTrue(h.console.last().startsWith("Placard » Configuration reloaded"), h.console.toString())
            assertEquals("NEW TITLE", plain(h.received<WrapperPlayServerScoreboardObjective>("Alice").last().displayName))
            // An icon type other than sprite or head makes the reload report the file, the YAML
            // path of the bad key and the values it expected.
            File(h.data, "icons.yml").writeText("icons:\n  bad:\n    type: wrong\n")
            h.run("/placard reload")
            assertEquals("- icons.yml [icons.bad.type]: Expected 'sprite' or 'head', got 'wrong'", h.console.last().trim())
        }
    }

    @Test
    fun `profile and toggle choices are kept across rejoin, unknown ones refused`() {
        Host().use { h ->
            h.run("op Alice", "join Alice", "tick 2")
            h.run("as Alice /placard profile nope", "as Alice /placard toggle nope")
            assertEquals(listOf("Placard » Unknown profile: nope", "Placard » Unknown surface: nope"), h.chat("Alice").takeLast(2))
            // From the console, profile is refused because it needs a player.
            h.run("/placard profile default")
            assertEquals("Placard » Only players can use this command.", h.console.last())
            h.run("as Alice /placard profile default", "as Alice /placard toggle sidebar", "tick 2")
            assertEquals(WrapperPlayServerScoreboardObjective.ObjectiveMode.REMOVE, h.received<WrapperPlayServerScoreboardObjective>("Alice").last().mode)
            h.run("quit Alice", "tick 1", "join Alice", "tick 3")
            val session = h.plugin.engine.viewers[h.host.player("Alice").uniqueId]!!
            assertEquals("default", session.profileOverride)
            assertTrue(!session.isSurfaceEnabled("sidebar") && session.isSurfaceEnabled("tablist"))
            assertTrue(h.received<WrapperPlayServerScoreboardObjective>("Alice").isEmpty())
            // "reset" clears the override, and its reply is the second-to-last chat line; the
            // toggle turns the sidebar back on, so the first objective packet is a CREATE.
            h.run("as Alice /placard profile reset", "as Alice /placard toggle sidebar", "tick 2")
            assertEquals("Placard » Profile override cleared.", h.chat("Alice")[h.chat("Alice").size - 2])
            assertEquals(WrapperPlayServerScoreboardObjective.ObjectiveMode.CREATE, h.received<WrapperPlayServerScoreboardObjective>("Alice").first().mode)
        }
    }

    @Test
    fun `icon list and preview, dump and debug`() {
        Host().use { h ->
            h.run("op Alice", "join Alice", "tick 2", "as Alice /placard icon list", "as Alice /placard icon preview coin", "/placard dump", "/placard debug")
            // The icon list shows each icon's fallback text, and preview shows the sprite by its
            // path and atlas.
            assertEquals(listOf("Placard » Icons (2):", " - self_head [H]", " - coin [C]", "coin: [item/gold_nugget@items]"), h.chat("Alice").takeLast(4))
            // console[0] is the command's heading and console[1] to console[4] are the dump lines;
            // the debug reply comes last.
            assertEquals("Version: 1.0.0 (Java ${System.getProperty("java.version")})", h.console[1])
            assertEquals("Server: Paper 1.21.11", h.console[2])
            assertTrue(h.console[3].startsWith("Modules: ") && "sidebar(on)" in h.console[3])
            assertEquals("Viewers: 1 Profiles: 1 Holograms: 0 Icons: 2", h.console[4])
            assertEquals("Placard » Debug mode is now on.", h.console.last())
            assertTrue(h.plugin.engine.debugEnabled)
        }
    }
}
