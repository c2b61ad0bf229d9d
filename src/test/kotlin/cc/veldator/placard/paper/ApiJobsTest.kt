/*
 * Uses the running plug-in inside a Host harness from the outside: through the Placard service and
 * PlacardProvider, the placard DSL, the disabled-modules list in config.yml, and PaperScheduler.
 * Each test feeds h.run text commands such as "join", "tick", "click" and "as <player> <command>",
 * then reads the packets a player received, their chat and console lines, or values from the API.
 * Changes made through the API show in packets only after later ticks have run, so every check of
 * packets follows a "tick" step.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.PlacardProvider
import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.dsl.placard
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.surface.sidebar.SidebarBoard
import cc.veldator.placard.surface.sidebar.SidebarConfig
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ApiJobsTest {
    @Test
    fun `another plug-in drives the running plug-in through the service and the provider`() {
        Host().use { h ->
            h.run("join Alice", "tick 2")
            // The instance registered with the server's services manager is the same object
            // PlacardProvider returns.
            val api = h.host.server.servicesManager.load(Placard::class.java)!!
            assertSame(PlacardProvider.get(), api)
            val alice = h.host.player("Alice").uniqueId
            // No profile is named "nope", so the override is refused.
            assertFalse(api.setProfileOverride(alice, "nope"))
            // Accepted for the known "sidebar" surface; its objective is removed once the next
            // ticks run.
            assertTrue(api.setSurfaceEnabled(alice, "sidebar", false))
            h.run("tick 2")
            assertEquals(WrapperPlayServerScoreboardObjective.ObjectiveMode.REMOVE, h.received<WrapperPlayServerScoreboardObjective>("Alice").last().mode)
            // Registered with ANY affinity and always resolves to "7" for any viewer or arguments.
            api.placeholders.register(object : cc.veldator.placard.api.placeholder.PlaceholderProvider {
                override val id = "coins"
                override val affinity = cc.veldator.placard.api.placeholder.ThreadAffinity.ANY
                override fun resolve(viewer: cc.veldator.placard.api.viewer.ViewerSession, args: String) = PlaceholderValue("7")
            })
            File(h.data, "profiles/default.yml").appendText("\n# edited\n")
            assertTrue(api.reload() is ReloadResult.Success)
            assertTrue(api.setSurfaceEnabled(alice, "sidebar", true))
            // After the sidebar is enabled again and the viewer refreshed, the last objective
            // packet other than an UPDATE is a CREATE.
            api.refreshViewer(alice)
            h.run("tick 2")
            assertEquals("Coins 7", plain(api.templates.renderUncached("Coins %coins%", cc.veldator.placard.api.text.RenderContext(api.viewers[alice]!!, 0))))
            assertEquals(WrapperPlayServerScoreboardObjective.ObjectiveMode.CREATE, h.received<WrapperPlayServerScoreboardObjective>("Alice").last { it.mode != WrapperPlayServerScoreboardObjective.ObjectiveMode.UPDATE }.mode)
        }
    }

    @Test
    fun `what the DSL builds is registered and shows for players`() {
        Host().use { h ->
            h.run("join Alice", "tick 2")
            val greeted = mutableListOf<String>()
            // Each DSL call registers one item with the running instance: a placeholder, a
            // condition, an animation, a sprite icon, an action, a profile and a hologram.
            placard(PlacardProvider.get()) {
                placeholder("coins") { PlaceholderValue("42") }
                // Matches only a player named Alice; the priority-5 profile uses it, so Alice gets
                // the VIP sidebar once refreshViewer re-chooses her profile.
                condition("vip") { _ -> cc.veldator.placard.api.condition.Condition { it.name == "Alice" } }
                animation("blink", 1, "on", "off")
                spriteIcon("gem", "minecraft:items", "minecraft:item/emerald", "[gem]")
                // The receiver's name is the clicking player's and ctx.arguments is the text after
                // the tag, so "[greet] hello" clicked by Alice records "Alice hello".
                action("greet") { ctx -> greeted += "$name ${ctx.arguments}" }
                profile("vip") {
                    priority = 5
                    condition = parseCondition("vip")
                    surface(SidebarConfig(listOf(SidebarBoard("main", title = "VIP", lines = listOf("<icon:gem> <ph:coins> <anim:blink>")))))
                }
                hologram("dsl") {
                    location("world", 0.0, 64.0, 3.0)
                    line("Coins: %coins%")
                    clickAction("[greet] hello")
                }
            }
            PlacardProvider.get().refreshViewer(h.host.player("Alice").uniqueId)
            h.run("tick 3")
            assertEquals("VIP", plain(h.received<WrapperPlayServerScoreboardObjective>("Alice").last().displayName))
            // The icon part is left open in the regex, which pins only the coins value and the
            // animation frame.
            assertTrue(h.received<WrapperPlayServerUpdateScore>("Alice").any { plain(it.entityDisplayName)!!.matches(Regex(".* 42 o(n|ff)")) })
            val text = h.received<WrapperPlayServerEntityMetadata>("Alice").flatMap { it.entityMetadata }.mapNotNull { it.value as? Component }
            assertTrue(text.any { plain(it) == "Coins: 42" }, text.toString())
            // The hologram's clickable part is spawned as an INTERACTION entity; clicking its id
            // runs the greet action.
            val hitbox = h.received<WrapperPlayServerSpawnEntity>("Alice").first { it.entityType == EntityTypes.INTERACTION }
            h.run("click Alice ${hitbox.entityId}", "tick 1")
            assertEquals(listOf("Alice hello"), greeted)
        }
    }

    @Test
    fun `a module listed in disabled-modules is not enabled`() {
        // Writing config.yml before startup means disabled-modules: [bossbar] is read when the
        // plug-in enables.
        Host(setUp = { folder ->
            File(folder, "plugins/Placard").mkdirs()
            File(folder, "plugins/Placard/config.yml").writeText("disabled-modules: [bossbar]\n")
        }).use { h ->
            h.run("/placard dump", "op Alice", "join Alice", "tick 2", "as Alice /placard toggle bossbar")
            // console[3] is the "Modules:" line of the dump output, and a disabled module cannot
            // be toggled, being reported as an unknown surface.
            assertTrue("bossbar(off)" in h.console[3] && "sidebar(on)" in h.console[3], h.console[3])
            assertEquals("Placard » Unknown surface: bossbar", h.chat("Alice").last())
        }
    }

    @Test
    fun `the scheduler drops tasks while the plug-in is disabled`() {
        Host().use { h ->
            val scheduler = PaperScheduler(h.plugin)
            h.run("join Alice")
            val alice = h.host.player("Alice").uniqueId
            var runs = 0
            scheduler.runGlobal { runs++ }
            h.run("tick 1")
            assertEquals(1, runs)
            // Once the plug-in is disabled, every scheduling call is dropped: none of the three
            // tasks runs, the timer is handed back already cancelled, and runs stays at 1.
            h.host.server.pluginManager.disablePlugin(h.plugin)
            scheduler.runGlobal { runs++ }
            scheduler.runPlayer(alice) { runs++ }
            scheduler.runAsync { runs++ }
            assertTrue(scheduler.runPlayerTimer(alice, 1, 1) { runs++ }.isCancelled)
            h.run("tick 3")
            assertEquals(1, runs)
        }
    }
}
