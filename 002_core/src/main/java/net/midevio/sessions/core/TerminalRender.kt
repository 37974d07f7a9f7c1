package net.midevio.sessions.core

import java.util.regex.Pattern

/**
 * Turns raw terminal output into prose and technical blocks: control sequences are
 * stripped, SGR styling is kept where it lines up with the filtered text, and markdown-like
 * structure (headings, lists, tables, code fences) is recognised.
 */
object TerminalRender {
    private const val ESC = '\u001b'
    const val TAG = '\uFDD0'

    /** The default, unstyled SGR state. */
    private val PLAIN = AnsiStyle()

    /** Splits [raw] into prose and technical blocks, highlighted with [palette]. */
    fun render(raw: String, palette: TerminalPalette = TerminalPalette.dark): List<TermBlock> {
        val hl = Highlighter(palette)
        val f = filterStyled(raw, palette)
        return classifyBlocks(f.lines, f.styles).map { b ->
            if (b.prose) TermBlock.Prose(renderProse(b.lines, hl, b.styles)) else TermBlock.Technical(renderTechnical(b.lines, hl, b.styles))
        }
    }

    // --- whitespace helpers ---

    /** Exactly the characters JavaScript's \s matches. */
    internal fun isJsSpace(c: Char): Boolean =
        c == '\t' || c == '\n' || c == '\u000B' || c == '\u000C' || c == '\r' || c == ' ' ||
            c == '\u00A0' || c == '\u1680' || c in '\u2000'..'\u200A' || c == '\u2028' ||
            c == '\u2029' || c == '\u202F' || c == '\u205F' || c == '\u3000' || c == '\uFEFF'

    // --- line filtering ---

    /**
     * Strips control sequences from [raw] and filters it line by line: blank lines are kept
     * as "", lines that filterLine rejects are dropped.
     */
    internal fun filterLines(raw: String): List<String> {
        val text = stripControls(raw)
        val out = ArrayList<String>()
        var start = 0
        while (true) {
            val nl = text.indexOf('\n', start)
            val line = if (nl < 0) text.substring(start) else text.substring(start, nl)
            val s = filterLine(line)
            if (s != null) out.add(s)
            if (nl < 0) break
            start = nl + 1
        }
        return out
    }

    /** Filtered lines with a style per line (null where the line is unstyled). */
    class Filtered(val lines: List<String>, val styles: List<LineStyle?>)

    /**
     * Like filterLines, but the SGR runs are read from the raw text as well; they are used
     * only when the raw text splits into as many lines as the stripped text.
     */
    internal fun filterStyled(raw: String, palette: TerminalPalette): Filtered {
        val sequence = stripControls(raw)
        val plain = sequence.split('\n')
        /**
         * The two passes parse escapes differently (the CSI scan here can run past a line break,
         * an OSC in stripControls can span lines), so the line counts may differ. In that case the
         * whole text stays unstyled rather than attaching runs to the wrong lines.
         */
        val sgr = if (raw.indexOf(ESC) >= 0) sgrLines(raw, palette.ansiRgb).takeIf { it.size == plain.size } else null
        val lines = ArrayList<String>(plain.size)
        val styles = ArrayList<LineStyle?>(plain.size)
        for (i in plain.indices) {
            val p = plain[i]
            val s = filterLine(p) ?: continue
            lines.add(s)
            val runs = sgr?.get(i)
            // Index i is valid for sgr because its size equals plain.size. Blank filtered lines
            // carry no style.
            styles.add(if (runs == null || s.isEmpty()) null else lineStyle(runs, p, s))
        }
        return Filtered(lines, styles)
    }

    /**
     * The style of one filtered line, or null when the runs carry no styling or do not add up
     * to the plain line.
     */
    private fun lineStyle(runs: List<AnsiRun>, plain: String, filtered: String): LineStyle? {
        if (runs.none { it.style != PLAIN }) return null
        val concat = runs.fold(0) { n, r -> n + r.text.length }
        // Slicing by offset is only sound when the runs spell out exactly the stripped line.
        if (concat != plain.length || runs.joinToString("") { it.text } != plain) return null
        // The startsWith test is a fast path that gives the same 0 as indexOf. A filtered line
        // whose ┃ bars were removed may not occur in the plain line at all, and then the line is
        // left unstyled.
        val off = if (plain.startsWith(filtered)) 0 else plain.indexOf(filtered)
        if (off < 0) return null
        // a full-row fill: the same background on the first non-blank run and the last run
        val first = runs.firstOrNull { r -> r.text.any { !isJsSpace(it) } }
        val last = runs.lastOrNull { it.text.isNotEmpty() }
        val lastStyle = last?.style
        val lastBg = lastStyle?.bg
        // Treated as a row fill only when the first non-blank run and the last non-empty run share
        // a background, and the last run is not inverse.
        val rowBg = if (last == null || lastStyle == null || lastBg == null || lastStyle.inverse ||
            first?.style?.bg != lastBg
        ) {
            null
        } else {
            lastBg
        }
        val sliced = sliceRuns(runs, off, off + filtered.length)
        // Plain runs with no row fill give null, so callers fall back to highlighting.
        if (rowBg == null && sliced.all { it.style == PLAIN }) return null
        return LineStyle(sliced, rowBg)
    }

    /**
     * The runs covering exactly the [a, b) range of the line, source runs split at the
     * boundaries when they cross them.
     */
    internal fun sliceRuns(runs: List<AnsiRun>, a: Int, b: Int): List<AnsiRun> {
        val out = ArrayList<AnsiRun>()
        var pos = 0
        for (r in runs) {
            val s = maxOf(a, pos)
            val e = minOf(b, pos + r.text.length)
            // A run lying wholly inside [a, b) is reused as is; otherwise it is cut to the
            // overlap.
            if (s < e) out.add(if (s == pos && e == pos + r.text.length) r else AnsiRun(r.text.substring(s - pos, e - pos), r.style))
            pos += r.text.length
            // Runs after b cannot overlap, so the loop stops there.
            if (pos >= b) break
        }
        return out
    }

