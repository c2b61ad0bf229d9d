/*
 * Checks the plug-in's hooks into rank, placeholder and proxy data, plus the update notice and
 * metrics. Most tests start a Host through host(), which writes one sidebar profile with the given
 * lines and any extra files. sidebar() rebuilds the visible board from score packets: it keeps the
 * last display name per entry, then sorts by entry name. Snapshot decoding and version comparison
 * are tested through their static functions directly.
 */
package cc.veldator.placard.paper

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.PrintStream

/** Jobs 20-25: PlaceholderAPI, MiniPlaceholders, LuckPerms, the proxy bridge, the update checker and bStats. */
class HookJobsTest {
    /** A host whose only profile shows [lines] on the sidebar; [files] are written under the server folder first. */
    private fun host(vararg lines: String, without: Set<String> = emptySet(), versions: String? = null, files: Map<String, String> = emptyMap()) =
        Host(without, versions) { folder ->
            val profile = "id: hooks\npriority: 10\ncondition: \"true\"\nsidebar:\n  title: t\n  lines:\n" +
                lines.joinToString("") { "    - \"$it\"\n" }
            (files + if (lines.isEmpty()) emptyMap() else mapOf("plugins/Placard/profiles/hooks.yml" to profile)).forEach { (path, text) ->
                File(folder, path).apply { parentFile.mkdirs() }.writeText(text)
            }
        }

    /** The sidebar lines the player sees now, top first. */
    private fun sidebar(h: Host, name: String): List<String> = h.received<WrapperPlayServerUpdateScore>(name)
        .associate { it.entityName to PlainTextComponentSerializer.plainText().serialize(it.entityDisplayName!!) }
        .toSortedMap().values.toList()

    @Test
    fun `PlaceholderAPI and MiniPlaceholders fill their placeholders`() {
        host("%host_world% %host_online% %nobody_here%|<host_online>").use { h ->
            h.run("join Alice", "join Bob", "tick 3")
            // The unknown %nobody_here% resolves to empty, so "world 2 " runs straight into "|2"
            // from the MiniPlaceholders tag.
            assertEquals(listOf("world 2 |2"), sidebar(h, "Alice"))
        }
    }

    @Test
    fun `LuckPerms data fills placeholders and conditions, and a rank change refreshes the player`() {
        // Alice is admin, whose parent is vip; Bob is not listed, so he is treated as default.
        val groups = """
            groups:
              vip: {weight: 10, prefix: "[VIP]", suffix: "+", meta: {color: gold}}
              admin: {weight: 100, prefix: "[A]", meta: {color: red}, parents: [vip]}
            users: {Alice: admin}
        """.trimIndent()
        host(
            "<ph:group> <ph:prefix><ph:suffix> <ph:weight> <ph:meta:color>",
            "<cond:group:vip>G</cond><cond:in_group:vip>I</cond><cond:weight:>=50>W</cond><cond:meta:color=red>M</cond>.",
            files = mapOf("plugins/LuckPerms/groups.yml" to groups),
        ).use { h ->
            h.run("join Alice", "join Bob", "tick 3")
            // Alice's suffix "+" comes from parent vip, since admin has none. The conditions give
            // "IWM.": her primary group is not vip, but she is in vip through the parent, her
            // weight 100 ≥ 50 and her colour is red.
            assertEquals(listOf("admin [A]+ 100 red", "IWM."), sidebar(h, "Alice"))
            // Bob gets an empty prefix, suffix and colour and weight 0, and none of his conditions
            // pass.
            assertEquals(listOf("default  0 ", "."), sidebar(h, "Bob"))
            h.run("rank Bob vip", "tick 2")
            // After the rank change and a tick, without rejoining, Bob shows vip data; weight 10 <
            // 50 and gold fail W and M.
            assertEquals(listOf("vip [VIP]+ 10 gold", "GI."), sidebar(h, "Bob"))
            // An unknown group makes the console line throw.
            assertThrows<IllegalArgumentException> { h.run("rank Bob nosuch") }
        }
    }

    @Test
    fun `without rank data group conditions fall back to group permissions`() {
        // LuckPerms is kept out, so group checks must use the group.<name> permission.
        host("<cond:group:admin>G</cond><cond:in_group:admin,mod>I</cond>.", without = setOf("LuckPerms")).use { h ->
            h.run("join Alice", "join Bob", "perm Alice group.admin", "tick 3")
            // in_group passes when any one of the listed groups matches; admin is enough here.
            assertEquals(listOf("GI."), sidebar(h, "Alice"))
            assertEquals(listOf("."), sidebar(h, "Bob"))
        }
    }

