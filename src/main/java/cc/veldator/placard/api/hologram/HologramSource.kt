/*
 * Lists the two values a definition's source field can take.
 */
package cc.veldator.placard.api.hologram

enum class HologramSource {
    CONFIG,
    API
}
