/*
 * Checks /placard import. Sample files from other plug-ins are written under plugins/ before
 * start; each import is then run from the console, and the test compares its report lines with the
 * generated profiles, animations and holograms. The results take effect only after /placard
 * reload, which the test runs before checking the engine.
 */
package cc.veldator.placard.paper

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ImportJobsTest {
    /**
     * Paths are relative to plugins/; the texts are trimIndent-ed when written.
     */
    private val samples = mapOf(
        "TAB/config.yml" to """
            header-footer: {enabled: true, header: ["%animation:Wave%"], footer: ["Ping: %ping%ms"]}
            scoreboard:
              enabled: true
              scoreboards:
                main: {title: "&bMy Server", lines: ["Player: %player%", "TPS: %tps%"]}
            ping-spoof: {enabled: true}
        """,
        "TAB/groups.yml" to "_DEFAULT_: {tabprefix: \"&7\"}\nvip: {tabprefix: \"&6[VIP] \"}",
        "TAB/animations.yml" to "Wave: {change-interval: 400, texts: [\"&aHi\", \"&bHi\"]}",
        "DecentHolograms/holograms/welcome.yml" to """
            location: "world:3.5:65:3.5"
            display-range: 24
            pages:
              - lines: [{content: "&aWelcome!"}, {content: "#ICON: DIAMOND"}]
                actions: {RIGHT: ["MESSAGE: &eHello"]}
        """,
    )

    @Test
    fun `import writes profiles, animations and holograms and reports them, refusing an unknown source`() {
        Host(setUp = { folder ->
            samples.forEach { (path, text) -> File(folder, "plugins/$path").apply { parentFile.mkdirs() }.writeText(text.trimIndent() + "\n") }
        }).use { h ->
            h.run("/placard import nothing")
            // An unknown source is refused, and the reply names every available source.
            assertEquals("Placard » Unknown import source: nothing. Available: decentholograms, fancyholograms, featherboard, tab", h.console.last())

            h.run("/placard import tab", "tick")
            // The report is a count line, one " ! " warning per unsupported feature or
            // placeholder, then a reload reminder.
            assertEquals(listOf(
                "Placard » Importing from TAB...",
                "Placard » Imported from TAB: 2 profiles, 0 holograms, 1 animations.",
                " ! TAB ping-spoof is not supported in Placard (skipped).",
                " ! TAB placeholder '%tps%' has no built-in equivalent in Placard (install PlaceholderAPI or replace it).",
                "Placard » Run /placard reload to apply the imported files.",
            ), h.console.takeLast(5))
            // The source name matches regardless of case, as with "tab" above.
            h.run("/placard import DecentHolograms", "tick")
            assertEquals("Placard » Imported from DecentHolograms: 0 profiles, 1 holograms, 0 animations.", h.console[h.console.size - 3])
            // Indexed from the end: the count line is third to last and the skipped icon line's
            // warning second to last.
            assertTrue("unsupported item/entity line '#ICON: DIAMOND'" in h.console[h.console.size - 2])

            h.run("/placard reload", "join Alice", "tick 2")
            val engine = h.plugin.engine
            // The TAB groups became two profiles, and the vip one is listed first.
            assertEquals(listOf("imported_tab_vip", "imported_tab"), engine.profiles.all().map { it.id }.filter { it.startsWith("imported") })
            assertEquals(listOf("&aHi", "&bHi"), engine.animations.get("Wave")!!.let { listOf(it.frameAt(0), it.frameAt(8)) })
            // Only the text line is kept; the icon line is dropped.
            assertEquals(listOf("&aWelcome!"), engine.holograms.get("welcome")!!.lines)
            assertTrue(File(h.data, "holograms/welcome.yml").isFile)
        }
    }
}
