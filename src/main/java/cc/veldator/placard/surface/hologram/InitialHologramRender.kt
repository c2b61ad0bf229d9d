/*
 * First-render result: the joined text, its compiled entry if any, and per-line components kept
 * for later diffing.
 */
package cc.veldator.placard.surface.hologram

import net.kyori.adventure.text.Component

public class InitialHologramRender(
    public val text: Component,
    public val compiled: CompiledHologramLines?,
    public val lineComponents: Array<Component?>
)
