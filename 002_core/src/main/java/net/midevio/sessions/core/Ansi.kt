package net.midevio.sessions.core

/**
 * The SGR state of a run of terminal text. [fg] and [bg] are opaque ARGB colours as Ints
 * (null = the terminal default).
 */
data class AnsiStyle(
    val fg: Int? = null,
    val bg: Int? = null,
    val bold: Boolean = false,
    val dim: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val inverse: Boolean = false,
)

/** A piece of terminal text drawn in one [style]. */
data class AnsiRun(val text: String, val style: AnsiStyle)

/** SGR (`ESC [ … m`) handling. */
object Ansi {
    /** The six levels of each channel in the 6×6×6 cube of the 256-colour palette. */
    private val CUBE = intArrayOf(0x00, 0x5f, 0x87, 0xaf, 0xd7, 0xff)

    /**
     * [style] after the SGR parameters [params] (the text between `ESC [` and `m`, e.g.
     * "1;31" or "38;5;208"). Colours 0–15 come from [base16] (RGB, no alpha); 16–255 and
     * `38;2;r;g;b` are computed. Empty parameters reset; unknown ones are skipped.
     */
    fun applySgr(style: AnsiStyle, params: String, base16: IntArray): AnsiStyle {
        if (params.isEmpty()) return AnsiStyle()
        val p = params.split(';').map { it.toIntOrNull() ?: -1 }
        var s = style
        var i = 0
        while (i < p.size) {
            val code = p[i]
            when (code) {
                0 -> s = AnsiStyle()
                1 -> s = s.copy(bold = true)
                2 -> s = s.copy(dim = true)
                3 -> s = s.copy(italic = true)
                4 -> s = s.copy(underline = true)
                7 -> s = s.copy(inverse = true)
                22 -> s = s.copy(bold = false, dim = false)
                23 -> s = s.copy(italic = false)
                24 -> s = s.copy(underline = false)
                27 -> s = s.copy(inverse = false)
                in 30..37 -> s = s.copy(fg = opaque(base16[code - 30]))
                39 -> s = s.copy(fg = null)
                in 40..47 -> s = s.copy(bg = opaque(base16[code - 40]))
                49 -> s = s.copy(bg = null)
                in 90..97 -> s = s.copy(fg = opaque(base16[code - 90 + 8]))
                in 100..107 -> s = s.copy(bg = opaque(base16[code - 100 + 8]))
                38, 48 -> {
                    // Extended colour: 5;n (palette) or 2;r;g;b (direct). Its parameters are
                    // consumed even when they are out of range, so they are not read as codes.
                    val colour: Int?
                    when (p.getOrNull(i + 1)) {
                        5 -> {
                            colour = p.getOrNull(i + 2)?.let { palette256(it, base16) }
                            i += 2
                        }
                        2 -> {
                            val rgb = (2..4).map { p.getOrNull(i + it) ?: -1 }
                            colour = if (rgb.all { it in 0..255 }) opaque((rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]) else null
                            i += 4
                        }
                        else -> colour = null
                    }
                    if (colour != null) s = if (code == 38) s.copy(fg = colour) else s.copy(bg = colour)
                }
            }
            i++
        }
        return s
    }

    /** Entry [n] of the xterm 256-colour palette, or null when [n] is out of range. */
    private fun palette256(n: Int, base16: IntArray): Int? = when (n) {
        in 0..15 -> opaque(base16[n])
        in 16..231 -> {
            val k = n - 16
            opaque((CUBE[k / 36] shl 16) or (CUBE[k / 6 % 6] shl 8) or CUBE[k % 6])
        }
        in 232..255 -> {
            val g = 8 + 10 * (n - 232)
            opaque((g shl 16) or (g shl 8) or g)
        }
        else -> null
    }

    private fun opaque(rgb: Int): Int = (0xFF shl 24) or (rgb and 0xFFFFFF)
}
