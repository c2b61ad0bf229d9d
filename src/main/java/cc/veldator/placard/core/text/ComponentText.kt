/*
 * Flattens an Adventure component tree to plain text, joining TextComponent content depth-first,
 * with each parent before its children.
 */
package cc.veldator.placard.core.text

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent

internal fun Component.plainText(): String {
    // A childless text node returns its content directly, with no builder.
    if (this is TextComponent && children().isEmpty()) return content()
    return buildString {
        appendPlainText(this@plainText, this)
    }
}

private fun appendPlainText(component: Component, out: StringBuilder) {
    if (component is TextComponent) out.append(component.content())
    component.children().forEach { child -> appendPlainText(child, out) }
}
