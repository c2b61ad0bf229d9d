package cc.veldator.placard.api.text

/** A named icon. */
sealed interface IconDefinition {
    /** Tag name used without angle brackets. */
    val alias: String
    /** Fallback text for the icon. */
    val fallback: String

    /** A sprite in a resource-pack atlas. */
    data class Sprite(
        override val alias: String,
        val atlas: String,
        val sprite: String,
        override val fallback: String,
    ) : IconDefinition

    /** A player head. */
    data class Head(
        override val alias: String,
        /** Source that identifies the player. */
        val source: String,
        val hat: Boolean = true,
        override val fallback: String,
    ) : IconDefinition
}
