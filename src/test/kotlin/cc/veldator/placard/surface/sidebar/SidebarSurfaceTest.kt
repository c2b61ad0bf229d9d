/*
 * Checks that the sidebar module sends only line changes. A three-line board with one placeholder
 * line is shown, the placeholder's text then changes, a tick with no change follows, and a reload
 * drops the last line.
 */
package cc.veldator.placard.surface.sidebar

import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerResetScore
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SidebarSurfaceTest {
    private fun board(vararg lines: String) = "sidebar:\n  title: Board\n  lines:\n" + lines.joinToString("") { "    - \"$it\"\n" }

    @Test
    fun `line diff sends only changed scores and resets dropped lines`() = SurfaceHarness(board("A", "<ph:value>", "C"), SidebarModule()).use { h ->
        val (player, user) = h.join("alice")
        h.values[player.uniqueId] = "1"
        h.tick()
        val created = user.got<WrapperPlayServerScoreboardObjective>().single()
        assertEquals("placard_sb" to "Board", created.name to PlainTextComponentSerializer.plainText().serialize(created.displayName))
        // Scores count down from 15: the first line gets 15, the second 14 and the third 13, each
        // under its plcd_l_ index name.
        assertEquals(listOf("plcd_l_0" to 15, "plcd_l_1" to 14, "plcd_l_2" to 13), user.got<WrapperPlayServerUpdateScore>().map { it.entityName to it.value })

        // Clearing the received packets lets each step assert only what its own tick sent.
        user.received.clear()
        h.values[player.uniqueId] = "2"
        h.tick()
        // Only the placeholder line changed, from 1 to 2, so a single score update carrying the
        // new display text is expected.
        val changed = user.got<WrapperPlayServerUpdateScore>().single()
        assertEquals("plcd_l_1" to "2", changed.entityName to PlainTextComponentSerializer.plainText().serialize(changed.entityDisplayName!!))

        user.received.clear()
        h.tick()
        assertEquals(emptyList<Any>(), user.received)

        // Dropping C leaves plcd_l_2 unused, so it must be reset, while the unchanged lines get no
        // update.
        h.reload(board("A", "<ph:value>"))
        h.tick()
        assertEquals(emptyList<Any>(), user.got<WrapperPlayServerUpdateScore>())
        assertEquals(listOf("plcd_l_2"), user.got<WrapperPlayServerResetScore>().map { it.targetName })
    }
}
