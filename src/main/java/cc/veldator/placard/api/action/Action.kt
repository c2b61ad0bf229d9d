/*
 * Actions carry an id and run against a viewer session with an ActionContext.
 */
package cc.veldator.placard.api.action

import cc.veldator.placard.api.viewer.ViewerSession

/**
 * 动作。
 */
interface Action {
    val id: String
    /**
     * 对 viewer 执行动作。
     */
    fun execute(viewer: ViewerSession, context: ActionContext)
}
