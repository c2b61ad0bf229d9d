/* Stand-in for PacketEvents' entity attributes, looked up by their key. */
package com.github.retrooper.packetevents.protocol.attribute

class Attribute(val name: String) {
    override fun toString(): String = name
}

object Attributes {
    @JvmField val NAME_TAG_DISTANCE = Attribute("minecraft:name_tag_distance")

    private val all = listOf(NAME_TAG_DISTANCE)

    /** With or without the `minecraft:` namespace; null for an unknown key. */
    @JvmStatic fun getByName(name: String): Attribute? = all.firstOrNull { it.name == name || it.name == "minecraft:$name" }
}
