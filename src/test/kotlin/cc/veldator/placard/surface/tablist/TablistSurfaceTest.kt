package cc.veldator.placard.surface.tablist

import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.Action
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerListHeaderAndFooter
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.EnumSet

class TablistSurfaceTest {
    private val plain = PlainTextComponentSerializer.plainText()

    @Test
    fun `full sync sends header, footer, every display name and the list order`() = SurfaceHarness(
        """
        tablist:
          sort-mode: ALPHABETICAL
          header: ["Top"]
          footer: ["Bottom"]
          player-format: "[<ph:name>]"
        """,
        TablistModule(),
    ).use { h ->
        h.join("bob")
        val (_, user) = h.join("alice")
        h.tick()
        val hf = user.got<WrapperPlayServerPlayerListHeaderAndFooter>().single()
        assertEquals("Top" to "Bottom", plain.serialize(hf.header) to plain.serialize(hf.footer))
        val info = user.got<WrapperPlayServerPlayerInfoUpdate>().single()
        assertEquals(EnumSet.of(Action.UPDATE_DISPLAY_NAME, Action.UPDATE_LIST_ORDER), info.actions)
        assertEquals(
            listOf("[alice]" to 2, "[bob]" to 1),
            info.entries.map { plain.serialize(it.displayName!!) to it.listOrder },
        )
    }
}
