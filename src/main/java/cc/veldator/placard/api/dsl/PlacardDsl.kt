/*
 * Top-level builder whose methods each create one object, register it straight away with the
 * matching Placard registry, and return it where it has a value. Profiles and holograms go through
 * their own sub-DSLs. Icons and animations are built directly. Placeholders and actions wrap
 * receiver lambdas in anonymous provider or Action objects.
 */
@file:JvmName("PlacardDslKt")

package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.action.Action
import cc.veldator.placard.api.action.ActionContext
import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.text.Animation
import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.api.viewer.ViewerSession

@PlacardDslMarker
class PlacardDsl(private val placard: Placard) {

    fun profile(id: String, block: ProfileDsl.() -> Unit): Profile {
        val dsl = ProfileDsl(id, placard)
        dsl.block()
        return dsl.build().also { placard.profiles.register(it) }
    }

    fun hologram(id: String, block: HologramDsl.() -> Unit): HologramDefinition {
        val dsl = HologramDsl(id, placard)
        dsl.block()
        return dsl.build().also { placard.holograms.register(it) }
    }

    /**
     * The fallback defaults to the alias in brackets; alias "coin" gives "[coin]". The same
     * default applies to headIcon.
     */
    fun spriteIcon(alias: String, atlas: String, sprite: String, fallback: String = "[$alias]"): IconDefinition.Sprite =
        IconDefinition.Sprite(alias, atlas, sprite, fallback).also { placard.icons.register(it) }

    fun headIcon(alias: String, source: String, hat: Boolean = true, fallback: String = "[$alias]"): IconDefinition.Head =
        IconDefinition.Head(alias, source, hat, fallback).also { placard.icons.register(it) }

    /**
     * Frames are copied into a list when the animation is created.
     */
    fun animation(id: String, intervalTicks: Int, vararg frames: String): Animation {
        val frameList = frames.toList()
        // Raising the interval to at least 1 keeps the tick division in frameAt from dividing by
        // zero or going negative.
        val interval = intervalTicks.coerceAtLeast(1)
        return object : Animation {
            override val id = id
            override val intervalTicks = interval
            // With interval 5 and three frames, tick 12 gives 12/5=2, which is frame 2, and tick
            // 17 gives 3, whose floorMod by 3 is frame 0. Integer division truncates toward zero,
            // so ticks -4 through 4 all map to frame 0, and tick -6 gives -1, which floorMod turns
            // into frame 2.
            override fun frameAt(tick: Long): String {
                // Returns an empty string when there are no frames, which avoids a floorMod by
                // zero.
                if (frameList.isEmpty()) return ""
                val idx = Math.floorMod(tick / interval, frameList.size.toLong()).toInt()
                return frameList[idx]
            }
        }.also { placard.animations.register(it) }
    }

    /**
     * The resolver runs with the ViewerSession as its receiver. By default the placeholder has ANY
     * affinity and perViewer set to true.
     */
    fun placeholder(
        id: String,
        affinity: ThreadAffinity = ThreadAffinity.ANY,
        perViewer: Boolean = true,
        resolver: ViewerSession.(args: String) -> PlaceholderValue,
    ) {
        placard.placeholders.register(object : PlaceholderProvider {
            override val id: String = id
            override val affinity: ThreadAffinity = affinity
            override val perViewer: Boolean = perViewer
            override fun resolve(viewer: ViewerSession, args: String) = viewer.resolver(args)
        })
    }

    /**
     * Hands the factory straight to the condition registry without wrapping it.
     */
    fun condition(id: String, factory: (args: String) -> Condition?) {
        placard.conditions.register(id, factory)
    }

    /**
     * The handler runs with the viewer as its receiver and gets the ActionContext as its argument.
     */
    fun action(id: String, handler: ViewerSession.(ActionContext) -> Unit) {
        placard.actions.register(object : Action {
            override val id: String = id
            override fun execute(viewer: ViewerSession, context: ActionContext) = viewer.handler(context)
        })
    }
}

/**
 * 在代码中构建 Placard 配置。
 *
 * 示例：
 * ```kotlin
 * placard(instance) {
 *     profile("vip") {
 *         priority = 10
 *         condition = permission("placard.vip")
 *     }
 * }
 * ```
 */
inline fun placard(instance: Placard, block: PlacardDsl.() -> Unit) {
    // Inline, so block may return non-locally; only profile calls register anything.
    val dsl = PlacardDsl(instance)
    dsl.block()
}
