/*
 * Turns text display settings into MetadataEntry lists, the form that DisplayEntitySpec.metadata
 * and updateMetadata take. textDisplay builds a fuller set, and textOnly builds only the text
 * entry at index 23.
 */
package cc.veldator.placard.core.packet

import net.kyori.adventure.text.Component

/**
 * Builds [MetadataEntry] lists for text display entities.
 *
 * Metadata indices are hard-coded.
 */
object DisplayMetadata {

    /**
     * Entries are appended in ascending index order, from 8 up to 27.
     */
    fun textDisplay(
        text: Component,
        billboard: BillboardMode = BillboardMode.CENTER,
        translationX: Float = 0f,
        translationY: Float = 0f,
        translationZ: Float = 0f,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        scaleZ: Float = 1f,
        lineWidth: Int = 200,
        backgroundColor: Int = 0x40_00_00_00,
        textOpacity: Byte = (-1).toByte(),
        shadow: Boolean = false,
        seeThrough: Boolean = false,
        defaultBackground: Boolean = false,
        alignment: TextAlignment = TextAlignment.CENTER,
        viewRange: Float = 1f,
        interpolationDelay: Int = 0,
        interpolationDuration: Int = 0,
    ): List<MetadataEntry> {
        // Style flags: bit 0 shadow, bit 1 see-through, bit 2 default background, bits 3-4 alignment
        var flags = 0
        if (shadow) flags = flags or 0x01
        if (seeThrough) flags = flags or 0x02
        if (defaultBackground) flags = flags or 0x04
        // Alignment keeps only its low two bits, shifted into bits 3-4; for example, shadow with
        // alignment bits 2 gives 0x01 or 0x10 = 0x11.
        flags = flags or ((alignment.bits and 0b11) shl 3)

        // A capacity of 11 fits the longest case: two interpolation entries, viewRange, and eight
        // entries that are always present.
        val entries = ArrayList<MetadataEntry>(11)
        // Interpolation and view range entries are added only when they differ from their
        // defaults, so a call with all defaults yields eight entries.
        if (interpolationDelay != 0) {
            entries += MetadataEntry.IntVal(8, interpolationDelay)
        }
        if (interpolationDuration != 0) {
            entries += MetadataEntry.IntVal(9, interpolationDuration)
        }
        entries += MetadataEntry.Vector3Val(11, translationX, translationY, translationZ)
        entries += MetadataEntry.Vector3Val(12, scaleX, scaleY, scaleZ)
        entries += MetadataEntry.ByteVal(15, billboard.wireValue)
        if (viewRange != 1f) entries += MetadataEntry.FloatVal(17, viewRange)
        entries += MetadataEntry.ComponentVal(23, text)
        entries += MetadataEntry.IntVal(24, lineWidth)
        entries += MetadataEntry.IntVal(25, backgroundColor)
        entries += MetadataEntry.ByteVal(26, textOpacity)
        // toByte keeps the low eight bits, and the flags reach at most 0x1F, so no bits are lost.
        entries += MetadataEntry.ByteVal(27, flags.toByte())
        return entries
    }

    /** Minimal metadata variant that only sets the text. */
    fun textOnly(text: Component): List<MetadataEntry> =
        listOf(MetadataEntry.ComponentVal(23, text))
}
