package cc.veldator.placard.api.placeholder

/** Result returned by a placeholder provider. */
data class PlaceholderValue(
    /** MiniMessage or plain text, depending on [trustedMiniMessage]. */
    val text: String,
    /** True when [text] is trusted MiniMessage. */
    val trustedMiniMessage: Boolean = false,
)
