/*
 * Turns template text into a tree of literal, fallback and conditional segments, and later walks
 * that tree for each render to produce output. parse finds the earliest opening tag, locates its
 * end with findCondTagEnd and findMatchingCloseCond, and recurses on the body one level deeper.
 * Condition text goes to the condition registry's parser. Malformed or unclosed tags never abort
 * parsing: the opening tag is kept as literal text and scanning resumes right after it.
 * appendSegments uses the context viewer's capabilities for fallbacks and the subject for
 * conditions.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.condition.ConditionRegistryImpl

/**
 * Parses and renders the restricted text-layer DSL for `<cond:...>…</cond>` blocks
 * plus `<fallback>` sub-segments.
 */
class TemplateSegmentParser(
    private val conditions: ConditionRegistryImpl,
) {
    /**
     * Parses only input[start, end); every indexOf hit is clipped to that window, so a nested call
     * never reads past its parent's closing tag.
     */
    fun parse(
        input: String,
        start: Int = 0,
        end: Int = input.length,
        depth: Int = 0,
    ): List<TemplateSegment> {
        // Beyond MAX_SEGMENT_DEPTH the rest of the window becomes one verbatim literal, which
        // bounds recursion on deeply nested input.
        if (depth >= MAX_SEGMENT_DEPTH) {
            return if (start < end) listOf(TemplateSegment.Literal(input.substring(start, end))) else emptyList()
        }
        val segments = mutableListOf<TemplateSegment>()
        var pos = start
        while (pos < end) {
            val condIdx = input.indexOf(COND_OPEN, pos).takeIf { it in pos until end } ?: -1
            val fallbackIdx = input.indexOf(FALLBACK_OPEN, pos).takeIf { it in pos until end } ?: -1
            // Absent tags give -1, so the result is the smaller non-negative index, or -1 when
            // neither tag appears.
            val nextTag = when {
                condIdx < 0 -> fallbackIdx
                fallbackIdx < 0 -> condIdx
                else -> minOf(condIdx, fallbackIdx)
            }
            if (nextTag < 0) {
                segments += TemplateSegment.Literal(input.substring(pos, end))
                break
            }
            if (nextTag > pos) {
                segments += TemplateSegment.Literal(input.substring(pos, nextTag))
            }
            if (nextTag == fallbackIdx) {
                val bodyStart = nextTag + FALLBACK_OPEN.length
                // The first closing tag ends the body with no depth counting, so a fallback nested
                // inside cuts the outer one short.
                val closeIdx = input.indexOf(FALLBACK_CLOSE, bodyStart)
                    .takeIf { it in bodyStart until end }

                // Unclosed fallback: only the opening tag becomes text, and its would-be body is
                // scanned as ordinary content.
                if (closeIdx == null) {
                    segments += TemplateSegment.Literal(FALLBACK_OPEN)
                    pos = bodyStart
                    continue
                }

                segments += TemplateSegment.Fallback(parse(input, bodyStart, closeIdx, depth + 1))
                pos = closeIdx + FALLBACK_CLOSE.length
                continue
            }
            val exprStart = nextTag + COND_OPEN.length
            val tagEnd = findCondTagEnd(input, exprStart, end)
            // The body starts after the `>` that ended the opening tag; -1 covers both an
            // unreadable tag and a missing close.
            val closeIdx = tagEnd?.let { findMatchingCloseCond(input, it.second + 1, end) } ?: -1
            if (tagEnd == null || closeIdx < 0) {
                segments += TemplateSegment.Literal(COND_OPEN)
                pos = exprStart
                continue
            }

            val (expr, gtIdx) = tagEnd
            segments += TemplateSegment.Conditional(conditions.parse(expr), parse(input, gtIdx + 1, closeIdx, depth + 1))
            pos = closeIdx + COND_CLOSE.length
        }
        return segments
    }

    fun appendSegments(
        segments: List<TemplateSegment>,
        context: RenderContext,
        subject: ViewerSession,
        out: StringBuilder,
    ) {
        for (segment in segments) {
            when (segment) {
                is TemplateSegment.Literal -> out.append(segment.text)
                is TemplateSegment.Fallback -> {
                    // Fallback content is emitted only for viewers without object-component
                    // support, and is dropped for all others.
                    if (!context.viewer.capabilities.supportsObjectComponents) {
                        appendSegments(segment.segments, context, subject, out)
                    }
                }
                is TemplateSegment.Conditional -> {
                    // Conditions are evaluated against subject, not the context's viewer.
                    if (segment.condition.evaluate(subject)) {
                        appendSegments(segment.segments, context, subject, out)
                    }
                }
            }
        }
    }

    /**
     * Returns the condition text with the index of the `>` that ends the opening tag, or null when
     * none lies before limit.
     */
    private fun findCondTagEnd(input: String, exprStart: Int, limit: Int): Pair<String, Int>? {
        if (exprStart >= limit) return null
        val first = input[exprStart]
        // Quoted form: the expression runs to the next identical quote, and only whitespace may
        // follow before `>`; e.g. `<cond:'a > b' >` yields `a > b`.
        if (first == '"' || first == '\'') {
            val end = input.indexOf(first, exprStart + 1)
            if (end < 0 || end >= limit) return null
            var i = end + 1
            while (i < limit && input[i].isWhitespace()) i++
            if (i >= limit || input[i] != '>') return null
            return input.substring(exprStart + 1, end) to i
        }
        var i = exprStart
        // Tracks whether the current operand already holds a comparison; `(`, `!` and logical
        // operators start a new operand and reset it.
        var atomHasOp = false
        while (i < limit) {
            val c = input[i]
            when {
                c == '(' || c == '!' -> {
                    atomHasOp = false
                    i++
                }
                input.startsWith("&&", i) || input.startsWith("||", i) -> {
                    atomHasOp = false
                    i += 2
                }
                matchesKeyword(input, i, "and") -> {
                    atomHasOp = false
                    i += 3
                }
                matchesKeyword(input, i, "or") -> {
                    atomHasOp = false
                    i += 2
                }
                matchesKeyword(input, i, "not") -> {
                    atomHasOp = false
                    i += 3
                }
                input.startsWith(">=", i) || input.startsWith("<=", i) ||
                    input.startsWith("==", i) || input.startsWith("!=", i) -> {
                    atomHasOp = true
                    i += 2
                }
                c == '<' -> {
                    atomHasOp = true
                    i++
                }
                c == '>' -> {
                    // A `>` is a comparison only once per atom and when followed by a comparable value;
                    // otherwise it closes the tag.
                    if (!atomHasOp && isComparisonGreaterThan(input, i, limit)) {
                        atomHasOp = true
                        i++
                    } else {
                        return input.substring(exprStart, i) to i
                    }
                }
                else -> i++
            }
        }
        return null
    }

    /**
     * Example: in `<cond:level > 5>` the first `>` is a comparison because `5` is directly
     * followed by `>`, which then ends the tag, while in `<cond:level>Hello</cond>` the token
     * `Hello` is neither so followed nor numeric, so the `>` ends the tag.
     */
    private fun isComparisonGreaterThan(input: String, gtIndex: Int, limit: Int): Boolean {
        // Scan forward from `gtIndex + 1` to find the next operator-ish boundary
        // (another `>`/`<`, `)`, or the end of the condition tag).
        var j = gtIndex + 1
        while (j < limit && input[j].isWhitespace()) j++
        val valStart = j
        while (j < limit && !input[j].isWhitespace() && input[j] != '>' && input[j] != '<' && input[j] != ')') j++
        val valEnd = j
        // No token, or a token running up to limit without a boundary, means the `>` is taken as
        // the tag end.
        if (valStart == valEnd || j >= limit) return false
        // A token directly followed by `>` or `)` counts as a value whatever its text.
        if (input[j] == '>' || input[j] == ')') return true
        val value = input.substring(valStart, valEnd)
        // Otherwise the token must be numeric and followed by `>`, `)` or a logical operator, as
        // in `> 5 and`.
        if (value.toDoubleOrNull() == null) return false
        var k = j
        while (k < limit && input[k].isWhitespace()) k++
        if (k >= limit) return false
        if (input[k] == '>' || input[k] == ')') return true
        if (input.startsWith("&&", k) || input.startsWith("||", k)) return true
        if (matchesKeyword(input, k, "and") || matchesKeyword(input, k, "or")) return true
        return false
    }

    /**
     * Case-insensitive whole-word match: the keyword needs start, whitespace or `(` before it and
     * end, whitespace or `(` after it, so `order` is not read as `or`.
     */
    private fun matchesKeyword(input: String, pos: Int, kw: String): Boolean {
        if (pos > 0 && !input[pos - 1].isWhitespace() && input[pos - 1] != '(') return false
        if (!input.regionMatches(pos, kw, 0, kw.length, ignoreCase = true)) return false
        val end = pos + kw.length
        return end >= input.length || input[end].isWhitespace() || input[end] == '('
    }

    /**
     * Starts at depth 1, adds one for each `<cond:` seen before the next `</cond>`, and returns
     * the close that brings depth to zero, or -1 if the window runs out first.
     */
    private fun findMatchingCloseCond(input: String, bodyStart: Int, end: Int): Int {
        var depth = 1
        var i = bodyStart
        while (i < end) {
            val openIdx = input.indexOf(COND_OPEN, i).takeIf { it in i until end } ?: -1
            val closeIdx = input.indexOf(COND_CLOSE, i).takeIf { it in i until end } ?: -1
            if (closeIdx < 0) return -1
            if (openIdx >= 0 && openIdx < closeIdx) {
                depth++
                i = openIdx + COND_OPEN.length
            } else {
                depth--
                if (depth == 0) return closeIdx
                i = closeIdx + COND_CLOSE.length
            }
        }
        return -1
    }

    private companion object {
        /**
         * Shared limit for fallback and conditional nesting; a top-level parse starts at depth 0.
         */
        const val MAX_SEGMENT_DEPTH = 16
        const val COND_OPEN = "<cond:"
        const val COND_CLOSE = "</cond>"
        const val FALLBACK_OPEN = "<fallback>"
        const val FALLBACK_CLOSE = "</fallback>"
    }
}
