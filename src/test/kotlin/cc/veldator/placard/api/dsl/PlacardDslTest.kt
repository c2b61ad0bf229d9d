/*
 * Builds a real engine, then uses the placard DSL to register a placeholder, a profile whose
 * condition joins a permission check to a placeholder comparison, and a hologram given two style
 * blocks. It then checks which profile each viewer gets, that the style blocks merge into one
 * HologramStyle, and that a reload leaves the code-made hologram equal to what it was.
 */
package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.core.TestEngine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** What the DSL offers beyond ApiJobsTest's run: condition builders, merged style blocks, code holograms across a reload. */
class PlacardDslTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `profile condition builders combine, style blocks merge and a reload keeps holograms made in code`() {
        val t = TestEngine(dir)
        t.engine.reload()
        t.permissions["Alice"] = setOf("placard.vip")
        // Both viewers hold the permission, so only the placeholder half of the combined condition
        // can tell them apart.
        t.permissions["Bob"] = setOf("placard.vip")

        placard(t.engine) {
            // Only the viewer named "Alice" gets 150 coins, so only she passes "%coins% >= 100"
            // and reaches the vip profile; Bob gets 5 and falls back to default.
            placeholder("coins") { PlaceholderValue(if (name == "Alice") "150" else "5") }
            profile("vip") {
                priority = 50
                condition = permission("placard.vip").and(placeholder("%coins% >= 100"))
            }
            hologram("welcome") {
                location("world", 1.0, 65.0, -2.0)
                lines("Hi")
                style { scale(2f); billboard = "FIXED" }
                // This block sets only shadow, yet the expected style keeps the earlier block's
                // billboard and scale. So later blocks merge into the style instead of replacing
                // it, and scale(2f) fills all three axes.
                style { shadow = true }
            }
        }

        assertEquals("vip" to "default", t.join("Alice").activeProfile?.id to t.join("Bob").activeProfile?.id)
        val welcome = t.engine.holograms.get("welcome")!!
        assertEquals(HologramStyle(billboard = "FIXED", scaleX = 2f, scaleY = 2f, scaleZ = 2f, shadow = true), welcome.style)
        // The hologram was made in code, not in a file, so this checks that a file reload does not
        // drop or alter it.
        t.engine.reload()
        assertEquals(welcome, t.engine.holograms.get("welcome"))
    }
}
