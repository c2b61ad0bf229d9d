package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.action.ActionContext
import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.core.LEGACY
import cc.veldator.placard.core.TestEngine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class PlacardDslTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `what the dsl builds is registered into the engine and shows for players`() {
        val t = TestEngine(dir)
        t.engine.reload()
        t.permissions["Alice"] = setOf("placard.vip")
        t.permissions["Bob"] = setOf("placard.vip")
        val greeted = mutableListOf<String>()

        placard(t.engine) {
            placeholder("coins") { PlaceholderValue(if (name == "Alice") "150" else "5") }
            condition("named") { args -> Condition { it.name == args } }
            action("greet") { context -> greeted += name + context.arguments }
            spriteIcon("gem", "minecraft:items", "minecraft:item/diamond")
            headIcon("me", "<ph:player_name>", hat = false, fallback = "[me]")
            animation("blink", 0, "on", "off")
            profile("vip") {
                priority = 50
                condition = permission("placard.vip").and(placeholder("%coins% >= 100"))
            }
            hologram("welcome") {
                location("world", 1.0, 65.0, -2.0)
                lines("Coins: %coins%", "Hi")
                line("<icon:gem>")
                conditionExpression("named:Alice")
                clickAction("[message] hi")
                style { scale(2f); billboard = "FIXED" }
                style { shadow = true }
            }
        }

        val alice = t.join("Alice")
        val bob = t.join("Bob", LEGACY)
        assertEquals("vip" to "default", alice.activeProfile?.id to bob.activeProfile?.id)

        val welcome = t.engine.holograms.get("welcome")!!
        assertEquals(HologramSource.API, welcome.source)
        assertEquals(HologramLocation("world", 1.0, 65.0, -2.0), welcome.location)
        assertEquals(listOf("Coins: %coins%", "Hi", "<icon:gem>"), welcome.lines)
        assertEquals(listOf("[message] hi"), welcome.clickActions)
        assertEquals(HologramStyle(billboard = "FIXED", scaleX = 2f, scaleY = 2f, scaleZ = 2f, shadow = true), welcome.style)
        assertEquals(true to false, welcome.condition!!.evaluate(alice) to welcome.condition!!.evaluate(bob))

        assertEquals("Coins: 150", t.plain(welcome.lines[0], alice))
        assertEquals("[gem]", t.plain("<icon:gem>", bob))
        assertEquals(IconDefinition.Head("me", "<ph:player_name>", false, "[me]"), t.engine.icons.get("me"))
        assertEquals(listOf("on", "off", "on"), listOf(0L, 1, 2).map { t.plain("<anim:blink>", alice, tick = it) })
        assertTrue(t.engine.conditions.parse("named:Bob and not named:Alice").evaluate(bob))
        t.engine.actions.get("GREET")!!.execute(alice, ActionContext("hologram", "welcome", "!"))
        assertEquals(listOf("Alice!"), greeted)
        // a reload keeps holograms made in code
        t.engine.reload()
        assertEquals(welcome, t.engine.holograms.get("welcome"))
    }
}
