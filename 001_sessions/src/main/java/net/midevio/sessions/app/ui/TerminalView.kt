package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import net.midevio.kit.ui.GridTable
import net.midevio.kit.ui.ModelBadge
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.ProseItem
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.StateFrame
import net.midevio.sessions.core.TermBlock
import net.midevio.sessions.core.TermLine
import net.midevio.sessions.core.TermTable
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession

private val palette = TerminalPalette.dark

/**
 * Line height is 1.3 times the 11sp size; TermGrid's 14.5sp is slightly taller.
 */
val Mono11 = TextStyle(
    color = Seq1.termText, fontSize = 11.sp, fontFamily = mono, lineHeight = 14.3.sp,
)
val TermGrid = TextStyle(
    color = Seq1.termText, fontSize = 11.sp, fontFamily = mono, lineHeight = 14.5.sp,
)
/**
 * 20sp is about 1.54 times the 13sp size, looser than both grid styles.
 */
val Prose13 = TextStyle(
    color = Seq1.termText, fontSize = 13.sp, fontFamily = mono, lineHeight = 20.sp,
)

private val BULLETS = listOf("\u2022", "\u25e6", "\u2013", "\u25b8")

private const val CELL_EM = 0.6f

private const val GUTTER = "\u23bf\u25cf\u276f\u273b\u2736\u2722\u2733\u2502\u2022\u00b7*+-\u203a\u25b8\u23fa"

private val TermInputPalette = InputPalette(
    Seq1.termText,
    Seq1.lilac,
    Seq1.termText.copy(alpha = 0.15f),
    Seq1.termText.copy(alpha = 0.3f),
    Seq1.termText.copy(alpha = 0.5f),
)

/**
 * Compose's Color(Long) reads 0xAARRGGBB, so opaque literals above Int.MAX_VALUE fit without a
 * toInt() conversion.
 */
private fun c(v: Long): Color = Color(v)

@Composable
fun TerminalView(
    vm: SessionsViewModel,
    session: String,
    fullscreen: Boolean,
    onBack: () -> Unit,
    // Defaults keep the standalone form.
    showHeader: Boolean = true,
    onFullscreen: (() -> Unit)? = null,
    headerExtra: (@Composable () -> Unit)? = null,
) {
    // Sticky-recent: resolve the pane's entry, but fall back to the
    // last-good entry when a frame momentarily lacks the session.
    val frame by vm.state.collectAsStateWithLifecycle()
    val entry = stickyEntry(session, frame)
    // Null until an entry has been seen; the key then rests on session alone, and the body re-keys
    // once an instance appears.
    val inst = entry?.instanceId
    // Re-key the body per session and instance so its state doesn't carry over.
    key(session, inst) {
        TerminalBody(vm, session, inst, fullscreen, onBack, showHeader, onFullscreen, headerExtra)
    }
}

/**
 * The session's entry in [frame], or the last one seen for [session] while a frame momentarily
 * lacks it; null until the session has appeared once.
 */
@Composable
internal fun stickyEntry(session: String, frame: StateFrame?): SessionEntry? {
    val last = remember(session) { arrayOfNulls<SessionEntry>(1) }
    frame?.entry(session)?.let { last[0] = it }
    return last[0]
}