    /**
     * Splits the raw text into lines of styled runs: SGR sequences change the current style,
     * other escape sequences and control characters (except TAB) are skipped.
     */
    internal fun sgrLines(raw: String, base16: IntArray): List<List<AnsiRun>> {
        val lines = ArrayList<List<AnsiRun>>()
        var runs = ArrayList<AnsiRun>()
        val buf = StringBuilder()
        var style = PLAIN
        fun flush() {
            if (buf.isNotEmpty()) {
                runs.add(AnsiRun(buf.toString(), style))
                buf.setLength(0)
            }
        }
        var i = 0
        val n = raw.length
        while (i < n) {
            val c = raw[i]
            when {
                c == '\n' -> {
                    flush()
                    lines.add(runs)
                    runs = ArrayList()
                    i++
                }
                c == ESC -> {
                    // An ESC as the last character is treated like one before a line break, so
                    // only the ESC is skipped.
                    val d = if (i + 1 < n) raw[i + 1] else '\n'
                    i = when (d) {
                        // ESC before a line break (or at the end): only the ESC is dropped
                        '\n', '\r', '\u2028', '\u2029' -> i + 1
                        '[' -> {
                            var j = i + 2
                            // Any character from '@' to '~' ends the sequence. The scan does not
                            // stop at line breaks, so an unterminated CSI consumes the rest of the
                            // text.
                            while (j < n && raw[j] !in '@'..'~') j++
                            if (j < n && raw[j] == 'm') {
                                flush() // a different style, a new run
                                style = Ansi.applySgr(style, raw.substring(i + 2, j), base16)
                            }
                            j + 1
                        }
                        ']' -> raw.indexOf('\u0007', i + 2).let { if (it < 0) i + 2 else it + 1 }
                        'P', 'X', '^', '_' -> {
                            // control strings run up to the next ESC \
                            var j = raw.indexOf(ESC, i + 2)
                            // Skips ESCs that are not followed by '\'. Without a terminator only
                            // the first two characters are skipped.
                            while (j >= 0 && (j + 1 >= n || raw[j + 1] != '\\')) j = raw.indexOf(ESC, j + 1)
                            if (j < 0) i + 2 else j + 2
                        }
                        else -> i + 2
                    }
                }
                // CR and the other C0 controls are dropped here. Line breaks were handled above
                // and TAB is kept as text.
                c < ' ' && c != '\t' -> i++
                else -> {
                    buf.append(c)
                    i++
                }
            }
        }
        flush()
        lines.add(runs)
        return lines
    }

    // --- styled runs to spans ---

    /** Converts runs to spans, merging neighbours of the same style. */
    internal fun ansiSpans(runs: List<AnsiRun>, pal: TerminalPalette): List<Span> {
        val out = ArrayList<Span>(runs.size)
        for (r in runs) {
            if (r.text.isNotEmpty()) addMerged(out, r.text, specOf(r.style, pal))
        }
        return out
    }

    /**
     * Reads the Int as an unsigned ARGB value, for example -16777216 gives 0xFF000000.
     */
    private fun Int.argb(): Long = toLong() and 0xFFFFFFFFL

    private fun specOf(s: AnsiStyle, pal: TerminalPalette): SpanStyleSpec {
        if (s == PLAIN) return SpanStyleSpec()
        var fg = s.fg?.argb()
        var bg = s.bg?.argb()
        if (s.inverse) {
            // Inverse swaps the colors. Missing ones default to the palette text and background,
            // so an inverse run with no colors still shows.
            val t = fg ?: pal.text
            fg = bg ?: pal.background
            bg = t
        }
        // Dim keeps the RGB and sets the alpha to 0x99, about 60%. For example 0xFFAABBCC becomes
        // 0x99AABBCC.
        if (s.dim) fg = ((fg ?: pal.text) and 0xFFFFFFL) or 0x99000000L
        return SpanStyleSpec(fg, bg, bold = s.bold, italic = s.italic, underline = s.underline)
    }

