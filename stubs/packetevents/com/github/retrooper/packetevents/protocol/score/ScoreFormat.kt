/* Stand-in for PacketEvents' score number formats: blank or a fixed text. */
package com.github.retrooper.packetevents.protocol.score

import net.kyori.adventure.text.Component

interface ScoreFormat

class BlankScoreFormat private constructor() : ScoreFormat {
    override fun toString(): String = "blank"

    companion object {
        @JvmField val INSTANCE = BlankScoreFormat()
    }
}

class FixedScoreFormat(val value: Component) : ScoreFormat
