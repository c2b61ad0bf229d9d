/*
 * Maps condition ids to factories that turn an argument string into a Condition, which is a
 * predicate over a ViewerSession. The init block registers the built-in ids. parse passes the
 * trimmed expression and this registry to ConditionExpressionParser. Each private helper does its
 * string parsing once, when the factory runs, and returns a lambda that only reads the viewer's
 * name, uuid, profile, world, capabilities or resolved placeholders. Factories are held in a
 * ConcurrentHashMap, so register and unregister can run alongside create.
 */
package cc.veldator.placard.core.condition

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.condition.ConditionRegistry
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Built-in condition factories. Users can register additional named ids.
 *
 * `parse(expr)` compiles a full condition expression via [ConditionExpressionParser].
 * Built-in primitives:
 * ```
 * "true" | "false"
 * | "permission:" node | "any_permission:" csv | "all_permissions:" csv
 * | "world:" csv | "player:" csv | "uuid:" csv
 * | "profile:" csv
 * | "surface:" id
 * | "protocol:" range_or_op
 * | "client:" feature
 * | "placeholder:" %key% op rhs
 * ```
 */
class ConditionRegistryImpl(
    private val placeholders: PlaceholderRegistryImpl,
    private val permissionChecker: (ViewerSession, String) -> Boolean,
    private val worldResolver: (ViewerSession) -> String?,
) : ConditionRegistry {

    /**
     * Keys are lowercased on every access, so "World" and "world" name the same factory, and
     * registering an existing id replaces the previous factory, built-ins included.
     */
    private val factories = ConcurrentHashMap<String, (String) -> Condition?>()

    init {
        register("true") { _ -> Condition { true } }
        register("false") { _ -> Condition { false } }

        register("permission") { args ->
            Condition { v -> permissionChecker(v, args) }
        }
        // With no names left after splitting, any_permission is always false and all_permissions
        // always true, the same results any and all give on an empty list.
        register("any_permission") { args ->
            val perms = splitCsv(args)
            if (perms.isEmpty()) Condition { false } else Condition { v -> perms.any { permissionChecker(v, it) } }
        }
        register("all_permissions") { args ->
            val perms = splitCsv(args)
            if (perms.isEmpty()) Condition { true } else Condition { v -> perms.all { permissionChecker(v, it) } }
        }

        register("world") { args -> parseWorldCondition(args) }
        register("player") { args ->
            val names = splitCsv(args).map { it.lowercase() }.toHashSet()
            if (names.isEmpty()) Condition { false }
            else Condition { v -> v.name.lowercase() in names }
        }
        register("uuid") { args ->
            val ids = splitCsv(args).mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }.toHashSet()
            if (ids.isEmpty()) Condition { false } else Condition { v -> v.uuid in ids }
        }
        register("profile") { args ->
            val ids = splitCsv(args).map { it.lowercase() }.toHashSet()
            if (ids.isEmpty()) Condition { false }
            else Condition { v -> v.activeProfile?.id?.lowercase() in ids }
        }
        register("surface") { args ->
            val id = args.trim().lowercase()
            if (id.isEmpty()) Condition { false } else Condition { v -> v.isSurfaceEnabled(id) }
        }

        register("protocol") { args -> parseProtocolCondition(args) }
        register("client") { args -> parseClientCondition(args) }

        register("placeholder") { args -> parsePlaceholderCondition(args) }
    }

    override fun register(id: String, factory: (args: String) -> Condition?) {
        factories[id.lowercase()] = factory
    }

    override fun unregister(id: String): Boolean = factories.remove(id.lowercase()) != null

    /**
     * Returns null both when the id is unknown and when the factory itself returns null.
     */
    override fun create(id: String, args: String): Condition? =
        factories[id.lowercase()]?.invoke(args)

    /** Parse a full condition expression into a `Condition` object. */
    override fun parse(expression: String): Condition {
        val trimmed = expression.trim()
        // A blank expression is always true.
        if (trimmed.isEmpty()) return Condition { true }
        return ConditionExpressionParser(trimmed, this).parse()
    }

    // ----- world: glob support -----

    private fun parseWorldCondition(args: String): Condition {
        val entries = splitCsv(args)
        if (entries.isEmpty()) return Condition { false }

        val exact = HashSet<String>()
        val patterns = ArrayList<Regex>()
        // Entries containing '*' become anchored, case-insensitive regexes with every other
        // character escaped. For example, "lobby_*" becomes ^lobby_.*$ and matches "Lobby_2".
        // Entries without '*' go into a lowercased exact set.
        for (raw in entries) {
            if (raw.contains('*')) {
                val regexStr = buildString {
                    append('^')
                    for (ch in raw) {
                        when (ch) {
                            '*' -> append(".*")
                            else -> append(Regex.escape(ch.toString()))
                        }
                    }
                    append('$')
                }
                patterns.add(Regex(regexStr, RegexOption.IGNORE_CASE))
            } else {
                exact.add(raw.lowercase())
            }
        }

        if (patterns.isEmpty()) {
            // With only exact names, a single name is compared case-insensitively, and several
            // names are checked by set membership. A null world is false in both branches.
            return if (exact.size == 1) {
                val single = exact.first()
                Condition { v ->
                    val w = worldResolver(v)
                    w != null && w.equals(single, ignoreCase = true)
                }
            } else {
                Condition { v -> worldResolver(v)?.lowercase() in exact }
            }
        }

        // The exact set is checked before the patterns, and a viewer whose world resolves to null
        // is false.
        return Condition { v ->
            val w = worldResolver(v) ?: return@Condition false
            if (w.lowercase() in exact) return@Condition true
            patterns.any { it.matches(w) }
        }
    }

    // ----- protocol: DSL -----

    private fun parseProtocolCondition(args: String): Condition {
        val trimmed = args.trim()
        val rangeIdx = trimmed.indexOf("..")
        // A rangeIdx above 0 means ".." is not at the start. "340..767" gives the inclusive range
        // 340 to 767, while "..5" falls through and ends as false. If min is greater than max the
        // range is empty, so the condition is always false.
        if (rangeIdx > 0) {
            val min = trimmed.substring(0, rangeIdx).trim().toIntOrNull() ?: return Condition { false }
            val max = trimmed.substring(rangeIdx + 2).trim().toIntOrNull() ?: return Condition { false }
            return Condition { v ->
                val proto = v.capabilities.protocolVersion
                proto in min..max
            }
        }

        // Two-character operators are tried before ">" and "<". Otherwise ">=5" would match ">"
        // and leave "=5", which fails toIntOrNull and turns into false.
        val ops = listOf(">=", "<=", "!=", "==", ">", "<")
        for (op in ops) {
            if (trimmed.startsWith(op)) {
                val target = trimmed.substring(op.length).trim().toIntOrNull() ?: return Condition { false }
                return Condition { v ->
                    val proto = v.capabilities.protocolVersion
                    when (op) {
                        ">=" -> proto >= target
                        "<=" -> proto <= target
                        "==" -> proto == target
                        "!=" -> proto != target
                        ">"  -> proto > target
                        "<"  -> proto < target
                        else -> false
                    }
                }
            }
        }

        // A bare number means an exact match; any other text is always false.
        val exact = trimmed.toIntOrNull() ?: return Condition { false }
        return Condition { v -> v.capabilities.protocolVersion == exact }
    }

    // ----- client: feature detection -----

    private fun parseClientCondition(args: String): Condition {
        // Feature names are trimmed and lowercased, and any name not listed is always false.
        return when (args.trim().lowercase()) {
            "object_components", "objects" ->
                Condition { v -> v.capabilities.supportsObjectComponents }
            "nametag_distance", "name_tag_distance" ->
                Condition { v -> v.capabilities.supportsNameTagDistanceAttribute }
            "number_format" ->
                Condition { v -> v.capabilities.supportsNumberFormat }
            "list_order" ->
                Condition { v -> v.capabilities.supportsListOrder }
            "display", "display_entities" ->
                Condition { v -> v.capabilities.supportsDisplayEntities }
            else -> Condition { false }
        }
    }

    // ----- placeholder: DSL -----

    private fun parsePlaceholderCondition(expr: String): Condition {
        // For `%level% >= 10`, the key is "level" with its percent signs stripped, the op is ">="
        // and the expected value is "10" with any quotes removed.
        val opMatch = findOperator(expr)
        if (opMatch != null) {
            val rawKey = stripPercent(expr.substring(0, opMatch.start).trim())
            val op = opMatch.op
            val rawExpected = unquote(expr.substring(opMatch.end).trim())

            // A %key% on the right is resolved per viewer, but only for comparison operators.
            // matches, in and between use the right side literally.
            val dynamicExpectedKey = extractPercentKey(rawExpected)

            when (op) {
                "matches", "regex" -> {
                    // An invalid pattern gives an always-false condition. containsMatchIn accepts
                    // a partial match, and an unresolved placeholder is tested as "".
                    val regex = runCatching { Regex(rawExpected) }.getOrNull()
                        ?: return Condition { false }
                    return Condition { v ->
                        val actual = placeholders.resolve(v, rawKey)?.text ?: ""
                        regex.containsMatchIn(actual)
                    }
                }
                "in" -> {
                    // Membership is case-insensitive. An unresolved placeholder becomes "", which
                    // is never in the set because splitCsv drops empty entries.
                    val set = splitCsv(rawExpected).map { it.lowercase() }.toHashSet()
                    return Condition { v ->
                        val actual = placeholders.resolve(v, rawKey)?.text ?: ""
                        actual.lowercase() in set
                    }
                }
                "between" -> {
                    // A non-numeric or non-finite resolved value is false. Bounds are inclusive
                    // and reordered by parseRange, so "10..1" acts as 1 to 10.
                    val range = parseRange(rawExpected) ?: return Condition { false }
                    val (min, max) = range
                    return Condition { v ->
                        val actual = placeholders.resolve(v, rawKey)?.text?.toDoubleOrNull()
                            ?: return@Condition false
                        actual.isFinite() && actual in min..max
                    }
                }
            }

            if (dynamicExpectedKey != null) {
                return Condition { v ->
                    val actual = placeholders.resolve(v, rawKey)?.text ?: ""
                    val expected = placeholders.resolve(v, dynamicExpectedKey)?.text ?: ""
                    compareValues(actual, expected, op)
                }
            }

            // The literal expected number is parsed once here and reused on every evaluation.
            val expectedNum = rawExpected.toDoubleOrNull()?.takeIf { it.isFinite() }

            return Condition { v ->
                val actual = placeholders.resolve(v, rawKey)?.text ?: ""
                compareValues(actual, rawExpected, op, expectedNum)
            }
        }

        // No operator: key may be %name%; truthiness = non-empty and not "false".
        val key = stripPercent(expr.trim())
        // Any other text counts as true, including "0" and "no".
        return Condition { v ->
            val value = placeholders.resolve(v, key)?.text
            !value.isNullOrEmpty() && !value.equals("false", ignoreCase = true)
        }
    }

    private fun compareValues(
        actual: String,
        expected: String,
        op: String,
        preParsedExpected: Double? = null,
    ): Boolean {
        // The text operators ignore case and never try numeric comparison.
        when (op) {
            "contains", "~=" -> return actual.contains(expected, ignoreCase = true)
            "startswith", "^=" -> return actual.startsWith(expected, ignoreCase = true)
            "endswith", "$=" -> return actual.endsWith(expected, ignoreCase = true)
        }

        val actualNum = actual.toDoubleOrNull()
        val expectedNum = preParsedExpected ?: expected.toDoubleOrNull()

        // When both sides parse as finite numbers, the comparison is numeric. So "10" > "9" is
        // true, and "1.0" == "1" is true.
        if (actualNum != null && expectedNum != null
            && actualNum.isFinite() && expectedNum.isFinite()
        ) {
            return when (op) {
                ">" -> actualNum > expectedNum
                "<" -> actualNum < expectedNum
                ">=" -> actualNum >= expectedNum
                "<=" -> actualNum <= expectedNum
                "==" -> actualNum == expectedNum
                "!=" -> actualNum != expectedNum
                else -> false
            }
        }

        // Otherwise only == and != fall back to case-insensitive text equality, and ordering
        // operators on non-numbers are false.
        return when (op) {
            "==" -> actual.equals(expected, ignoreCase = true)
            "!=" -> !actual.equals(expected, ignoreCase = true)
            else -> false
        }
    }

    /**
     * start is the first index of the operator and end the index just past it, so substring(0,
     * start) and substring(end) give the two operands.
     */
    private data class OpMatch(val start: Int, val end: Int, val op: String)

    /**
     * Find comparison operator. Respects quoted strings — operators inside `"…"` or `'…'` are
     * skipped. Keyword operators (contains, startswith etc.) require whitespace on both sides.
     * Symbol operators (==, !=, >=, <=, ~=, ^=, $=, >, <) may touch operands.
     */
    private fun findOperator(expr: String): OpMatch? {
        /**
         * Inside quotes, a backslash skips the following character, so an escaped quote does not
         * end the quoted run.
         */
        var inQuote = '\u0000' // 0 = not in quote
        var i = 0
        while (i < expr.length) {
            val c = expr[i]
            if (inQuote != '\u0000') {
                if (c == '\\' && i + 1 < expr.length) { i += 2; continue }
                if (c == inQuote) inQuote = '\u0000'
                i++
                continue
            }
            if (c == '"' || c == '\'') { inQuote = c; i++; continue }
            for (sym in SYMBOL_OPS) {
                // Requiring i > 0 means an operator is never taken at index 0. SYMBOL_OPS lists
                // two-character operators first, so ">=" is never split into ">".
                if (i > 0 && expr.startsWith(sym, i)) return OpMatch(i, i + sym.length, sym)
            }
            // A keyword needs whitespace before it and at least one whitespace character after it.
            // This keeps "in" inside "inside" from matching, and a keyword with nothing after it
            // is never found.
            if (i > 0 && expr[i - 1].isWhitespace()) {
                for (kw in KEYWORD_OPS) {
                    val end = i + kw.length
                    if (end < expr.length &&
                        expr.regionMatches(i, kw, 0, kw.length, ignoreCase = true) &&
                        expr[end].isWhitespace()
                    ) return OpMatch(i, end, kw)
                }
            }
            i++
        }
        return null
    }

    /**
     * Strings shorter than 3, such as "%%", are returned unchanged.
     */
    private fun stripPercent(raw: String): String =
        if (raw.length >= 3 && raw.startsWith('%') && raw.endsWith('%')) raw.substring(1, raw.length - 1)
        else raw

    /**
     * Returns null unless the value is wrapped in percent signs. The caller uses this to tell a
     * dynamic right side from a literal.
     */
    private fun extractPercentKey(raw: String): String? =
        if (raw.length >= 3 && raw.startsWith('%') && raw.endsWith('%')) raw.substring(1, raw.length - 1)
        else null

    /**
     * Strip surrounding matching quotes (`"…"` or `'…'`). Handles escaped quotes inside
     * (e.g. `"it\"s"` → `it"s`). Returns the raw string unchanged if no matching quotes.
     */
    private fun unquote(raw: String): String {
        // Only \" and \' are unescaped; other backslashes stay. Mismatched ends such as "abc' are
        // returned unchanged.
        if (raw.length < 2) return raw
        if (raw.startsWith('"') && raw.endsWith('"') ||
            raw.startsWith('\'') && raw.endsWith('\'')
        ) {
            val inner = raw.substring(1, raw.length - 1)
            return inner
                .replace("\\\"", "\"")
                .replace("\\'", "'")
        }
        return raw
    }

    /**
     * Split by comma, strip whitespace and quotes from each segment, drop empty segments.
     */
    private fun splitCsv(raw: String): List<String> =
        raw.split(',')
            .map { unquote(it.trim()) }
            .filter { it.isNotEmpty() }

    private fun parseRange(raw: String): Pair<Double, Double>? {
        // ".." takes precedence, and a comma is used otherwise, so "1,5" also works. Anything that
        // does not split into exactly two finite numbers returns null.
        val parts = if (".." in raw) raw.split("..", limit = 2) else raw.split(',', limit = 2)
        if (parts.size != 2) return null
        val a = parts[0].trim().toDoubleOrNull() ?: return null
        val b = parts[1].trim().toDoubleOrNull() ?: return null
        if (!a.isFinite() || !b.isFinite()) return null
        // Bounds are always returned as (smaller, larger).
        return if (a <= b) a to b else b to a
    }

    private companion object {
        /**
         * The order matters: findOperator returns the first entry that matches at a position, so
         * the longer symbols must come before ">" and "<".
         */
        val SYMBOL_OPS = arrayOf("==", "!=", ">=", "<=", "~=", "^=", "$=", ">", "<")
        val KEYWORD_OPS = arrayOf("contains", "startswith", "endswith", "matches", "regex", "between", "in")
    }
}
