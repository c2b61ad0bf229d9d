/* Stand-in for PacketEvents' client versions, in protocol order, with their protocol numbers. */
package com.github.retrooper.packetevents.protocol.player

enum class ClientVersion(val protocolVersion: Int) {
    V_1_8(47),
    V_1_19_4(762),
    V_1_20_1(763),
    V_1_20_3(765),
    V_1_21_2(768),
    V_1_21_9(773),
    V_1_21_11(774),
    V_26_2(775),
    ;

    fun isNewerThanOrEquals(other: ClientVersion): Boolean = protocolVersion >= other.protocolVersion

    companion object {
        /** "1.21.11" -> V_1_21_11; null for a version not listed. */
        @JvmStatic fun fromName(name: String): ClientVersion? = entries.firstOrNull { it.name == "V_" + name.replace('.', '_') }
    }
}
