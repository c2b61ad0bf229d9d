/*
 * A predicate over a viewer session that can be written as a lambda; and, or and not build new
 * conditions that evaluate again on every call, and && and || may skip the second operand.
 */
package cc.veldator.placard.api.condition

import cc.veldator.placard.api.viewer.ViewerSession

/**
 * 条件评估器。根据 viewer 上下文求值。
 */
fun interface Condition {
    /**
     * As the only abstract method, this is what a lambda given to Condition { } implements.
     */
    fun evaluate(viewer: ViewerSession): Boolean

    /** A && B */
    fun and(other: Condition): Condition = Condition { viewer ->
        this.evaluate(viewer) && other.evaluate(viewer)
    }

    /** A || B */
    fun or(other: Condition): Condition = Condition { viewer ->
        this.evaluate(viewer) || other.evaluate(viewer)
    }

    /** !A */
    fun not(): Condition = Condition { viewer ->
        !this.evaluate(viewer)
    }
}
