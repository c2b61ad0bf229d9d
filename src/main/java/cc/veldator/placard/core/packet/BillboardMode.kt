package cc.veldator.placard.core.packet

/** Billboard constraint of a display entity, sent as [wireValue]. */
enum class BillboardMode(val wireValue: Byte) {
    /**
     * wireValue is the byte that is sent, so reordering constants keeps it.
     */
    FIXED(0),
    VERTICAL(1),
    HORIZONTAL(2),
    CENTER(3)
}
