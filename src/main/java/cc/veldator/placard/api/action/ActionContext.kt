package cc.veldator.placard.api.action

/**
 * 动作执行上下文。
 */
data class ActionContext(
    val surfaceId: String,
    val elementId: String,
    val arguments: String = "",
)
