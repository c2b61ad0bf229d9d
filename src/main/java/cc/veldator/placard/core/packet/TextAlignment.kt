package cc.veldator.placard.core.packet

/**
 * Visual alignment of a text element, with the [bits] value used to encode it.
 */
enum class TextAlignment(val bits: Int) {
    /**
     * Encoded via bits, not ordinal; reordering constants leaves encoding unchanged.
     */
    CENTER(0),
    LEFT(1),
    RIGHT(2),
}
