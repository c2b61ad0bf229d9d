/*
 * Recursive-descent parser that turns one condition expression string into a combined Condition,
 * moving a shared cursor left to right. Precedence runs or, then and, then not, then atoms and
 * parentheses, so `a or b and c` groups as a or (b and c). Atoms go to the condition registry as
 * an id plus arguments, and an empty atom or one the registry cannot build becomes always-false.
 * pos and depth are never reset, so each instance is used for a single parse call.
 */
package cc.veldator.placard.core.condition

import cc.veldator.placard.api.condition.Condition

/**
 * Parses condition expression strings (e.g. `world:survival && not permission:op`).
 */
public class ConditionExpressionParser(
    private val input: String,
    private val registry: ConditionRegistryImpl,
) {

    private var pos = 0
    /**
     * Counts the current nesting of not operators and parentheses.
     */
    private var depth = 0

    public fun parse(): Condition {
        return parseOr()
    }

    private fun parseOr(): Condition {
        var left = parseAnd()
        while (true) {
            if (consumeKeyword("or") || consumeSymbol("||")) {
                left = left.or(parseAnd())
            } else {
                break
            }
        }
        return left
    }

    private fun parseAnd(): Condition {
        var left = parseNot()
        while (true) {
            if (consumeKeyword("and") || consumeSymbol("&&")) {
                left = left.and(parseNot())
            } else {
                break
            }
        }
        return left
    }

    private fun parseNot(): Condition {
        skipWhitespace()
        if (consumeSymbol("!") || consumeKeyword("not")) {
            // Past MAX_DEPTH nested levels this branch becomes always-false and does not recurse
            // further.
            if (depth >= MAX_DEPTH) {
                return Condition { false }
            }
            depth++
            val inner = parseNot()
            depth--
            return inner.not()
        }
        return parsePrimary()
    }

    private fun parsePrimary(): Condition {
        skipWhitespace()
        if (pos < input.length && input[pos] == '(') {
            if (depth >= MAX_DEPTH) {
                return Condition { false }
            }
            pos++
            depth++
            val inner = parseOr()
            depth--
            skipWhitespace()
            // A missing closing parenthesis is tolerated, and the group then ends at the end of
            // input.
            if (pos < input.length && input[pos] == ')') {
                pos++
            }
            return inner
        }
        val start = pos
        var inQuote = '\u0000'
        // Scans the atom up to a closing parenthesis or logical operator, but ignores both inside
        // single or double quotes, where a backslash skips the next character.
        while (pos < input.length) {
            val ch = input[pos]
            if (inQuote != '\u0000') {
                if (ch == '\\' && pos + 1 < input.length) {
                    pos += 2
                    continue
                }
                if (ch == inQuote) {
                    inQuote = '\u0000'
                }
                pos++
                continue
            }
            if (ch == '"' || ch == '\'') {
                inQuote = ch
                pos++
                continue
            }
            if (ch == ')' || isLogicalOperatorAhead()) {
                break
            }
            pos++
        }
        val atom = input.substring(start, pos).trim()
        if (atom.isEmpty()) {
            return Condition { false }
        }
        // The whole atom goes to the placeholder condition, so `%x% > 3` becomes
        // create("placeholder", "%x% > 3").
        if (atom.startsWith('%')) {
            return registry.create("placeholder", atom) ?: Condition { false }
        }
        val colonIdx = atom.indexOf(':')
        // colonIdx > 0 requires a non-empty id: `world:survival` yields id world and args
        // survival, while `:x` falls through to a bare atom.
        if (colonIdx > 0) {
            val id = atom.substring(0, colonIdx).trim()
            val args = atom.substring(colonIdx + 1).trim()
            return registry.create(id, args) ?: Condition { false }
        }
        return registry.create(atom, "") ?: Condition { false }
    }

    private fun isLogicalOperatorAhead(): Boolean {
        if (input.startsWith("&&", pos) || input.startsWith("||", pos)) {
            return true
        }
        return peekKeyword("and") || peekKeyword("or")
    }

    private fun peekKeyword(kw: String): Boolean {
        // A keyword counts only at a word boundary, matched case-insensitively: whitespace or '('
        // before it, and whitespace, '(' or end of input after it. So `android` or `order` is
        // never read as and/or.
        if (pos > 0 && !input[pos - 1].isWhitespace() && input[pos - 1] != '(') {
            return false
        }
        if (!input.regionMatches(pos, kw, 0, kw.length, ignoreCase = true)) {
            return false
        }
        val end = pos + kw.length
        return !(end < input.length && !input[end].isWhitespace() && input[end] != '(')
    }

    private fun consumeKeyword(kw: String): Boolean {
        skipWhitespace()
        if (!peekKeyword(kw)) {
            return false
        }
        pos += kw.length
        return true
    }

    private fun consumeSymbol(sym: String): Boolean {
        skipWhitespace()
        if (!input.startsWith(sym, pos)) {
            return false
        }
        pos += sym.length
        return true
    }

    private fun skipWhitespace() {
        while (pos < input.length && input[pos].isWhitespace()) {
            pos++
        }
    }

    private companion object {
        const val MAX_DEPTH = 32
    }
}