/** Terminal screen for one session: header, error banner, output, key bar and input. */
@Composable
private fun TerminalBody(
    vm: SessionsViewModel,
    session: String,
    instance: String?,
    fullscreen: Boolean,
    onBack: () -> Unit,
    showHeader: Boolean,
    onFullscreen: (() -> Unit)?,
    headerExtra: (@Composable () -> Unit)?,
) {
    val app = Platform.host
    val frame by vm.state.collectAsStateWithLifecycle()
    // Falls back to the session id until a frame arrives or while the frame has no label for it.
    val label = frame?.labels?.get(session) ?: session
    val model = frame?.models?.get(session)

    // Created once per session id and kept across recompositions; a new session gets a fresh
    // terminal and fresh error state.
    val term = remember(session) { TerminalSession(vm.api, session) }
    val scope = rememberCoroutineScope()
    val sendError = remember(session) { mutableStateOf<String?>(null) }

    val renderer = remember(session) { TerminalRenderer(palette) }
    // Keyed on session only, so the pipeline and its renderer are rebuilt when the session
    // changes, not on each recomposition.
    val blocks by
        remember(session) {
            // The cached screen for this instance, if any, is emitted before live screens so
            // output shows at once. Identical screens are skipped, and conflate keeps only the
            // latest screen while one renders, so rendering never queues behind the stream.
            term.screens()
                .onStart { if (instance != null) app.cache.loadScreen(session, instance)?.let { emit(it) } }
                .distinctUntilChanged()
                .conflate()
                .transform { TerminalBodyMapCollector(this, instance, app, session, renderer).emit(it) }
                .flowOn(Dispatchers.Default)
        }.collectAsStateWithLifecycle(initialValue = emptyList())
    // One freeze is shared by the output and both send paths.
    val freeze = remember(session) { SelectionFreeze() }

    // The header hides on scroll only in fullscreen on screens narrower than the wide layout.
    val hide = if (fullscreen && showHeader && screenWidthDp().dp < WideMinWidth) rememberHeaderHide(session) else null
    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.termBg)
            .imePadding()
            .then(if (hide != null) Modifier.nestedScroll(hide.connection) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showHeader) {
            if (fullscreen) {
                // hide is null here unless the screen is narrower than the wide layout.
                SlidingHeader(hide, Seq1.stone900) {
                    TerminalHeader(label, model, fullscreen, onBack, onFullscreen, headerExtra)
                }
            } else {
                TerminalHeader(label, model, fullscreen, onBack, onFullscreen, headerExtra)
            }
        }

        // The connection error shows only after the terminal stays disconnected for 3 seconds.
        val connected by term.connected.collectAsStateWithLifecycle()
        var showDisconnected by remember(session) { mutableStateOf(false) }
        // Keyed on connected: reconnecting before the delay ends cancels the pending effect, so a
        // short drop never shows the banner.
        LaunchedEffect(connected) {
            if (connected) {
                showDisconnected = false
            } else {
                delay(3_000)
                showDisconnected = true
            }
        }
        // A send error takes precedence over the disconnection message.
        val err = sendError.value ?: if (showDisconnected) "Connection error" else null
        if (err != null) {
            Text(
                err,
                color = Seq1.termError,
                style = mono(11),
                modifier =
                    Modifier
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
                        .fillMaxWidth()
                        .border(1.dp, Seq1.termError.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // Measured height of the question card in pixels. Terminals are always question-eligible.
        var cardPx by remember(session) { mutableStateOf(0) }
        QuestionSplit(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            card = { cardContent(vm, session) },
            hasQuestion = true,
            onCardHeightPx = { cardPx = it },
        ) {
            splitContent(session, term, freeze, blocks, vm, cardPx)
        }

        // Key bar: each key is sent to the terminal.
        KeyBar { text -> sendFromKeyBar(freeze, scope, term, text) }

        // Input box; reports typing to the view model and sends its text to the terminal.
        TermComposer(
            onTyping = vm::typing,
            onSend = { text -> sendFromInput(freeze, scope, term, sendError, text) },
            session = "term:$session",
            api = vm.api,
        )
    }
}

/**
 * The terminal output under the question card: sizes the remote grid to the box, and shows the
 * blocks, held while a selection is frozen or a press is down.
 */
@Composable
private fun splitContent(
    session: String,
    term: TerminalSession,
    freeze: SelectionFreeze,
    blocks: List<TermBlock>,
    vm: SessionsViewModel,
    cardPx: Int,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Grid size from the box: cols = max(80, (width - 32) / 6.6), rows = max(24, height / 14.3).
        // The resize runs when cols, rows or the session change, and again once the socket is up,
        // since a resize without a socket is dropped.
        val cols = max(80, ((maxWidth.value - 32) / 6.6f).toInt())
        val rows = max(24, (maxHeight.value / 14.3f).toInt())
        val connected by term.connected.collectAsStateWithLifecycle()
        LaunchedEffect(cols, rows, session, connected) { if (connected) term.resize(cols, rows) }

        // Starts from the blocks present at first composition and resets when the session changes,
        // so a held transcript never carries over to another session.
        var shown by remember(session) { mutableStateOf(blocks) }
        val press = remember(session) { PressHold() }
        // The shown transcript only follows the live blocks while nothing is selected or held.
        // When a release re-runs this effect, shown jumps straight to the newest blocks.
        LaunchedEffect(blocks, freeze.frozen, press.held) {
            if (!freeze.frozen && !press.held) shown = blocks
        }
        // Also runs once on first composition, not only on later changes.
        LaunchedEffect(freeze.frozen) { freeze.onFrozenChanged() }

        // Whole-transcript native selection: one SelectionContainer so a drag extends across
        // lines and turns, with the freeze holding updates while selecting or pressing.
        SelectionContainer(modifier = Modifier.selectionFreeze(freeze).pressHold(press)) {
            // The remembered lambda reads vm.selected when called, not at composition.
            TerminalScrollback(
                shown,
                Modifier.fillMaxSize(),
                remember(vm, session) { { vm.selected.value == session } },
                with(LocalDensity.current) { cardPx.toDp() },
            )
        }

        // Placed after the feed so it draws on top of it inside the box.
        if (freeze.frozen) {
            // Top-right pill; tapping it resumes live updates.
            Text(
                "PAUSED WHILE SELECTING \u00b7 RESUME",
                color = Seq1.lilac,
                style = mono(9, tracking = Track.widest),
                modifier =
                    Modifier.align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Seq1.termBg, RoundedCornerShape(4.dp))
                        .border(1.dp, Seq1.lilac.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                        .clickable { freeze.resume() }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .semantics {
                            role = Role.Button
                            contentDescription = "Paused while selecting. Resume."
                        },
            )
        }
    }
}

