/*
 * Renders templates through TestEngine to check placeholders, animations, conditional blocks,
 * legacy ampersand codes and icons. setUp registers four placeholders that read the mutable coins
 * map or return fixed strings, so a test can change a value between two renders. Players are
 * joined by name, optionally on a LEGACY client. plain and render turn a raw template into plain
 * text or a component for a viewer at a given tick, with an optional target whose values are used
 * in place of the viewer's.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.core.LEGACY
import cc.veldator.placard.core.TestEngine
import cc.veldator.placard.core.put
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ObjectComponent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.`object`.SpriteObjectContents
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class TemplateEngineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Read by the "coins" placeholder by player name, so changing an entry changes what the next
     * render shows.
     */
    private val coins = mutableMapOf("Alice" to "150", "Bob" to "5")

    private fun setUp(): TestEngine = TestEngine(dir).apply {
        // The lambda runs with the render subject as receiver, so name selects that player's entry
        // in coins.
        engine.placeholders.put("coins") { coins[name] }
        engine.placeholders.put("motto") { "<red>bold</red>" }
        // Marked trusted, so the MiniMessage markup in its value is parsed instead of being
        // inserted as text.
        engine.placeholders.put("rank", trusted = true) { "<red>Gold" }
        // Echoes its argument, showing that everything after the id reaches the provider:
        // "<ph:top:kills:3>" hands it "kills:3".
        engine.placeholders.put("top") { "top[$it]" }
    }

    @Test
    fun `placeholders, percent shorthand and render subject`() {
        val t = setUp()
        val alice = t.join("Alice")
        val bob = t.join("Bob")
        assertEquals("Coins: 150", t.plain("Coins: %coins%", alice))
        // The %coins% shorthand and the <ph:coins> tag give the same value.
        assertEquals("150|150", t.plain("<ph:coins>|%coins%", alice))
        // a changed value shows on the next render
        coins["Alice"] = "200"
        assertEquals("Coins: 200", t.plain("Coins: %coins%", alice))
        // the target's values, and an unknown target falls back to the viewer
        assertEquals("5", t.plain("%coins%", alice, target = bob.uuid))
        assertEquals("200", t.plain("%coins%", alice, target = java.util.UUID(0, 0)))
        // An unknown placeholder renders as nothing, leaving only the brackets.
        assertEquals("[]", t.plain("[%nope%]", alice))
        // A percent sign that does not enclose a placeholder id stays as written, including a
        // single trailing one.
        assertEquals("50% off %", t.plain("50% off %", alice))
        assertEquals("top[kills:3]", t.plain("<ph:top:kills:3>", alice))
        // untrusted values are inserted as text, trusted ones are parsed
        assertEquals("<red>bold</red>", t.plain("<ph:motto>", alice))
        // ph_raw parses even an untrusted value, so the red tags are consumed and only "bold"
        // remains.
        assertEquals("bold", t.plain("<ph_raw:motto>", alice))
        // Compared as components, because the red colour does not show in plain text.
        assertEquals(t.render("<red>Gold", alice), t.render("<ph:rank>", alice))
    }

    @Test
    fun `animations follow the tick`() {
        val t = setUp()
        val alice = t.join("Alice")
        // Two frames of 10 ticks each: ticks 0 and 9 fall in frame 0 ("A"), tick 10 in frame 1 ("B
        // 150"), and tick 20 wraps back to "A".
        t.engine.animations.register(FrameAnimation("blink", 10, listOf("A", "B %coins%")))
        t.engine.animations.register(FrameAnimation("outer", 1, listOf("<anim:blink>!")))
        assertEquals(
            listOf("A", "A", "B 150", "A"),
            listOf(0L, 9, 10, 20).map { t.plain("<anim:blink>", alice, tick = it) },
        )
        // a nested animation moves on although the outer frame stays the same
        assertEquals(listOf("x A!", "x B 150!"), listOf(5L, 15).map { t.plain("x <anim:outer>", alice, tick = it) })
        // An unknown animation renders as an empty string.
        assertEquals("", t.plain("<anim:missing>", alice))
    }

    @Test
    fun `conditional blocks and fallbacks`() {
        val t = setUp()
        val alice = t.join("Alice")
        val bob = t.join("Bob", LEGACY)
        // Alice has 150 coins, so the first block and the quoted "or" block show, giving "rich!".
        // Bob has 5, so he gets "poor". The fallback text is shown only to Bob's LEGACY client.
        val raw = "<cond:%coins% > 100>rich</cond><cond:%coins% <= 100>poor</cond>" +
            "<cond:'%coins% > 100 or player:nobody'>!</cond><fallback> (old)</fallback>"
        assertEquals("rich!", t.plain(raw, alice))
        assertEquals("poor (old)", t.plain(raw, bob))
        // a conditional is evaluated for the render subject
        assertEquals("poor", t.plain("<cond:%coins% > 100>rich</cond><cond:%coins% <= 100>poor</cond>", alice, target = bob.uuid))
        // A false block nested in a true one drops only its own text "b", so "-c" stays; the
        // unknown condition "nosuch" counts as false.
        assertEquals("a-c", t.plain("<cond:true>a<cond:false>b</cond>-c</cond><cond:nosuch>d</cond>", alice))
        // an unclosed block stays as text
        assertEquals("<cond:true>x", t.plain("<cond:true>x", alice))
    }

    @Test
    fun `legacy ampersand codes`() {
        val t = setUp()
        val alice = t.join("Alice")
        // &c, &l and &r map to red, bold and reset; both &#rrggbb and the &x&r&r&g&g&b&b form
        // become hex colours; "&z" is no code and stays as text.
        assertEquals(
            t.render("<red>Red <bold>bold<reset><red> <#00ff00>hex <#ff0000>spigot<reset>&z", alice),
            t.render("&cRed &lbold&r<red> &#00ff00hex &x&f&f&0&0&0&0spigot&r&z", alice),
        )
        // With the flag off, ampersand codes are left as plain text.
        t.engine.templates.legacyAmpersandSupport = false
        val off = t.engine.templates.renderUncached("&cRed", RenderContext(alice, 0))
        assertEquals(Component.text("&cRed"), off)
    }

    @Test
    fun `sprite icon and its fallback for an old client`() {
        val t = setUp()
        t.engine.icons.register(IconDefinition.Sprite("coin", "minecraft:items", "minecraft:item/gold_nugget", "<gold>[C]</gold>"))
        t.engine.icons.register(IconDefinition.Sprite("bad", "minecraft:items", "Not A Key", "[bad]"))
        val alice = t.join("Alice")
        val bob = t.join("Bob", LEGACY)
        // Bob's LEGACY client gets the gold fallback text and no ObjectComponent.
        assertEquals("x [C]", t.plain("x <icon:coin>", bob))
        assertEquals(listOf(NamedTextColor.GOLD), nodes(t.render("x <icon:coin>", bob)).mapNotNull { it.color() })
        assertTrue(nodes(t.render("x <icon:coin>", bob)).none { it is ObjectComponent })
        // Alice's client gets exactly one ObjectComponent, whose sprite contents carry the atlas
        // and sprite keys unchanged.
        val contents = nodes(t.render("x <icon:coin>", alice)).filterIsInstance<ObjectComponent>().single().contents() as SpriteObjectContents
        assertEquals("minecraft:items" to "minecraft:item/gold_nugget", contents.atlas().asString() to contents.sprite().asString())
        assertEquals("[bad]", t.plain("<icon:bad>", alice))
        // An unknown icon renders as nothing.
        assertEquals("", t.plain("<icon:missing>", alice))
    }

    /**
     * Flattens the component tree depth first, each parent before its children, so the assertions
     * can check the colour or type of every node.
     */
    private fun nodes(component: Component): List<Component> = listOf(component) + component.children().flatMap(::nodes)

    /**
     * Compiles the template and renders it at tick 0 with no target, returning the component
     * instead of plain text.
     */
    private fun TestEngine.render(raw: String, viewer: cc.veldator.placard.api.viewer.ViewerSession) =
        engine.templates.compile(raw).render(RenderContext(viewer, 0))
}
