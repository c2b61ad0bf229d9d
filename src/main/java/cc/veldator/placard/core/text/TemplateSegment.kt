/*
 * Represents template text as a tree of literal strings and nested segment lists, one kind of list
 * tied to a Condition.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.condition.Condition

/**
 * Because the interface is sealed, a `when` over it can cover all three kinds exhaustively.
 */
sealed interface TemplateSegment {
    data class Literal(
        val text: String,
    ) : TemplateSegment

    data class Fallback(
        val segments: List<TemplateSegment>,
    ) : TemplateSegment

    data class Conditional(
        val condition: Condition,
        val segments: List<TemplateSegment>,
    ) : TemplateSegment
}