/** The scrollback surface rendering [blocks]; scrolls on pane-scroll requests while [isActive]. */
@Composable
private fun TerminalScrollback(
    blocks: List<TermBlock>,
    modifier: Modifier,
    isActive: () -> Boolean,
    contentPadding: Dp,
) {
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    LaunchedEffect(listState) { PaneScroll.events.collect(TerminalScrollCollector(isActive, listState, density)) }
    BoxWithConstraints(modifier) { scrollbackContent(blocks, listState, contentPadding) }
}

@Composable
private fun BoxWithConstraintsScope.scrollbackContent(
    blocks: List<TermBlock>,
    listState: LazyListState,
    contentPadding: Dp,
) {
    // Prose width: the available width less 32dp, clamped to 600..1400dp.
    val proseMaxWidth = (maxWidth - 32.dp).coerceIn(600.dp, 1400.dp)
    // The bottom padding grows by contentPadding so the newest block is not hidden under it.
    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + contentPadding),
        reverseLayout = true,
    ) {
        // Newest block at index 0; the reversed layout keeps it at the bottom. asReversed is a
        // reversed view over blocks, not a copy.
        val newestFirst = blocks.asReversed()
        items(newestFirst.size) { i -> TerminalScrollbackItem(newestFirst, proseMaxWidth)(this, i) }
    }
}

/** Resumes the paused output before sending the key. */
private fun sendFromKeyBar(
    freeze: SelectionFreeze,
    scope: CoroutineScope,
    term: TerminalSession,
    key: String,
) {
    freeze.resume()
    scope.launch { runCatching { term.sendKey(key) } }
}

/** Resumes the paused output, then sends the composer text; a failure shows in [sendError]. */
private fun sendFromInput(
    freeze: SelectionFreeze,
    scope: CoroutineScope,
    term: TerminalSession,
    sendError: MutableState<String?>,
    text: String,
) {
    freeze.resume()
    scope.launch {
        // A success clears an earlier failure; a failure shows its message.
        runCatching { term.sendText(text) }
            .onSuccess { sendError.value = null }
            .onFailure { sendError.value = it.message ?: "Failed to send message" }
    }
}

