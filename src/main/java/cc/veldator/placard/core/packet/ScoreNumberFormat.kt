package cc.veldator.placard.core.packet

import net.kyori.adventure.text.Component

/** Score display format override. */
sealed interface ScoreNumberFormat {
    /** Show the raw score value. */
    data object Default : ScoreNumberFormat

    /** Show nothing in place of the score number. */
    data object Blank : ScoreNumberFormat

    /** Show a fixed component in place of the score number. */
    data class Fixed(val text: Component) : ScoreNumberFormat
}
