/*
 * Rewrites codes in one left-to-right pass, trying at each marker the '&#' six-digit form, then
 * the x-prefixed per-digit form, then a one-character code; anything else is copied as is. The
 * builder is created only at the first rewrite, so input with nothing to rewrite comes back as the
 * same instance.
 */
package cc.veldator.placard.core.text

/**
 * Converts legacy color codes into MiniMessage tags. Handles classic `&x`/`§x`,
 * `&#RRGGBB`, and `&x&R&R&G&G&B&B`.
 */
internal object LegacyToMiniMessage {

    fun convert(input: String): String {
        val len = input.length
        if (len < 2) return input

        // Find the first potential marker; if none, return the original untouched.
        var firstMarker = -1
        // Stops one short of the end, since a marker in the last position has no code after it.
        for (i in 0 until len - 1) {
            val c = input[i]
            if (c == '&' || c == '§') {
                firstMarker = i
                break
            }
        }
        if (firstMarker < 0) return input

        var sb: StringBuilder? = null
        var i = firstMarker
        while (i < len) {
            val c = input[i]
            if ((c == '&' || c == '§') && i + 1 < len) {
                val next = input[i + 1]

                // Only '&' starts this form; i + 7 < len ensures the six digits at i+2..i+7 exist,
                // so "&#FF0000" becomes "<#FF0000>".
                if (c == '&' && next == '#' && i + 7 < len && isHex6(input, i + 2)) {
                    // Copies the untouched prefix before the first rewrite into the new builder.
                    val out = sb ?: StringBuilder(len + 16).also { it.append(input, 0, i); sb = it }
                    out.append("<#").append(input, i + 2, i + 8).append('>')
                    i += 8
                    continue
                }

                // Spans 14 characters, i..i+13; the digits sit at odd offsets i+3..i+13 and the
                // loop below gathers them, so "&x&F&F&0&0&0&0" becomes "<#FF0000>".
                if ((next == 'x' || next == 'X') && i + 13 < len && isSpigotHex(input, i + 2)) {
                    val out = sb ?: StringBuilder(len + 16).also { it.append(input, 0, i); sb = it }
                    out.append("<#")
                    var j = i + 3
                    while (j <= i + 13) {
                        out.append(input[j])
                        j += 2
                    }
                    out.append('>')
                    i += 14
                    continue
                }

                // A marker followed by an unknown code falls through and is copied literally.
                val tag = legacyTag(next)
                if (tag != null) {
                    val out = sb ?: StringBuilder(len + 16).also { it.append(input, 0, i); sb = it }
                    out.append(tag)
                    i += 2
                    continue
                }
            }
            // While sb is null nothing is appended here; the prefix is copied in one piece at the
            // first rewrite.
            sb?.append(c)
            i++
        }
        return sb?.toString() ?: input
    }

    private fun isHex(c: Char): Boolean =
        c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    private fun isHex6(s: String, start: Int): Boolean {
        repeat(6) { if (!isHex(s[start + it])) return false }
        return true
    }

    /** Checks six marker + hex digit pairs, as in `&R&R&G&G&B&B`. */
    private fun isSpigotHex(s: String, start: Int): Boolean {
        // Markers sit at even offsets from start and digits at odd ones; either marker character
        // is accepted at each position.
        repeat(6) { i ->
            val marker = s[start + i * 2]
            if (marker != '&' && marker != '§') return false
            if (!isHex(s[start + i * 2 + 1])) return false
        }
        return true
    }

    /**
     * Letters match in either case; any other character yields null.
     */
    private fun legacyTag(code: Char): String? = when (code) {
        '0' -> "<black>"
        '1' -> "<dark_blue>"
        '2' -> "<dark_green>"
        '3' -> "<dark_aqua>"
        '4' -> "<dark_red>"
        '5' -> "<dark_purple>"
        '6' -> "<gold>"
        '7' -> "<gray>"
        '8' -> "<dark_gray>"
        '9' -> "<blue>"
        'a', 'A' -> "<green>"
        'b', 'B' -> "<aqua>"
        'c', 'C' -> "<red>"
        'd', 'D' -> "<light_purple>"
        'e', 'E' -> "<yellow>"
        'f', 'F' -> "<white>"
        'k', 'K' -> "<obfuscated>"
        'l', 'L' -> "<bold>"
        'm', 'M' -> "<strikethrough>"
        'n', 'N' -> "<underlined>"
        'o', 'O' -> "<italic>"
        'r', 'R' -> "<reset>"
        else -> null
    }
}
