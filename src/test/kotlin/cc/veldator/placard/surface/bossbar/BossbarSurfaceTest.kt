package cc.veldator.placard.surface.bossbar

import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBossBar
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBossBar.Action
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BossbarSurfaceTest {
    @Test
    fun `bars show while their condition holds, progress above 1 reads as a percentage`() = SurfaceHarness(
        """
        bossbar:
          bars:
            all:
              text: "All"
              progress: "0,5"
            vip:
              condition: "permission:bar.vip"
              text: "VIP"
              progress: "75"
              color: RED
        """,
        BossbarModule(),
    ).use { h ->
        val (player, user) = h.join("alice")
        h.tick()
        val all = user.got<WrapperPlayServerBossBar>().single()
        assertEquals(Triple(Action.ADD, "All", 0.5f), Triple(all.action, PlainTextComponentSerializer.plainText().serialize(all.title!!), all.health))

        player.setPermission("bar.vip", true)
        user.received.clear()
        h.tick()
        val vip = user.got<WrapperPlayServerBossBar>().single()
        assertEquals(Triple(Action.ADD, "VIP", 0.75f), Triple(vip.action, PlainTextComponentSerializer.plainText().serialize(vip.title!!), vip.health))

        player.setPermission("bar.vip", false)
        user.received.clear()
        h.tick()
        val removed = user.got<WrapperPlayServerBossBar>().single()
        assertEquals(Action.REMOVE to vip.uuid, removed.action to removed.uuid)
    }
}