@Composable
internal fun TerminalHeader(
    label: String,
    model: String?,
    fullscreen: Boolean,
    onBack: () -> Unit,
    onFullscreen: (() -> Unit)?,
    extra: (@Composable () -> Unit)? = null,
) {
    // Column, not a Box overlay: the hairline sits below the row.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Seq1.stone900),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (fullscreen) 12.dp else 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fullscreen: a back button to the sessions list, with the label centred.
        if (fullscreen) {
            // Clickable comes before padding, so the 4dp padding is part of the tap area.
            Row(
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.left, null, Modifier.size(16.dp), tint = Seq1.display(0.7f))
                Spacer(Modifier.width(8.dp))
                Text("SESSIONS", color = Seq1.display(0.7f), style = mono(size = 12, tracking = Track.widest))
            }
            // Weight gives the label all width left between the back control and the trailing
            // items, so it centres there and ellipsizes rather than pushing them off.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label.uppercase(),
                    color = Seq1.display(0.7f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = mono(size = 12, tracking = Track.widest),
                )
            }
        } else {
            // Weight pushes the pill, extra slot and expand icon to the row's right end.
            Text(
                text = label.uppercase(),
                modifier = Modifier.weight(1f),
                color = Seq1.display(0.7f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = mono(size = 12, tracking = Track.widest),
            )
        }
        if (model != null) ModelBadge(model)
        if (extra != null) {
            Spacer(Modifier.width(8.dp))
            extra()
        }
        // Shown only outside fullscreen and when a callback is given; a null onFullscreen hides
        // it.
        if (!fullscreen && onFullscreen != null) {
            Spacer(Modifier.width(8.dp))
            // Size comes before clickable and padding, so the whole 22dp square takes taps while
            // the glyph draws inside the inner 14dp.
            Icon(
                Ic.expand,
                contentDescription = "Expand to fullscreen",
                modifier = Modifier
                    .size(22.dp)
                    .clickable(onClick = onFullscreen)
                    .padding(4.dp),
                tint = Seq1.display(0.4f),
            )
        }
    }
    // Hairline along the header's bottom edge.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.lilac.copy(alpha = 0.1f)))
    }
}

