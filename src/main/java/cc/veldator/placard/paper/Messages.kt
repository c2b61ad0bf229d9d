/*
 * Turns message templates into Adventure components and sends them to audiences. get looks up the
 * template, layers caller placeholders over a shared base resolver, and deserializes with
 * MiniMessage; send delivers that result. The base resolver holds primary, secondary and error
 * color tags plus an optional prefix tag, and is reused until the configured colors or prefix
 * template change.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.config.MessageColors
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

/**
 * Resolves message keys from [engine].messages into MiniMessage Components.
 */
class Messages(private val engine: PlacardEngine) {
    private val miniMessage = MiniMessage.miniMessage()
    @Volatile
    private var cachedBase: Pair<Pair<MessageColors, String?>, TagResolver>? = null

    fun get(key: String, vararg args: Pair<String, Any>): Component {
        // An unknown key renders as the key itself in plain text, with no placeholders applied.
        val raw = engine.messages[key] ?: return Component.text(key)
        val base = baseResolver()
        if (args.isEmpty()) return miniMessage.deserialize(raw, base)
        // ComponentLike values are inserted as components to keep their styling
        val builder = TagResolver.builder().resolver(base)
        for ((name, value) in args) {
            val resolver = if (value is ComponentLike) Placeholder.component(name, value)
            else Placeholder.unparsed(name, value.toString())
            builder.resolver(resolver)
        }
        return miniMessage.deserialize(raw, builder.build())
    }

    fun send(audience: Audience, key: String, vararg args: Pair<String, Any>) {
        audience.sendMessage(get(key, *args))
    }

    // Cached and rebuilt only when the colors or the prefix change.
    private fun baseResolver(): TagResolver {
        val colors = engine.mainConfig.colors
        val prefixRaw = engine.messages["prefix"]
        val cached = cachedBase
        if (cached != null && cached.first.first == colors && cached.first.second == prefixRaw) {
            return cached.second
        }

        val colorResolver = TagResolver.resolver(
            colorTag("primary",   colors.primary),
            colorTag("secondary", colors.secondary),
            colorTag("error",     colors.error),
        )

        val resolver = if (prefixRaw != null) {
            // The prefix can use the color tags, such as <primary>, so it is parsed with
            // colorResolver before being inserted.
            val prefix = miniMessage.deserialize(prefixRaw, colorResolver)
            TagResolver.builder().resolver(colorResolver).tag("prefix", Tag.inserting(prefix)).build()
        } else colorResolver

        cachedBase = (colors to prefixRaw) to resolver
        return resolver
    }

    private fun colorTag(name: String, hex: String): TagResolver {
        // A malformed hex string falls back to white, 0xFFFFFF.
        val color = TextColor.fromHexString(hex) ?: TextColor.color(0xFFFFFF)
        return TagResolver.resolver(name, Tag.styling(color))
    }
}