    @Test
    fun `a proxy snapshot fills the network placeholders and the server condition`() {
        val line = "<ph:network_online>/<ph:network_max> <ph:server> <ph:server_online:Lobby> <cond:server:hub>H</cond>"
        // bungeecord: true in spigot.yml switches on proxy mode, which the bridge needs before it
        // listens.
        host(line, files = mapOf("spigot.yml" to "settings:\n  bungeecord: true\n")).use { h ->
            h.run("join Alice", "tick 3")
            // Before any snapshot: 1/20, an empty server name, 0 for Lobby, and the hub condition
            // fails.
            assertEquals(listOf("1/20  0 "), sidebar(h, "Alice"))
            h.run("proxy hub 57 500 lobby=12 survival=40", "tick 3")
            // server_online:Lobby finds the count sent as lobby=12, so the lookup ignores case.
            assertEquals(listOf("57/500 hub 12 H"), sidebar(h, "Alice"))
            h.run("proxy survival 58 500", "tick 3")
            // A new snapshot replaces the old one completely: with no per-server counts, Lobby
            // drops to 0, and hub no longer matches.
            assertEquals(listOf("58/500 survival 0 "), sidebar(h, "Alice"))
        }
        // Without proxy mode the channel is not listened to.
        host(line).use { h ->
            h.run("join Alice", "proxy hub 57 500", "tick 3")
            // Without proxy mode the snapshot is ignored and the line keeps its default values.
            assertEquals(listOf("1/20  0 "), sidebar(h, "Alice"))
        }
    }

    @Test
    fun `snapshot decoding reads the proxy's layout and refuses a wrong version or truncated input`() {
        // Writes the layout the decoder expects: a version byte, the server name, online and max
        // ints, a short entry count, then name and int pairs.
        fun bytes(version: Int) = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).use { it.writeByte(version); it.writeUTF("Hub"); it.writeInt(-4); it.writeInt(500); it.writeShort(1); it.writeUTF("Lobby"); it.writeInt(12) }
        }.toByteArray()
        // Online -4 decodes as 0, and "Lobby" is stored in lower case.
        assertEquals(NetworkSnapshot("Hub", 0, 500, mapOf("lobby" to 12)), ProxyBridgeHook.decodeSnapshot(bytes(1)))
        assertNull(ProxyBridgeHook.decodeSnapshot(bytes(2)))
        // Cutting the last two bytes truncates the final int, so decoding gives null instead of a
        // partial snapshot.
        assertNull(ProxyBridgeHook.decodeSnapshot(bytes(1).copyOf(bytes(1).size - 2)))
    }

    @Test
    fun `a newer release is logged and announced to operators on join`() {
        // The host's log goes to the standard error stream of the moment it starts.
        val err = System.err
        val log = ByteArrayOutputStream()
        // Swapped in before host() so the host logs into this buffer; autoflush makes each line
        // readable at once.
        System.setErr(PrintStream(log, true))
        try {
            // The newest release, 1.2.0, is picked even though it is not listed last.
            host(versions = "0.9.0,1.2.0,1.1.0").use { h ->
                h.run("tick", "op Alice", "join Alice", "join Bob", "tick 2")
                assertTrue("A new version of Placard is available: 1.2.0 (current: 1.0.0)" in log.toString(), log.toString())
                // Alice, an operator, gets exactly one notice; Bob, not an operator, gets none.
                assertTrue(h.chat("Alice").single().contains("1.2.0 (current: 1.0.0)"), h.chat("Alice").toString())
                assertTrue(h.chat("Bob").isEmpty())
            }
        } finally {
            // Restores the real error stream even if an assertion failed.
            System.setErr(err)
        }
    }

    @Test
    fun `isNewer compares release numbers`() {
        // Compares part by part as numbers, so 10 beats 9.
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.9"))
        // A leading "v" is ignored, and 1.2.1 beats 1.2.
        assertTrue(UpdateChecker.isNewer("v1.2.1", "1.2"))
        assertTrue(UpdateChecker.isNewer("1.2.0", "1.2.0-beta"))
        assertFalse(UpdateChecker.isNewer("1.2.0-beta", "1.2.0"))
        // A missing part counts as equal to 0, so 1.2 is not newer than 1.2.0.
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"))
        assertFalse(UpdateChecker.isNewer("1.1.9", "1.2.0"))
    }

    @Test
    fun `bStats metrics start in onEnable and keep the server's opt-out`() {
        host().use { h ->
            assertTrue(h.plugin.isEnabled)
            val config = File(h.folder, "plugins/bStats/config.yml").readText()
            // The written config holds a serverUuid and enabled: false, the opt-out the test name
            // says is kept.
            assertTrue("serverUuid:" in config && "enabled: false" in config, config)
        }
    }
}