@Composable
fun ProseItemView(item: ProseItem) {
    // Heading size drops one sp per level, so level 1 is 15sp and level 3 is 13sp.
    when (item) {
        is ProseItem.Paragraph ->
            Text(spans(item.spans), Modifier.padding(bottom = 8.dp), style = Prose13.copy(lineHeight = 20.sp))
        is ProseItem.Heading ->
            Text(spans(item.spans), Modifier.padding(top = 10.dp, bottom = 4.dp),
                style = Prose13.copy(color = c(palette.headerColor), fontSize = (16 - item.level).sp, fontWeight = FontWeight.Bold))
        is ProseItem.Quote ->
            Row(Modifier.padding(bottom = 8.dp).height(IntrinsicSize.Min)) {
                // The row's IntrinsicSize.Min height lets fillMaxHeight stretch this bar to the
                // height of the quote text.
                Box(Modifier.width(2.dp).fillMaxHeight().background(Seq1.lilac.copy(alpha = 0.45f), RoundedCornerShape(1.dp)))
                Spacer(Modifier.width(10.dp))
                Text(spans(item.spans), style = Prose13.copy(fontStyle = FontStyle.Italic,
                    color = Seq1.termText.copy(alpha = 0.75f), lineHeight = 20.sp))
            }
        ProseItem.Rule ->
            Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(c(palette.hrBorder)))
        is ProseItem.ListBlock -> {
            // Stacked numbers per indent level: a level's counter increments with each
            // item and deeper counters reset when a shallower item intervenes.
            val counters = IntArray(4)
            Column(Modifier.padding(start = 4.dp, bottom = 8.dp)) {
                item.items.forEachIndexed { i, row ->
                    val depth = (item.depths.getOrNull(i) ?: 0).coerceIn(0, 3)
                    // Depth is clamped to 0..3 on the line above, so it always indexes one of the
                    // four counters. A row with no depth entry counts as top level.
                    counters[depth]++
                    for (d in depth + 1 until counters.size) counters[d] = 0
                    // Only top-level rows of an ordered list get numbers. Depths 0,1,1,0 give
                    // "1.", bullet, bullet, "2.".
                    val marker = if (item.ordered && depth == 0) "${counters[0]}." else BULLETS[depth]
                    // Each level indents 18dp, so depth 3 starts at 54dp.
                    Row(Modifier.padding(start = (18 * depth).dp, top = 2.dp, bottom = 2.dp)) {
                        // The wider slot leaves room for markers like "10.", and right alignment
                        // keeps the dots in one column.
                        Text(marker, Modifier.width(if (item.ordered && depth == 0) 22.dp else 12.dp),
                            style = Prose13.copy(color = Seq1.termText.copy(alpha = 0.55f),
                                textAlign = TextAlign.End))
                        Spacer(Modifier.width(8.dp))
                        Text(spans(row), style = Prose13.copy(lineHeight = 19.5.sp))
                    }
                }
            }
        }
        is ProseItem.CodeFence -> CodeFence(item.lang, item.lines.map { listOf(Span(it)) })
        is ProseItem.Pre -> CodeFence("", item.lines)
        is ProseItem.Table -> TableView(item.table, prose = true)
    }
}

// Optional language label above a bordered, horizontally scrolling block of highlighted lines.
@Composable
private fun CodeFence(lang: String, lines: List<List<Span>>) {
    Column(Modifier.padding(top = 2.dp, bottom = 8.dp)) {
        // An empty language leaves no label and no gap.
        if (lang.isNotEmpty()) Text(
            lang.uppercase(),
            modifier = Modifier.padding(bottom = 3.dp),
            style = TermGrid.copy(color = c(palette.codeLang), fontSize = 9.sp, letterSpacing = 0.1.em),
        )
        // Intrinsic min height sizes the row to the text, so the fillMaxHeight border bar spans
        // exactly the block. Only the right corners are rounded, leaving the left edge square
        // against the bar.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(c(palette.codeFenceBg), RoundedCornerShape(0.dp, 4.dp, 4.dp, 0.dp)),
        ) {
            Box(Modifier.width(2.dp).fillMaxHeight().background(c(palette.codeFenceBorder)))
            // Only the text scrolls, so the border bar stays put while long lines scroll instead
            // of wrapping.
            Box(Modifier.horizontalScroll(rememberScrollState())) {
                Text(
                    buildAnnotatedString {
                        // Breaks go between lines only, so three lines give two breaks and no
                        // trailing blank row.
                        lines.forEachIndexed { i, l -> if (i > 0) append('\n'); append(spans(l)) }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = TermGrid,
                )
            }
        }
    }
}

// ─── spans → AnnotatedString ──────────────────────────────────────────────────
// Inline markdown is already a list of styled spans; this just maps each
// span's style onto a SpanStyle — no parsing here.

@Composable
private fun TableView(t: TermTable, prose: Boolean) {
    // Prose tables sit half a step below Prose13 (13sp/18sp becomes 12.5sp/17sp).
    val base = if (prose) Prose13.copy(fontSize = 12.5.sp, lineHeight = 17.sp)
               else TermGrid.copy(fontSize = 10.5.sp)
    // The header style is the body style with only color and weight changed, so both keep the same
    // size.
    GridTable(
        headers = t.headerSpans.map { spans(it) },
        rows = t.rowSpans.map { r -> r.map { spans(it) } },
        bodyStyle = base,
        headerStyle = base.copy(color = c(palette.headerColor), fontWeight = FontWeight.Bold),
        borderColor = c(palette.tableBorder),
        headerBg = c(palette.tableHdrBg),
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        horizontalPadding = 10.dp,
        verticalPadding = 5.dp,
    )
}