    /** null = drop the line. */
    private fun filterLine(line: String): String? {
        val trimmed = jsTrim(line)
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("\u23f5\u23f5") || trimmed.contains("bypass permissions")) return null
        // spinner status lines
        if (trimmed.startsWith("Crafting\u2026") || trimmed.startsWith("Initializing\u2026") ||
            trimmed.startsWith("Thinking\u2026")
        ) return null
        if (trimmed.contains("<system-reminder>") || trimmed.contains("</system-reminder>")) return null
        // The untrimmed line is passed on so that its indentation is kept.
        return extractOpencodeContent(line)
    }

    /** The content of an opencode line, or null when the line is chrome only. */
    internal fun extractOpencodeContent(line: String): String? {
        val trimmed = jsTrim(line)
        if (trimmed.isEmpty()) return ""
        val bar = trimmed.indexOf('\u2503') // content follows the ┃ bar
        if (bar >= 0) {
            // Takes the text after the first ┃ and removes any further ┃ from it.
            val content = jsTrim(trimmed.substring(bar + 1).replace("\u2503", ""))
            // A bar with nothing after it is chrome and is dropped. An empty input line instead
            // yields "" above.
            return content.ifEmpty { null }
        }
        // lines that are only opencode chrome
        if (trimmed.contains("\u25a3 Build")) return null
        if (trimmed.startsWith('\u2579') || trimmed.startsWith('\u2580')) return null
        if (trimmed.all { it == '\u2500' || it == '\u2501' }) return null // horizontal rules
        if (trimmed.contains("ctrl+p commands") || trimmed.contains("esc interrupt")) return null
        if (trimmed.all { it == '\u2b1d' || it == '.' }) return null // dot-only lines
        if (trimmed.contains("Build auto") || trimmed.contains("Build \u00b7")) return null
        if (trimmed.all { it == ' ' || it == '\u2502' || it == '\u2570' || it == '\u256d' || it == '\u256e' || it == '\u256f' }) return null
        // Only trailing whitespace is removed. Leading indentation marks continuation lines for
        // classifyBlocks.
        return jsTrimEnd(line)
    }

    internal fun jsTrim(s: String): String {
        var a = 0
        var b = s.length
        while (a < b && isJsSpace(s[a])) a++
        while (b > a && isJsSpace(s[b - 1])) b--
        return s.substring(a, b)
    }

    internal fun jsTrimStart(s: String): String {
        var a = 0
        while (a < s.length && isJsSpace(s[a])) a++
        return s.substring(a)
    }

    internal fun jsTrimEnd(s: String): String {
        var b = s.length
        while (b > 0 && isJsSpace(s[b - 1])) b--
        return s.substring(0, b)
    }

    // --- control sequence removal ---

    /**
     * Removes whole escape sequences first (OSC, ESC > / ESC ? sequences, control strings,
     * CSI), then ESC pairs and the remaining C0 controls except TAB and NL. An ESC before a
     * line break is dropped on its own so the break survives.
     */
    internal fun stripControls(text: String): String {
        var s = text
        if (s.indexOf(ESC) >= 0) {
            // OSC bodies go first so that text inside them is not taken for another sequence.
            s = removeOsc(s)
            s = removeEsc(s) { t, i ->
                if (i + 1 < t.length && (t[i + 1] == '>' || t[i + 1] == '?')) csiTail(t, i + 2, false) else -1
            }
            // Control strings are removed before CSI so that CSI-like text inside them goes with
            // them. Only the first ESC after the start is tried as the terminator.
            s = removeEsc(s) { t, i ->
                if (i + 1 < t.length && t[i + 1] in "PX^_") {
                    val j = t.indexOf(ESC, i + 2)
                    if (j < 0 || j + 1 >= t.length || t[j + 1] != '\\') -1 else j + 2
                } else {
                    -1
                }
            }
            // CSI parameters may contain '?', for example ESC [ ? 25 l.
            s = removeEsc(s) { t, i -> if (i + 1 < t.length && t[i + 1] == '[') csiTail(t, i + 2, true) else -1 }
        }
        // copy only when there is a control character to remove
        var needs = false
        for (c in s) if (c < ' ') {
            needs = true
            break
        }
        if (!needs) return s
        val sb = StringBuilder(s.length)
        var i = 0
        val n = s.length
        while (i < n) {
            val c = s[i]
            // Any other ESC pair is dropped whole, except an ESC before a line break. That ESC
            // falls through and is dropped below on its own, so the break survives. An ESC as the
            // last character is also dropped below.
            if (c == ESC && i + 1 < n) {
                val it = s[i + 1]
                if (it != '\n' && it != '\r' && it != '\u2028' && it != '\u2029') {
                    i += 2
                    continue
                }
            }
            // Dropping CR turns CRLF into LF.
            if (c < ' ' && c != '\n' && c != '\t') {
                i++
                continue
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /** Digits and ';' (and '?' when [allowQ]) from [from], then a letter; the exclusive end or -1. */
    private fun csiTail(t: String, from: Int, allowQ: Boolean): Int {
        var k = from
        // The '?' form is only used for CSI. The ESC > and ESC ? forms start their parameters
        // after the second character.
        while (k < t.length && (t[k] in '0'..'9' || t[k] == ';' || (allowQ && t[k] == '?'))) k++
        return when {
            k >= t.length -> -1
            t[k] in 'a'..'z' || t[k] in 'A'..'Z' -> k + 1
            else -> -1
        }
    }

    /**
     * Removes every sequence starting at an ESC for which [end] returns the exclusive end
     * (or -1 for no sequence there).
     */
    private inline fun removeEsc(s: String, end: (String, Int) -> Int): String {
        var i = s.indexOf(ESC)
        if (i < 0) return s // no ESC, no copy
        var sb: StringBuilder? = null
        var last = 0
        while (i >= 0) {
            val e = end(s, i)
            if (e >= 0) {
                if (sb == null) sb = StringBuilder(s.length)
                sb.append(s, last, i)
                last = e
                // Scanning resumes after the removed sequence, so an ESC inside it is never
                // examined.
                i = s.indexOf(ESC, e)
            } else {
                i = s.indexOf(ESC, i + 1)
            }
        }
        if (sb == null) return s
        sb.append(s, last, s.length)
        return sb.toString()
    }

    /**
     * OSC sequences, ESC ] up to and including the next BEL. Once no BEL follows a position,
     * no later OSC can be terminated either, so the search stops there.
     */
    private fun removeOsc(s: String): String {
        // Caches the first position past which no BEL exists. Example: with no BEL after index 10,
        // every later ESC ] is rejected without another indexOf, so the pass stays linear.
        var noBelFrom = Int.MAX_VALUE
        return removeEsc(s) { t, i ->
            if (i + 1 < t.length && t[i + 1] == ']' && i + 2 < noBelFrom) {
                val j = t.indexOf('\u0007', i + 2)
                if (j < 0) {
                    noBelFrom = i + 2
                    -1
                } else {
                    j + 1
                }
            } else {
                -1
            }
        }
    }

    // --- block structure ---

    // Character classes as JavaScript has them: \s also matches U+FEFF, \w is ASCII only.
    private const val WS = "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"
    private const val DOT = "[^\\n\\r\\u2028\\u2029]" // . without the s flag
    private const val W = "A-Za-z0-9_" // \w

    private val HEADER = Pattern.compile("^(#{1,3})[$WS]+($DOT+)\\z")
    private val HR = Pattern.compile("^(?:-{3,}|={3,}|\\*{3,})\\z")
    private val BULLET_ITEM = Pattern.compile("^[-*][$WS]+($DOT+)\\z")
    private val NUMBERED_ITEM = Pattern.compile("^[0-9]+[.)][$WS]+($DOT+)\\z")
    private val TABLE_ROW = Pattern.compile("^[$WS]*\\|$DOT*\\|[$WS]*\\z")
    private val TABLE_SEP = Pattern.compile("^[$WS]*\\|[-: |]+\\|[$WS]*\\z")
    private const val BOX_ROW = "\u250c\u2502\u251c\u2514"

    // highlighter rules
    private val R_MENU = Pattern.compile("^(\u276f[$WS]*)($DOT*)\\z")
    private val R_HINT = Pattern.compile("(?i:\\(shift\\+tab to cycle\\))")
    private val R_YN = Pattern.compile("\\([Yy]/[Nn]\\)|\\([Nn]/[Yy]\\)")
    /**
     * The symbol forms match only with word characters on both sides.
     */
    private val R_ERR1 = Pattern.compile("(?<![$W])(?:Error|ERROR|Failed|FAILED)(?![$W])|(?<=[$W])(?:\u2717|\u274c)(?=[$W])")
    private val R_ERR2 = Pattern.compile("(?<![$W])(?:error|failed)(?![$W])")
    private val R_OK1 = Pattern.compile("(?<![$W])(?:Success|SUCCESS|Complete|COMPLETE)(?![$W])|(?<=[$W])(?:\u2713|\u2705)(?=[$W])")
    private val R_OK2 = Pattern.compile("(?<![$W])(?:success|complete|done)(?![$W])")
    private val R_WARN = Pattern.compile("(?<![$W])(?:WARNING|WARN|Warning|warning)(?![$W])|(?<=[$W])\u26a0\ufe0f(?=[$W])")
    private val R_NOTE = Pattern.compile("(?<![$W])(?:Note|NOTE)(?![$W])(?=:|[$WS]|\\z)")
    private val R_PATH = Pattern.compile("[~/][A-Za-z0-9_-]{2,}(?:/[A-Za-z0-9._/-]+|[.][A-Za-z0-9._/-]+)+")
    private val R_CODE = Pattern.compile("`([^`\\n]+)`")
    private val R_BOLD = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*")
    /**
     * Runs to the next mark, so the match stops where an earlier rule's highlight begins.
     */
    private val R_PLAN = Pattern.compile("(?i:plan mode on)[^\uFDD0]*")
    private val R_SYM = Pattern.compile("[\u25cf\u23bf\u2534\u2022\u25aa\u25b8\u203a\u23f5\u23f8]")

    // group selections for the highlighter rules
    private val G0 = intArrayOf(0)
    private val G1 = intArrayOf(1)
    private val G12 = intArrayOf(1, 2)

    /** Consecutive lines of one block; a prose block starts with a "●" bullet line. */
    class RawBlock(val prose: Boolean, val lines: MutableList<String>, val styles: MutableList<LineStyle?> = ArrayList())

    /** The styled runs of one filtered line and the background filling the whole row, if any. */
    data class LineStyle(val runs: List<AnsiRun>, val rowBg: Int?)

    /** The text after a leading "●" and its whitespace, or null when there is no bullet. */
    private fun bulletRest(trimmed: String): String? {
        if (trimmed.isEmpty() || trimmed[0] != '\u25cf') return null
        var k = 1
        while (k < trimmed.length && isJsSpace(trimmed[k])) k++
        for (j in k until trimmed.length) {
            when (trimmed[j]) {
                '\n', '\r', '\u2028', '\u2029' -> return null
            }
        }
        return trimmed.substring(k)
    }

    internal fun classifyBlocks(lines: List<String>, styles: List<LineStyle?>? = null): List<RawBlock> {
        val blocks = ArrayList<RawBlock>()
        var current: RawBlock? = null
        for ((idx, line) in lines.withIndex()) {
            val st = styles?.get(idx)
            // a new block starts only at an unindented line that does not begin with a block element
            val isContinuation = line.isEmpty() || isJsSpace(line[0]) || line[0] in '\u2580'..'\u259F'
            if (!isContinuation) {
                val rest = bulletRest(jsTrim(line))
                // Only a bullet line counts as prose, and not when it shows a tool call or a
                // collapsed output.
                val prose = rest != null && !isToolCallAfterBullet(rest) && !rest.contains("(ctrl+o to expand)")
                current = RawBlock(prose, mutableListOf(line), mutableListOf(st))
                blocks.add(current)
                continue
            }
            // a "⎿" line after a prose block opens a technical block of its own
            if (current?.prose == true && jsTrimStart(line).startsWith('\u23bf')) {
                // The new block starts with empty lists, and the line and style are appended
                // below, so lines and styles stay the same length.
                current = RawBlock(prose = false, mutableListOf())
                blocks.add(current)
            }
            // continuation lines before any block form a technical block
            if (current == null) {
                current = RawBlock(prose = false, mutableListOf())
                blocks.add(current)
            }
            // lines and styles are appended together. renderProse indexes styles by line number
            // and relies on this.
            current.lines.add(line)
            current.styles.add(st)
        }
        return blocks
    }

    /** Whether the text after a bullet looks like a tool call: an identifier followed by "(". */
    internal fun isToolCallAfterBullet(s: String): Boolean {
        // For example "Bash(ls)" and "mcp.read(x)" count as tool calls, while "Read the file" and
        // "(x)" do not.
        if (s.isEmpty() || (s[0] !in 'a'..'z' && s[0] !in 'A'..'Z')) return false
        for (k in 1 until s.length) {
            when (val c = s[k]) {
                '(' -> return true
                in 'a'..'z', in 'A'..'Z', in '0'..'9', '_', '.' -> {}
                else -> return false
            }
        }
        return false
    }

    internal fun renderProse(rawLines: List<String>, hl: Highlighter, styles: List<LineStyle?>? = null): List<ProseItem> {
        if (rawLines.isEmpty()) return emptyList()

        // styled only when some run carries a style, not counting a lone "●" opening the block
        val styled = styles != null && styles.withIndex().any { (k, s) ->
            s != null && s.runs.withIndex().any { (j, r) ->
                r.style != PLAIN && !(k == 0 && j == 0 && r.text.trim() == "\u25cf")
            }
        }
        // In a styled block, unstyled lines get one PLAIN run, so runs!! holds for every line.
        val src = rawLines.mapIndexed { k, l -> SText(l, if (styled) styles!![k]?.runs ?: listOf(AnsiRun(l, PLAIN)) else null) }
        var first = src[0]
        if (first.text.startsWith('\u25cf')) {
            // Drops "●" and at most one following whitespace character.
            first = if (first.text.length > 1 && isJsSpace(first.text[1])) first.sub(2) else first.sub(1)
        }
        // continuation lines lose the smallest indent they share
        var baseIndent = Int.MAX_VALUE
        for (k in 1 until rawLines.size) {
            val l = rawLines[k]
            if (jsTrim(l).isEmpty()) continue
            var n = 0
            // A tab-indented line counts as indent 0 and so lowers baseIndent to 0.
            while (n < l.length && l[n] == ' ') n++ // only spaces count
            if (n < baseIndent) baseIndent = n
        }
        if (baseIndent == Int.MAX_VALUE) baseIndent = 0
        fun lineAt(k: Int): SText = if (k == 0) {
            first
        } else {
            val l = src[k]
            // A non-blank line is never shorter than baseIndent. Only whitespace-only lines can
            // be, and those are trimmed instead.
            if (l.text.length >= baseIndent) l.sub(baseIndent) else l.trimStart()
        }

        val parts = ArrayList<ProseItem>()
        val paraBuf = ArrayList<SText>() // paragraph lines, joined with a space
        // the same lines untrimmed, to keep the shape of indented styled lines
        val paraRaw = ArrayList<SText>()
        val listItems = ArrayList<MutableList<SText>>()
        var listOrdered = false
        val listDepths = ArrayList<Int>()
        var inFence = false
        var fenceLang = ""
        val fenceBuf = ArrayList<String>()

        // fragments rendered as one line: styled runs keep their colors, plain text is highlighted
        fun spansOf(parts: List<SText>, para: Boolean = false): List<Span> {
            if (styled) {
                val all = ArrayList<Span>()
                parts.forEachIndexed { i, p ->
                    if (i > 0) all.add(Span(" "))
                    all.addAll(ansiSpans(p.runs!!, hl.pal))
                }
                return cssCollapse(all)
            }
            val joined = parts.joinToString(" ") { it.text }
            // Only paragraphs collapse whitespace before highlighting. List items and headings are
            // highlighted as joined.
            return cssCollapse(hl.highlight(if (para) jsTrim(collapseJsSpace(joined)) else joined))
        }

        fun flushPara() {
            if (paraBuf.isEmpty()) return
            // styled lines with indented continuation lines stay preformatted, line by line
            if (styled && paraRaw.size >= 2 && paraRaw.drop(1).any { it.text.isNotEmpty() && isJsSpace(it.text[0]) }) {
                parts.add(ProseItem.Pre(paraRaw.map { ansiSpans(it.runs!!, hl.pal) }))
                paraBuf.clear()
                paraRaw.clear()
                return
            }
            val spans = spansOf(paraBuf, para = true)
            // a single short styled line that is all bold becomes a heading
            val heading = styled && paraRaw.size == 1 && spans.isNotEmpty() &&
                spans.sumOf { it.text.length } <= 80 &&
                spans.all { it.style.bold || it.text.isBlank() }
            when {
                // Bold is cleared because the heading level already carries the emphasis.
                heading -> parts.add(ProseItem.Heading(2, spans.map { Span(it.text, it.style.copy(bold = false)) }))
                spans.isNotEmpty() -> parts.add(ProseItem.Paragraph(spans))
            }
            paraBuf.clear()
            paraRaw.clear()
        }
        fun flushList() {
            if (listItems.isEmpty()) return
            // depths are passed on only when some item is nested
            val depths = if (listDepths.any { it > 0 }) listDepths.toList() else emptyList()
            parts.add(ProseItem.ListBlock(listOrdered, listItems.map { spansOf(it) }, depths))
            listItems.clear()
            listDepths.clear()
        }
        fun flushFence() {
            parts.add(ProseItem.CodeFence(fenceLang, visualLines(fenceBuf.joinToString("\n"))))
            fenceBuf.clear()
            fenceLang = ""
        }

        var k = 0
        while (k < rawLines.size) {
            val line = lineAt(k)
            val trimmed = line.trim()
            val t = trimmed.text

            // Any line starting with ``` closes an open fence. Its language text is ignored.
            if (t.startsWith("```")) {
                if (!inFence) {
                    flushPara(); flushList(); inFence = true; fenceLang = jsTrim(t.substring(3))
                } else {
                    inFence = false; flushFence()
                }
                k++; continue
            }
            if (inFence) {
                // Fence lines keep their indentation after baseIndent is removed and are not
                // highlighted.
                fenceBuf.add(line.text)
                k++; continue
            }
            if (t.isEmpty()) {
                flushPara(); flushList(); k++; continue
            }

            // box-drawing table: a run of "┌│├└" rows
            if (t[0] == '\u250c') {
                flushPara()
                flushList()
                val rows = ArrayList<SText>()
                while (k < rawLines.size) {
                    val r = lineAt(k).trim()
                    // This loop advances k itself, which is why the branch ends without k++.
                    if (r.text.isEmpty() || r.text[0] !in BOX_ROW) break
                    rows.add(r)
                    k++
                }
                val table = boxTable(rows, styled, hl)
                if (table != null) {
                    parts.add(ProseItem.Table(table))
                } else {
                    // not a clean table: keep the rows as they are
                    parts.add(ProseItem.Pre(rows.map { if (styled) ansiSpans(it.runs!!, hl.pal) else listOf(Span(it.text)) }))
                }
                continue
            }
            // ▎ lines are quotes
            if (t[0] == '\u258e') {
                flushPara(); flushList()
                parts.add(ProseItem.Quote(spansOf(listOf(trimmed.sub(1).trim()))))
                k++; continue
            }
            // headings, only up to h3
            val hm = HEADER.matcher(t)
            if (hm.matches()) {
                flushPara(); flushList()
                // The group offsets index into t, the trimmed text, so slicing trimmed keeps the
                // style runs in step.
                parts.add(ProseItem.Heading(hm.group(1).length, spansOf(listOf(trimmed.sub(hm.start(2), hm.end(2))))))
                k++; continue
            }
            // horizontal rule
            if (HR.matcher(t).matches()) {
                flushPara(); flushList(); parts.add(ProseItem.Rule); k++; continue
            }
            // list items; the depth is the leading spaces halved, at most 3
            val bm = BULLET_ITEM.matcher(t)
            val nm = NUMBERED_ITEM.matcher(t)
            val isBullet = bm.matches()
            // A line matching both forms is taken as a bullet.
            val isNumbered = !isBullet && nm.matches()
            if (isBullet || isNumbered) {
                flushPara()
                // switching between bullet and numbered items starts a new list
                if (listItems.isNotEmpty() && listOrdered != isNumbered) flushList()
                if (listItems.isEmpty()) listOrdered = isNumbered
                val m = if (isBullet) bm else nm
                listItems.add(mutableListOf(trimmed.sub(m.start(1), m.end(1))))
                var indent = 0
                while (indent < line.text.length && line.text[indent] == ' ') indent++
                listDepths.add(minOf(3, indent / 2))
                k++; continue
            }
            // a line without a marker continues the last list item
            if (listItems.isNotEmpty()) {
                // Continuation lines are joined to the item with a space in spansOf.
                listItems.last().add(trimmed)
                k++; continue
            }
            // paragraph line
            paraBuf.add(trimmed)
            paraRaw.add(line)
            k++
        }
        flushPara(); flushList()
        // An unclosed fence at the end is still emitted.
        if (inFence) flushFence()
        return parts
    }

    /**
     * A box-drawing table to header and rows, or null when it does not line up.
     * Border and separator lines close groups of │ rows; the first group is the header.
     */
    internal fun boxTable(rows: List<SText>, styled: Boolean, hl: Highlighter): TermTable? {
        fun cellSpans(frags: List<SText>): List<Span> =
            if (frags.isEmpty()) {
                emptyList()
            } else if (styled) {
                val all = ArrayList<Span>()
                frags.forEachIndexed { i, p ->
                    if (i > 0) all.add(Span(" "))
                    all.addAll(ansiSpans(p.runs!!, hl.pal))
                }
                cssCollapse(all)
            } else {
                cssCollapse(hl.highlight(frags.joinToString(" ") { it.text }))
            }

        fun text(frags: List<SText>): String = frags.joinToString(" ") { it.text }

        // with several ├ separators, lines between borders merge into one row; otherwise only
        // the header merges its lines and every body line is a row of its own
        val seps = rows.count { it.text.startsWith('\u251c') }
        val groups = ArrayList<MutableList<MutableList<SText>>>()
        var cols = -1
        var cur: MutableList<MutableList<SText>>? = null
        for (r in rows) {
            val t = r.text
            when (t[0]) {
                '\u250c', '\u2514', '\u251c' -> cur = null
                '\u2502' -> {
                    // For example, "│ a │ b │" has 3 bars and so 2 columns.
                    val bars = t.indices.filter { t[it] == '\u2502' }
                    if (bars.size < 2) return null
                    val n = bars.size - 1
                    // every row needs the same column count
                    if (cols < 0) cols = n else if (n != cols) return null
                    // A │ row joins the current group only when no border came in between, and
                    // either several ├ lines exist or the header is still being built.
                    val g = if (cur != null && (seps > 1 || groups.size <= 1)) {
                        cur
                    } else {
                        MutableList<MutableList<SText>>(n) { ArrayList() }.also { groups.add(it) }
                    }
                    cur = g
                    for (c in 0 until n) {
                        val frag = r.sub(bars[c] + 1, bars[c + 1]).trim()
                        // Empty fragments are skipped, so merged lines do not add stray spaces to
                        // a cell.
                        if (frag.text.isNotEmpty()) g[c].add(frag)
                    }
                }
                else -> return null // not a box table
            }
        }
        // The first group is the header. A table with only a header has no body rows.
        if (groups.isEmpty() || cols <= 0) return null
        val body = groups.drop(1)
        return TermTable(
            groups[0].map { text(it) },
            body.map { g -> g.map { text(it) } },
            groups[0].map { cellSpans(it) },
            body.map { g -> g.map { frags -> cellSpans(frags) } },
        )
    }

    /** Text with its style runs, if any, kept in step through slicing and trimming. */
    class SText(val text: String, val runs: List<AnsiRun>?) {
        fun sub(a: Int, b: Int = text.length): SText {
            // A full-range slice returns the same object and does not copy the runs.
            if (a == 0 && b == text.length) return this
            val s = text.substring(a, b)
            val r = runs
            return SText(s, if (r == null) null else sliceRuns(r, a, b))
        }

        fun trim(): SText {
            var a = 0
            var b = text.length
            while (a < b && isJsSpace(text[a])) a++
            while (b > a && isJsSpace(text[b - 1])) b--
            return sub(a, b)
        }

        fun trimStart(): SText {
            var a = 0
            while (a < text.length && isJsSpace(text[a])) a++
            return sub(a)
        }
    }

    /** Replaces every run of whitespace with a single space. */
    private fun collapseJsSpace(s: String): String {
        val sb = StringBuilder(s.length)
        var inWs = false
        for (c in s) {
            if (isJsSpace(c)) {
                if (!inWs) sb.append(' ')
                inWs = true
            } else {
                sb.append(c)
                inWs = false
            }
        }
        return sb.toString()
    }

    /** CSS white-space collapsing across spans: no leading or trailing space, runs become one space. */
    internal fun cssCollapse(spans: List<Span>): List<Span> {
        val out = ArrayList<Span>(spans.size)
        // Starting as if after a space drops leading whitespace.
        var prevSpace = true
        for (s in spans) {
            val sb = StringBuilder(s.text.length)
            for (c in s.text) {
                when (c) {
                    '\t', '\n', '\u000C', '\r', ' ' -> {
                        if (!prevSpace) sb.append(' ')
                        prevSpace = true
                    }
                    else -> {
                        sb.append(c)
                        prevSpace = false
                    }
                }
            }
            if (sb.isNotEmpty()) addMerged(out, sb.toString(), s.style)
        }
        // After collapsing, at most one trailing space remains, at the end of the last span. For
        // example, ["a ", "b "] becomes ["a ", "b"].
        if (prevSpace && out.isNotEmpty()) {
            val last = out.removeAt(out.size - 1)
            val t = last.text.dropLast(1)
            if (t.isNotEmpty()) addMerged(out, t, last.style)
        }
        return out
    }

    private fun addMerged(out: MutableList<Span>, text: String, style: SpanStyleSpec) {
        if (out.isNotEmpty() && out.last().style == style) {
            out[out.size - 1] = Span(out.last().text + text, style)
        } else {
            out.add(Span(text, style))
        }
    }

    /** The lines of [text], without the empty one after a trailing newline. */
    internal fun visualLines(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val parts = text.split('\n')
        // For example, "a\nb\n" gives ["a", "b"] and "\n" gives [""].
        return if (parts.last().isEmpty()) parts.dropLast(1) else parts
    }

    internal fun renderTechnical(lines: List<String>, hl: Highlighter, styles: List<LineStyle?>? = null): List<TermLine> {
        val out = ArrayList<TermLine>()
        val main = Run()
        val fence = Run()
        var inCodeFence = false
        var codeFenceLang = ""
        var segCount = 0
        val blankText = TermLine.Text(emptyList())
        var lastWasMenuLine = false

        // every line after the first starts a new piece in the active run
        fun separator() {
            // The first call only counts. Each later one closes the piece of whichever run is
            // active.
            if (segCount++ > 0) (if (inCodeFence) fence else main).newline()
        }
        fun flushMain() {
            // Empty pieces become blankText, so blank lines inside the run survive as empty Text
            // lines.
            out.addAll(main.drain(blankText) { it as TermLine })
        }
        fun block(b: TermLine) {
            separator()
            flushMain()
            out.add(b)
        }
        fun closeFence() {
            separator()
            // Fence pieces are raw strings, and empty ones stay "".
            out.add(TermLine.CodeFence(codeFenceLang, fence.drain("") { it as String }))
            inCodeFence = false
            codeFenceLang = ""
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = jsTrim(line)
            if (trimmed.startsWith("```")) {
                if (!inCodeFence) {
                    separator()
                    flushMain()
                    inCodeFence = true
                    codeFenceLang = jsTrim(trimmed.substring(3))
                } else {
                    closeFence()
                }
                i++
                continue
            }
            if (inCodeFence) {
                separator()
                fence.cur = line
                i++
                continue
            }
            val hm = HEADER.matcher(trimmed)
            if (hm.matches()) {
                lastWasMenuLine = false
                val level = hm.group(1).length
                block(TermLine.Heading(level, hl.highlight(hm.group(2)), level == 1))
                i++
                continue
            }
            if (HR.matcher(trimmed).matches()) {
                lastWasMenuLine = false
                block(TermLine.Rule)
                i++
                continue
            }
            val isTableRow = TABLE_ROW.matcher(line).matches()
            // A markdown table needs a separator row right after its first row. The loop below
            // takes the separator too, since it also matches TABLE_ROW.
            if (isTableRow && i + 1 < lines.size && TABLE_SEP.matcher(lines[i + 1]).matches()) {
                lastWasMenuLine = false
                val tableLines = ArrayList<String>()
                while (i < lines.size && TABLE_ROW.matcher(lines[i]).matches()) {
                    tableLines.add(lines[i])
                    i++
                }
                block(TermLine.Table(buildTable(tableLines, hl)))
                continue
            }
            // menu options: "❯" marks the selected one, indented lines right after are the others
            val isSelectedOption = trimmed.startsWith('\u276f')
            // Indented short lines right after a menu line count as the other menu options.
            val isUnselectedOption = lastWasMenuLine && startsWithTwoSpacesThenNonSpace(line) && trimmed.length < 80
            // For example, "Continue?" is a question, while "Use [x]?" or a line starting in
            // lowercase is not.
            val isQuestion = trimmed.endsWith('?') && trimmed[0] in 'A'..'Z' && trimmed.length < 120 &&
                trimmed.none { it == '{' || it == '}' || it == '[' || it == ']' || it == '\\' || it == '|' }
            if (isSelectedOption || isUnselectedOption) {
                // Blank lines leave the menu state as it is, so options separated by blank lines
                // still count.
                lastWasMenuLine = true
            } else if (trimmed.isNotEmpty()) {
                lastWasMenuLine = false
            }
            val color = if (isUnselectedOption) hl.pal.unsel else if (isQuestion && !isSelectedOption) hl.pal.question else null
            separator()
            // styles is indexed like lines. getOrNull leaves lines without a style entry unstyled.
            val st = styles?.getOrNull(i)
            main.cur = if (st != null) {
                // rowBg fills the whole row, beyond the end of the text.
                TermLine.Text(ansiSpans(st.runs, hl.pal), null, st.rowBg?.argb())
            } else {
                TermLine.Text(hl.highlight(line), color)
            }
            i++
        }
        if (inCodeFence) closeFence()
        flushMain()
        return out
    }

    private fun startsWithTwoSpacesThenNonSpace(line: String): Boolean {
        var n = 0
        while (n < line.length && line[n] == ' ') n++
        return n >= 2 && n < line.length && !isJsSpace(line[n])
    }

    /** The trimmed cells of a markdown table row. */
    internal fun parseCells(line: String): List<String> {
        var s = jsTrim(line)
        if (s.startsWith('|')) s = s.substring(1)
        if (s.endsWith('|')) s = s.substring(0, s.length - 1)
        // For example, "| a | b |" gives ["a", "b"].
        return s.split('|').map { jsTrim(it) }
    }

    /** A markdown table: header row, separator row, body rows. */
    private fun buildTable(lines: List<String>, hl: Highlighter): TermTable {
        val header = parseCells(lines[0])
        // Skips the header row and the separator row.
        val rows = lines.drop(2).map { parseCells(it) }
        return TermTable(
            header,
            rows,
            header.map { cssCollapse(hl.highlight(it)) },
            rows.map { r -> r.map { cssCollapse(hl.highlight(it)) } },
        )
    }

    // --- inline highlighting ---

    /**
     * One highlight style. When a layer closes, the non-formatting layers opened after it
     * close too; formatting layers stay open.
     */
    private class Layer(
        val color: Long? = null,
        val bg: Long? = null,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        val formatting: Boolean = false,
    )

    /**
     * Pattern-based highlighter. Each rule wraps the selected groups of its matches in a pair
     * of TAG marks, whose layer ids (positive to open, negative to close) are kept in order in
     * [tags]; text of a match outside the selected groups is dropped. resolve() then turns the
     * marked string into styled spans. The buffers are reused between calls.
     */
    class Highlighter(val pal: TerminalPalette) {
        private val PLAN_SEL_MARK = Layer(pal.planSel, bold = true)
        private val PLAN_SEL_TEXT = Layer(pal.planSelText, bold = true)
        private val HINT = Layer(pal.planHint, italic = true)
        private val YN = Layer(pal.planYN)
        private val ERROR = Layer(pal.error, bold = true)
        private val SUCCESS = Layer(pal.success, bold = true)
        private val WARN = Layer(pal.warn, bold = true)
        private val PATH = Layer(pal.path)
        private val CODE = Layer(pal.code, pal.codeBg, code = true)
        private val STRONG = Layer(pal.bold, bold = true, formatting = true)
        private val PLAN_MODE = Layer(pal.violet, bold = true)
        private val SYMBOL = Layer(pal.violet)

        private var v = ""
        private var tags = IntArray(16)
        private var tagCount = 0
        private val layers = ArrayList<Layer>() // id = index + 1

        // buffers for apply(), swapped with tags/v after each pass
        private val out = StringBuilder()
        private var newTags = IntArray(16)
        private var newCount = 0

        fun highlight(text: String): List<Span> {
            if (text.isEmpty()) return emptyList()
            // a TAG character in the input would be mistaken for a mark
            v = if (text.indexOf(TAG) >= 0) text.replace(TAG, '\uFFFD') else text
            tagCount = 0
            layers.clear()
            // cheap character checks skip rules that cannot match
            if (v[0] == '\u276f') apply(R_MENU, G12, arrayOf(PLAN_SEL_MARK, PLAN_SEL_TEXT))
            if ('(' in v) {
                apply(R_HINT, G0, arrayOf(HINT))
                apply(R_YN, G0, arrayOf(YN))
            }
            apply(R_ERR1, G0, arrayOf(ERROR))
            apply(R_ERR2, G0, arrayOf(ERROR))
            apply(R_OK1, G0, arrayOf(SUCCESS))
            apply(R_OK2, G0, arrayOf(SUCCESS))
            apply(R_WARN, G0, arrayOf(WARN))
            apply(R_NOTE, G0, arrayOf(WARN))
            if ('/' in v || '~' in v) apply(R_PATH, G0, arrayOf(PATH))
            if ('`' in v) apply(R_CODE, G1, arrayOf(CODE))
            if ("**" in v) apply(R_BOLD, G1, arrayOf(STRONG))
            apply(R_PLAN, G0, arrayOf(PLAN_MODE))
            apply(R_SYM, G0, arrayOf(SYMBOL))
            return resolve()
        }

        private fun pushTag(t: Int) {
            if (newCount == newTags.size) newTags = newTags.copyOf(newCount * 2)
            newTags[newCount++] = t
        }

        /** Wraps the given groups of every match of [p] in open/close marks of the matching layer. */
        private fun apply(p: Pattern, groups: IntArray, styles: Array<Layer>) {
            val m = p.matcher(v)
            if (!m.find()) return
            out.setLength(0)
            newCount = 0
            var ti = 0

            // copies v[from, to): existing marks always, other characters only when keep
            fun copy(from: Int, to: Int, keep: Boolean) {
                for (k in from until to) {
                    val c = v[k]
                    if (c == TAG) {
                        out.append(c); pushTag(tags[ti]); ti++
                    } else if (keep) {
                        out.append(c)
                    }
                }
            }
            var pos = 0
            do {
                copy(pos, m.start(), keep = true)
                var p2 = m.start()
                for (gi in groups.indices) {
                    val gs = m.start(groups[gi])
                    val ge = m.end(groups[gi])
                    // Match text outside the groups is dropped here, for example the backticks
                    // around code and the ** around bold text.
                    copy(p2, gs, keep = false)
                    layers.add(styles[gi])
                    // Layers are added per match, so every mark pair has its own id. Ids count
                    // from 1 so the sign can tell open from close.
                    val id = layers.size
                    out.append(TAG); pushTag(id)
                    copy(gs, ge, keep = true)
                    out.append(TAG); pushTag(-id)
                    p2 = ge
                }
                copy(p2, m.end(), keep = false)
                pos = m.end()
            } while (m.find())
            copy(pos, v.length, keep = true)
            // swap buffers
            v = out.toString()
            // The tag arrays are swapped rather than copied. The old array becomes the scratch
            // buffer for the next rule.
            val t = tags; tags = newTags; newTags = t
            tagCount = newCount
        }

        /** The marked string to spans, following the stack of open layers. */
        private fun resolve(): List<Span> {
            val spans = ArrayList<Span>()
            // Without any marks the text is returned unstyled as one span.
            if (tagCount == 0) return listOf(Span(v)) // no marks, a single span
            val active = ArrayList<Int>()
            val buf = StringBuilder()
            var style = SpanStyleSpec()
            var dirty = false
            var ti = 0

            for (c in v) {
                if (c == TAG) {
                    val t = tags[ti]; ti++
                    if (t > 0) active.add(t) else close(active, -t)
                    dirty = true
                } else {
                    // The style is computed once per sequence of marks, just before the next
                    // visible character.
                    if (dirty) {
                        dirty = false
                        val ns = compute(active)
                        if (ns != style) {
                            if (buf.isNotEmpty()) {
                                spans.add(Span(buf.toString(), style))
                                buf.setLength(0)
                            }
                            style = ns
                        }
                    }
                    buf.append(c)
                }
            }
            if (buf.isNotEmpty()) spans.add(Span(buf.toString(), style))
            return spans
        }

        private fun close(active: ArrayList<Int>, id: Int) {
            val idx = active.indexOf(id)
            if (idx < 0) return
            active.removeAt(idx)
            // For example, with ERROR(1), STRONG(2) and PATH(3) open, closing 1 also closes 3 and
            // keeps 2.
            var k = idx // layers opened later close too, unless they are formatting layers
            while (k < active.size) {
                if (layers[active[k] - 1].formatting) k++ else active.removeAt(k)
            }
        }

        private fun compute(active: List<Int>): SpanStyleSpec {
            var color: Long? = null
            var bg: Long? = null
            var bold = false
            var italic = false
            var code = false
            for (id in active) {
                val l = layers[id - 1]
                // Later layers in active are nested deeper, so their color and background override
                // earlier ones. Flags combine with or.
                if (l.color != null) color = l.color // the innermost color wins
                if (l.bg != null) bg = l.bg
                bold = bold || l.bold
                italic = italic || l.italic
                code = code || l.code
            }
            return SpanStyleSpec(color, bg, bold, italic, code)
        }
    }

    /** Collects line pieces; newline() closes the current one, drain() hands them all out. */
    private class Run {
        val pieces = ArrayList<Any?>()
        var cur: Any? = null

        fun newline() {
            pieces.add(cur)
            cur = null
        }

        private fun empty(p: Any?): Boolean =
            p == null || p is String && p.isEmpty() || p is TermLine.Text && p.spans.isEmpty()

        /** The collected pieces mapped by [map], empty ones as [blank], a trailing empty one dropped. */
        fun <T> drain(blank: T, map: (Any) -> T): List<T> {
            val all = ArrayList<Any?>(pieces.size + 1)
            all.addAll(pieces)
            all.add(cur)
            pieces.clear()
            cur = null
            // A run holding only one empty piece yields nothing.
            if (all.size == 1 && empty(all[0])) return emptyList()
            // One trailing empty piece is dropped, so a final separator adds no blank line.
            if (empty(all.last())) all.removeAt(all.size - 1)
            return all.map { if (empty(it)) blank else map(it!!) }
        }
    }
}
