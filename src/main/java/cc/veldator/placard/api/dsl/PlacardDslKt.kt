@file:JvmName("PlacardDslKt")

package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.Placard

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