/**
 * Unset bold, italic and underline map to null, so the surrounding style decides them; an empty
 * list gives an empty string.
 */
fun spans(list: List<Span>): AnnotatedString = buildAnnotatedString {
    for (s in list) {
        val st = s.style
        // A span without its own color gets Unspecified, so it inherits the color of the enclosing
        // text style.
        val fg = st.color?.let(::c) ?: Color.Unspecified
        // A run's explicit background wins; inline `code` spans fall back to
        // the theme's codeBg.
        val bg = st.background?.let(::c)
            ?: if (st.code) c(palette.codeBg) else Color.Unspecified
        // This local name shadows the imported `mono` font family inside the loop, which is why
        // the SpanStyle below names net.midevio.kit.ui.mono in full.
        val mono = st.code
        withStyle(
            SpanStyle(
                color = fg,
                fontWeight = if (st.bold) FontWeight.Bold else null,
                fontStyle = if (st.italic) FontStyle.Italic else null,
                fontFamily = if (mono) net.midevio.kit.ui.mono else null,
                background = bg,
                textDecoration = if (st.underline) androidx.compose.ui.text.style.TextDecoration.Underline else null,
            )
        ) { append(s.text) }
    }
}

// Key bar of the terminal screen: a row of tappable keys that pass their key
// name to send; entries with an empty key are drawn as thin separators.
@Composable
fun KeyBar(onKey: (String) -> Unit) {
    // The end padding grows by this inset, so the last key stops short of that space; with a zero
    // inset both sides are 8.dp.
    val fabInset = LocalFabInset.current
    Row(
        Modifier.fillMaxWidth()
            .background(Seq1.TermKeyBar)
            .padding(start = 8.dp, top = 6.dp, end = 8.dp + fabInset, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label is what is drawn and the second value is what send receives. An empty key marks a
        // separator, so its "|" label is never shown. List order is left-to-right order.
        val keys =
            listOf(
                "\u2191" to "Up",
                "\u2193" to "Down",
                "TAB" to "Tab",
                "\u23CE" to "Enter",
                "ESC" to "Escape",
                "|" to "",
                "Y" to "y",
                "N" to "n",
                "|" to "",
                "1" to "1",
                "2" to "2",
                "3" to "3",
                "4" to "4",
            )
        // Keys share leftover width through weight(1f), clamped to 28–72.dp each. Separators have
        // a fixed 1.dp width. Because clickable comes before padding, the whole bordered pill is
        // tappable.
        keys.forEach { (label, key) ->
            when (key) {
                "" ->
                    Box(
                        Modifier.width(1.dp)
                            .height(14.dp)
                            .background(Seq1.Lilac.copy(alpha = 0.15f))
                    )
                else ->
                    Text(
                        label,
                        Modifier.weight(1f)
                            .widthIn(min = 28.dp, max = 72.dp)
                            .background(Seq1.Lilac.copy(alpha = 0.10f), RoundedCornerShape(3.dp))
                            .border(
                                1.dp,
                                Seq1.Lilac.copy(alpha = 0.25f),
                                RoundedCornerShape(3.dp),
                            )
                            .clickable { onKey(key) }
                            .padding(horizontal = 4.dp, vertical = 5.dp),
                        color = Seq1.Lilac,
                        textAlign = TextAlign.Center,
                        style = mono(10),
                    )
            }
        }
    }
}

@Composable
fun TermComposer(
    onTyping: () -> Unit,
    onSend: (String) -> Unit,
    session: String = "",
    showMic: Boolean = false,
    api: SessionsApi? = null,
) {
    var text by remember { mutableStateOf("") }
    // Attachments picked or dropped for this session are added to the draft.
    val onAttach = remember { { a: Attachment -> text = if (text.isBlank()) "$a" else "$text $a" } }
    val attach = rememberComposerAttach(api, Region.TERMINAL, session, onAttach)
    // Keyed on onSend so a new callback is picked up. The text itself is read when submit runs,
    // not captured here.
    val submit = remember(onSend) {
        {
            val t = text.trim()
            // Whitespace-only drafts are neither sent nor cleared. Only the trimmed text reaches
            // onSend, so "  ls -la " is sent as "ls -la".
            if (t.isNotEmpty()) {
                onSend(t)
                text = ""
            }
        }
    }
    // Voice drafts arriving for this session are appended to the text; restarted when the session changes.
    LaunchedEffect(session) {
        VoiceActions.drafts.collect { (target, draft) ->
            if (target == session) {
                // A blank draft holds only whitespace, so it is replaced rather than joined.
                // Otherwise one space separates the old and new text.
                text = if (text.isBlank()) draft else "$text $draft"
            }
        }
    }
    // Full-width composer bar with a hairline divider on top.
    Column(
        modifier = Modifier.fillMaxWidth().background(Seq1.termComposer),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Seq1.termText.copy(alpha = 0.08f))
        )
        // onTyping fires on edits made in the field, not when voice drafts or attachments change
        // the text.
        InputField(
            session,
            text,
            { text = it; onTyping() },
            TermInputPalette,
            showMic,
            submit,
            Region.TERMINAL,
            attach,
        )
    }
}

@Composable
fun TermLineView(line: TermLine) {
    when (line) {
        is TermLine.Text -> {
            val base = line.color?.let { c(it) } ?: Seq1.termText
            // Keyed on base too, so a colour change recomputes the segments.
            val blocks = remember(line.spans, base) { blockSegments(line.spans, base) }
            val band = line.rowBackground?.let {
                Modifier.fillMaxWidth().background(c(it))
            } ?: Modifier
            // Lines that blockSegments accepts are drawn by BlockGlyphLine, and the return keeps
            // the span text from also being drawn.
            if (blocks != null) { BlockGlyphLine(blocks, base, band); return }
            val indent = hangingIndent(line.spans)
            // Hanging indent counts each column as 0.6 of the font size, so an indent of 4 gives 4
            // × 0.6 × 11 = 26.4sp for every wrapped row after the first.
            var style = TermGrid.copy(
                color = base,
                textIndent = if (indent > 0) TextIndent(restLine = (indent * CELL_EM * TermGrid.fontSize.value).sp) else null,
            )
            Text(spans(line.spans), modifier = band, style = style)
        }
        is TermLine.Heading -> Column {
            val size = when (line.level) { 1 -> 12.sp; 2 -> 11.5.sp; else -> 11.sp }
            Text(spans(line.spans), style = TermGrid.copy(color = c(palette.headerColor), fontSize = size, fontWeight = FontWeight.Bold))
            if (line.underline) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(c(palette.headerBorder)))
            }
        }
        TermLine.Rule -> Box(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(1.dp).background(c(palette.hrBorder)))
        is TermLine.Table -> TableView(line.table, prose = false)
        is TermLine.CodeFence -> CodeFence(line.lang, line.lines.map { listOf(Span(it)) })
    }
}

// Best-effort: if a text line starts with a common bullet/indent, hang the wrap under the text.
fun hangingIndent(list: List<Span>): Int {
    // Only the first span(s) up to just past 40 chars are needed to find the indent.
    val s = buildString {
        for (span in list) {
            append(span.text)
            // Stopping past 40 characters is enough because the returned indent is capped at 24.
            if (length > 40) break
        }
    }
    var i = 0
    while (i < s.length && s[i] == ' ') i++
    if (i < s.length && "⎿●❯✻✶✢✳│•·*+-›▸⏺".contains(s[i])) { i++; while (i < s.length && s[i] == ' ') i++ }
    // A line of only spaces or a bullet gets no hang, and the hang never exceeds 24 columns.
    return if (i >= s.length) 0 else i.coerceAtMost(24)
}
