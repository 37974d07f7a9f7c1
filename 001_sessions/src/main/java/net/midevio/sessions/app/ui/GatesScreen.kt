/*
 * Renders the gates list and the form for answering one gate. GatesScreen collects gates and an
 * error from GatesStore and a clock from the view model, and keeps the open gate's id in state. It
 * shows either GateDetail for that gate or the grouped list that groupItems builds from GateRow
 * cards. GateDetail keeps form state keyed on the gate id, feeds QuestionBody, and passes answers
 * and dismissals to sendAnswer. sendAnswer calls the API on the screen's coroutine scope, updates
 * GatesStore and writes each failure back into the form's error state. Photo-review gates skip the
 * form and show PhotoReviewDetail under TalkItThrough, which opens a session for the gate.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptics
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateAnswerResult
import net.midevio.sessions.core.GateContract
import net.midevio.sessions.core.GateFact
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.QuestionOption
import net.midevio.sessions.core.SeqResult

/** Shared by background and border of cards and rows, so both use the same corners. */
private val CardShape = RoundedCornerShape(12.dp)

/**
 * Smaller corners for option rows, buttons and fact tables inside cards; used for both background
 * and border so they line up.
 */
private val RowShape = RoundedCornerShape(10.dp)

/** System badge: the label's monogram in a circle tinted with the system's colour. */
@Composable
fun SystemBadge(label: String, size: Int = 22) {
    // GateRules.badge gives the monogram text and its tint for a label; the circle uses that tint
    // at 15% alpha for the fill and 60% for the ring.
    val (mono, colour) = GateRules.badge(label)
    Box(
        modifier = Modifier.size(size.dp)
            .background(colour.copy(alpha = 0.15f), CircleShape)
            .border(1.dp, colour.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Monogram size is 40% of the badge size, truncated and floored at 8: the default 22 gives
        // 8.8, then 8; the detail header's 26 gives 10.4, then 10.
        Text(
            mono, color = colour,
            style = mono(size = (size * 0.4f).toInt().coerceAtLeast(8), weight = FontWeight.Bold),
        )
    }
}

/**
 * The Gates screen: the list of open gates, with a detail view for the
 * one that is open.
 *
 * Gates come from GatesStore, refreshed once when the screen appears; an
 * error line shows above the content while the store reports an error.
 */
@Composable
fun GatesScreen(
    vm: SessionsViewModel,
    wide: Boolean,
    focus: String?,
    onOpenSession: (sessionId: String) -> Unit = {},
    onClose: () -> Unit,
) {
    // A null gates value is treated below as not yet loaded, which is kept distinct from a loaded
    // but empty list.
    val gates by GatesStore.gates.collectAsStateWithLifecycle()
    val error by GatesStore.error.collectAsStateWithLifecycle()
    // now drives every relative time on this screen (waited and due labels), so those labels
    // recompose whenever the clock flow emits.
    val now by vm.clock.collectAsStateWithLifecycle()

    // Which gate's detail is showing, by id so it survives a refresh.
    // Starts on the focused gate if one is given; dismissing the detail
    // returns to the full list.
    val openId = remember(focus) { mutableStateOf(focus) }

    // Keyed on Unit, the refresh runs once when the screen enters composition, not on
    // recomposition and not when focus changes.
    LaunchedEffect(Unit) { GatesStore.refresh(vm.api) }

    val list = gates ?: emptyList()
    // An id that is not in the loaded list gives open = null, so the list shows while the id stays
    // set; if a later refresh brings that gate in, its detail appears. A focused gate therefore
    // shows the loading text until the list arrives.
    val open = openId.value?.let { id -> list.firstOrNull { g -> g.id == id } }

    Column(Modifier.fillMaxSize().background(Seq1.stone900)) {
        // ── Header ─────────────────────────────────────────────────────
        Row(
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One control serves both levels: with a gate open it clears openId to return to the
            // list, otherwise it closes the screen through onClose.
            Icon(
                Ic.left, if (open != null) "Back to gates" else "Close gates",
                Modifier.size(32.dp).clickable { if (open != null) openId.value = null else onClose() }.padding(8.dp),
                tint = Seq1.display(0.4f),
            )
            Icon(Ic.gates, null, Modifier.size(16.dp), tint = Seq1.amber400)
            Spacer(Modifier.width(8.dp))
            Text("GATES", style = mono(12, tracking = Track.widest), color = Seq1.display(0.7f))
            // The count shows only once gates has loaded; for example, a list of 3 reads "3
            // waiting" and an empty list reads "nothing waiting".
            if (gates != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    if (list.isEmpty()) "nothing waiting" else "${list.size} waiting",
                    style = mono(11),
                    color = Seq1.display(0.35f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.1f)))

        AnimatedVisibility(error != null, enter = fadeIn(), exit = fadeOut()) {
            // The empty-string fallback is only drawn during the fade-out, when error has already
            // become null but the text is still animating away.
            Text(
                error ?: "",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                color = Seq1.amber400,
                style = mono(11),
            )
        }

        // weight(1f) gives the content whatever height is left after the header, the divider and
        // the error line.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Wide layouts cap the content width.
            val contentPad = Modifier.let { if (wide) it.widthIn(max = 760.dp) else it }.fillMaxSize()
            // Order matters: an open gate wins over the loading and empty states. When gates is
            // still null but an error is set, neither middle branch matches, so an empty
            // LazyColumn sits under the error line.
            when {
                // onDone returns to the list by clearing openId, the same way the back control
                // does.
                open != null -> GateDetail(vm, open, now, contentPad, onDone = { openId.value = null }, onOpenSession = onOpenSession)
                gates == null && error == null -> Text(
                    "Loading gates…", Modifier.fillMaxWidth().padding(top = 32.dp),
                    color = Seq1.display(0.4f), textAlign = TextAlign.Center, style = mono(12),
                )
                gates != null && list.isEmpty() -> Text(
                    "No gates waiting on you.", Modifier.fillMaxWidth().padding(top = 32.dp),
                    color = Seq1.display(0.4f), textAlign = TextAlign.Center, style = mono(12),
                )
                else -> LazyColumn(
                    contentPad,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    groupItems(list, openId, now)
                }
            }
        }
    }
}

/** The gates grouped by system: a SystemBadge header with the group's count, then its rows. */
private fun LazyListScope.groupItems(
    gates: List<Gate>,
    openId: MutableState<String?>,
    now: Long,
) {
    // Each (label, group) pair from GateRules.grouped becomes one header item followed by its gate
    // rows. Compose lazy lists need unique keys, so labels must be distinct and each gate id must
    // appear only once across all groups. The "sys-" prefix keeps header keys apart from gate ids.
    GateRules.grouped(gates).forEach { (label, group) ->
        item(key = "sys-$label") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SystemBadge(label = label)
                Spacer(Modifier.width(8.dp))
                Text(
                    label.uppercase(),
                    color = Seq1.display(0.70f),
                    style = mono(11, tracking = Track.widest),
                    modifier = Modifier.weight(1f),
                )
                // The number of gates in this system's group, shown at the right end of the
                // header.
                Text(
                    group.size.toString(),
                    color = Seq1.display(0.50f),
                    style = mono(11, weight = FontWeight.Bold),
                )
            }
        }
        // Only the gate's id is stored as open.
        items(group, key = { it.id }) { gate ->
            GateRow(gate, now, onOpen = { openId.value = gate.id })
        }
    }
}

/**
 * One card per gate, with an amber fill and border when the gate is urgent. The title is the
 * headline, or the question when the headline is blank. Below the title sits a row of tags in a
 * fixed order: urgent, no decision for action gates, sending while relaying, photo count, due,
 * then time waited.
 */
@Composable
fun GateRow(g: Gate, now: Long, onOpen: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (g.urgent) Seq1.amber400.copy(alpha = 0.06f) else Seq1.display(0.03f),
                CardShape,
            )
            .border(
                1.dp,
                if (g.urgent) Seq1.amber400.copy(alpha = 0.4f) else Seq1.display(0.10f),
                CardShape,
            )
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            if (g.headline.isNotBlank()) g.headline else g.question,
            style = mono(12, FontWeight.SemiBold).copy(lineHeight = 17.sp),
            color = Seq1.display(0.9f),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (g.urgent) {
                Text("URGENT", style = mono(9, FontWeight.Bold, Track.widest), color = Seq1.amber400)
                Spacer(Modifier.width(8.dp))
            }
            if (g.isAction) {
                Text("NO DECISION", style = mono(9, tracking = Track.widest), color = Seq1.display(0.4f))
                Spacer(Modifier.width(8.dp))
            }
            if (g.isRelaying) {
                Text("SENDING YOUR ANSWER", style = mono(9, tracking = Track.widest), color = Seq1.teal)
                Spacer(Modifier.width(8.dp))
            }
            // The photo tag needs both a photo-review gate and at least one image, so a review
            // with no images shows no tag rather than "0 PHOTOS".
            if (g.isPhotoReview && g.images.isNotEmpty()) {
                Text("${g.images.size} PHOTOS", style = mono(9, tracking = Track.widest), color = Seq1.display(0.4f))
                Spacer(Modifier.width(8.dp))
            }
            // A null from GateRules.due drops the label and its spacer together; GateRules.dueSoon
            // switches the label to amber.
            GateRules.due(g, now)?.let { label ->
                Text(
                    label,
                    style = mono(9, FontWeight.Bold, Track.widest),
                    color = if (GateRules.dueSoon(g, now)) Seq1.amber400 else Seq1.display(0.5f),
                )
                Spacer(Modifier.width(8.dp))
            }
            // GateRules.waited is given raised_ms and now; it is the only tag in this row that is
            // always present.
            Text(
                GateRules.waited(g.raised_ms, now),
                style = mono(9, tracking = Track.widest),
                color = Seq1.display(0.35f),
            )
        }
    }
}

/**
 * Detail surface for one gate. What happened is shown above the response form;
 * the raw details stay collapsed until the user reveals them.
 */
@androidx.compose.runtime.Composable
private fun GateDetail(vm: SessionsViewModel, g: Gate, now: Long, modifier: Modifier, onDone: () -> Unit, onOpenSession: (String) -> Unit) {
    // Photo reviews return before any of the form state below is created, so none of it exists for
    // them.
    if (g.isPhotoReview) {
        // Photo reviews get their own detail view, with the talk-it-through entry above it.
        Column(modifier) {
            // This Column has no padding of its own, unlike the scrolled form column further down,
            // so the talk-through row is inset here.
            TalkItThrough(vm, g, onOpenSession, Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
            // PhotoReviewDetail takes all the height left below the talk-through row.
            PhotoReviewDetail(vm, g, now, Modifier.weight(1f).fillMaxWidth(), onDone)
        }
        return
    }
    // This scope runs sendAnswer's request and is cancelled when GateDetail leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Every form value is remembered per g.id, so opening another gate resets the pick, note,
    // details toggle, sending flag, error and dismiss confirmation instead of carrying them over.
    val picked = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val other = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf("") }
    // Action gates start with the note box already open; question gates start with it closed
    // behind the Other… link.
    val otherOpen = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(g.isAction) }
    val showDetails = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(false) }
    val sending = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(false) }
    val error = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Set by the first dismiss tap on a question gate; the next tap then sends the dismissal.
    val confirmDismiss = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(false) }
    // Attachments staged for the custom answer, using the composer plumbing shared with chat (ChatAttach.kt).
    val staged = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateListOf<Attachment>() }
    // A blank question falls back to a prompt that matches the gate kind.
    val question = g.question.ifBlank { if (g.isAction) "Nothing to decide. Add a note if it helps." else "What would you like to do?" }
    // Gate options are copied into QuestionOption by label, reason and image URL; QuestionBody
    // marks the selection and the recommendation by label, not by position.
    val item = QuestionItem(question = question, options = g.options.map { QuestionOption(it.label, it.reason, it.image_url) })
    // composerKey ties this gate's attachments and voice drafts to this form; drafts carrying any
    // other key are ignored below.
    val composerKey = "gate:${g.id}"
    // A finished attachment is staged and switches the form to a custom answer: the note box opens
    // and any picked option is cleared.
    val attach = rememberComposerAttach(vm.api, Region.LIST, composerKey) { att ->
        staged.add(att); otherOpen.value = true; picked.value = null
    }
    // Voice drafts addressed to this gate's composer key fill in the custom answer.
    androidx.compose.runtime.LaunchedEffect(g.id) {
        // The collector runs while this gate is shown and restarts for a new id. For example,
        // typed "send it " plus the transcript "today" gives "send it today"; with nothing typed,
        // " today" trims to "today".
        VoiceActions.drafts.collect { (key, text) ->
            if (key == composerKey) {
                // A transcript is appended to the typed text, trimmed around the join.
                other.value = (other.value.trim() + " " + text).trim()
                otherOpen.value = true
                picked.value = null
            }
        }
    }
    // Send is enabled by the message that will actually be sent, staged attachments included.
    val answerText = messageWithAttachments(staged, other.value)
    // ready is recomputed on each composition. It needs no send in flight, something to send (a
    // picked option or a non-blank message) and no upload in progress; a null attach counts as not
    // busy.
    val ready = !sending.value && (picked.value != null || answerText.isNotBlank()) && attach?.busy != true
    // Answers and dismissals go through sendAnswer, which maps each failure to its line.
    fun send(dismiss: Boolean = false) =
        sendAnswer(ready, scope, sending, error, vm, g, answerText, onDone, picked, dismiss)

    // The whole detail scrolls as one column; the answer card is not pinned and scrolls with the
    // rest.
    androidx.compose.foundation.layout.Column(
        modifier.verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(16.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A slightly larger badge than the 22 used in list headers.
            net.midevio.sessions.app.ui.SystemBadge(g.label, 26)
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            // The label takes the remaining width, which pushes the urgent tag and the waited time
            // to the right edge.
            Text(g.label.uppercase(), modifier = Modifier.weight(1f), color = Seq1.display(0.6f), style = mono(10, tracking = Track.widest))
            if (g.urgent) Text("URGENT", color = Seq1.amber400, style = mono(9, weight = androidx.compose.ui.text.font.FontWeight.Bold, tracking = Track.widest))
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            // How long the gate has been waiting.
            Text(GateRules.waited(g.raised_ms, now), color = Seq1.display(0.35f), style = mono(9, tracking = Track.widest))
        }
        // The headline shows only when non-blank; unlike GateRow, there is no fallback to the
        // question here, since QuestionBody shows the question.
        if (g.headline.isNotBlank()) Text(g.headline, color = Seq1.display(0.95f), style = mono(15, weight = androidx.compose.ui.text.font.FontWeight.Bold).copy(lineHeight = 21.sp))
        // what_happened is selectable so it can be copied, and its links are rendered through
        // LinkedText.
        if (g.what_happened.isNotBlank()) androidx.compose.foundation.text.selection.SelectionContainer { LinkedText(g.what_happened, color = Seq1.display(0.8f), style = mono(13).copy(lineHeight = 18.sp)) }
        // Signing targets found in the gate's own words.
        net.midevio.sessions.app.ui.InlineSignCards(g.what_happened + "\n" + g.details)
        // Due date; amber once it is close.
        GateRules.due(g, now)?.let { Text(it, color = if (GateRules.dueSoon(g, now)) Seq1.amber400 else Seq1.display(0.6f), style = mono(10, weight = androidx.compose.ui.text.font.FontWeight.Bold, tracking = Track.widest)) }
        // The facts table appears only when the gate carries facts.
        if (g.facts.isNotEmpty()) GateFacts(g.facts)
        // Preview buttons for what the gate refers to.
        GateRules.previewTargets(g).forEach { target -> PreviewButton(target) }
        // While a gate is relaying, both the talk-through row and the answer card below are
        // hidden.
        if (!g.isRelaying) TalkItThrough(vm, g, onOpenSession)
        // The contract preview appears only when the gate has a contract; that contract's content
        // hash goes with a non-dismiss answer.
        g.contract?.let { ContractPreview(it) }
        // Answer card: options, custom answer, dismiss and send.
        if (!g.isRelaying) {
            Column(
                Modifier.fillMaxWidth()
                    .background(Seq1.amber400.copy(alpha = 0.06f), CardShape)
                    .border(1.dp, Seq1.amber400.copy(alpha = 0.35f), CardShape)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // QuestionBody takes a list of selected labels; here the list holds at most one,
                // so the form is single-choice.
                val selected = listOfNotNull(picked.value)
                val otherAnswer = other.value; val otherVisible = otherOpen.value; val enabled = !sending.value
                // Tapping the picked option again clears it. Picking an option on a question gate
                // discards the typed text and staged files; on an action gate the note survives
                // next to the pick. Typing non-blank text clears the pick, while clearing the text
                // leaves the pick as it was.
                QuestionBody(
                    item = item, selected = selected,
                    otherAnswer = otherAnswer, otherAnswerVisible = otherVisible, enabled = enabled,
                    onToggle = { label ->
                        val on = picked.value != label
                        picked.value = if (on) label else null
                        if (on && !g.isAction) { otherOpen.value = false; other.value = ""; staged.clear() }
                    },
                    onOtherChange = { otherOpen.value = true; picked.value = null },
                    onSetOther = { text -> other.value = text; if (text.isNotBlank()) picked.value = null },
                    onSubmit = { send() },
                    recommended = GateRules.recommended(g),
                    otherLabel = if (g.isAction) "Add a note…" else "Other…",
                    otherHint = if (g.isAction) "add a note…" else "type a custom response…",
                    composer = OtherComposer(
                        session = composerKey,
                        attach = attach,
                        staged = staged,
                    ),
                )
                // The failure line from sendAnswer shows just above the buttons and is cleared
                // when a new send starts.
                error.value?.let { Text(it, color = Seq1.red300, style = mono(10)) }
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dismiss is disabled only while sending; once the first tap has armed it, its
                    // border and label turn amber.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .border(1.dp, if (confirmDismiss.value) Seq1.amber400.copy(alpha = 0.6f) else Seq1.display(0.2f), RowShape)
                            .clickable(
                                enabled = !sending.value,
                                role = Role.Button,
                                onClickLabel = "Dismiss this gate without answering",
                            ) {
                                // Questions need a second tap to dismiss; action gates dismiss at once.
                                if (!g.isAction && !confirmDismiss.value) confirmDismiss.value = true else send(true)
                            }
                            .heightIn(min = 40.dp)
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Action gates always read NO REPLY NEEDED and dismiss on the first tap;
                        // question gates read DISMISS, then TAP AGAIN TO DISMISS.
                        Text(
                            if (g.isAction) "NO REPLY NEEDED" else if (confirmDismiss.value) "TAP AGAIN TO DISMISS" else "DISMISS",
                            color = if (confirmDismiss.value) Seq1.amber400 else Seq1.display(0.6f),
                            style = mono(10, weight = androidx.compose.ui.text.font.FontWeight.Bold, tracking = Track.widest),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Send stays disabled and greyed until ready; a tap sends the picked option
                    // together with the message built from the typed text and staged attachments.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.background(if (ready) Seq1.teal else Seq1.display(0.06f), RowShape)
                            .clickable(enabled = ready, role = Role.Button) { send() }.heightIn(min = 40.dp).padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (sending.value) "SENDING…" else "SEND", color = if (ready) Seq1.stone900 else Seq1.display(0.3f), style = mono(10, weight = androidx.compose.ui.text.font.FontWeight.Bold, tracking = Track.widest)) }
                }
            }
        }
        // The details toggle appears only for non-blank details and starts collapsed; the arrow
        // glyph shows the current state.
        if (g.details.isNotBlank()) {
            Text(if (showDetails.value) "▾ DETAILS" else "▸ DETAILS", modifier = Modifier.clickable(role = Role.Button) { showDetails.value = !showDetails.value }.padding(vertical = 8.dp), color = Seq1.display(0.5f), style = mono(10, tracking = Track.widest))
            if (showDetails.value) androidx.compose.foundation.text.selection.SelectionContainer { LinkedText(g.details, color = Seq1.display(0.7f), style = mono(12).copy(lineHeight = 17.sp)) }
        }
    }
}

/**
 * Sends [g]'s answer (the picked option with its id, [answerText] as the note and the contract's
 * hash) or, with [dismiss], its dismissal. Success drops the gate, toasts and calls [onDone]; each
 * failure leaves the form open with its own line in [error].
 */
private fun sendAnswer(
    ready: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    vm: SessionsViewModel,
    g: Gate,
    answerText: String,
    onDone: () -> Unit,
    picked: MutableState<String?>,
    dismiss: Boolean = false,
) {
    // A dismiss skips the readiness check but is ignored while a send is in flight.
    if (if (dismiss) sending.value else !ready) return
    // sending is set before launching so that a second tap, or the dismiss guard, sees the send in
    // flight; the previous error is cleared at the same moment.
    sending.value = true; error.value = null
    scope.launch {
        try {
            // A non-dismiss answer also sends the option id and the contract's content hash.
            val answer: GateAnswerResult = if (dismiss) {
                // A dismissal sends no option and no note.
                vm.api.answerGate(g.id, null, null, dismiss = true)
            } else {
                // An empty message is sent as null rather than as an empty note, so a picked
                // option on its own goes with no note.
                val note = answerText.ifEmpty { null }
                val option = picked.value
                // GateRules.optionId maps the picked label to its option id; contentHash is null
                // when the gate has no contract.
                vm.api.answerGate(
                    g.id, option, note, optionId = GateRules.optionId(g, option),
                    contentHash = g.contract?.content_hash,
                )
            }
            // A failed answer leaves the gate open.
            if (answer.failed) {
                Haptics.error()
                // answer.note, when present, is shown as the reason; otherwise a fixed line is
                // used. sending is reset so SEND works again, and the gates are refreshed.
                error.value = answer.note ?: "Not sent. The gate is still open."
                sending.value = false
                vm.refreshGates()
                return@launch
            }
            Haptics.success()
            // The gate is removed from GatesStore before onDone, so the list shown after closing
            // the detail already lacks it; refreshGates then reloads the list.
            GatesStore.remove(g.id)
            VoiceActions.showToast(GateRules.answeredToast(g.label, dismiss, answer))
            onDone()
            vm.refreshGates()
        } catch (e: ApiException) {
            Haptics.error()
            val code = e.status
            // Each status maps to its own line. A 409 is split by message text: "changed" means
            // the email or file changed, "Nothing is waiting" means the gate has closed, and
            // anything else is treated as answered elsewhere. An unlisted status such as 500 reads
            // "Could not send (500). Try again."
            error.value = when (code) {
                404 -> "This gate is no longer open."
                409 -> if (e.message?.contains("changed") == true)
                    "The email or file changed since you opened it. Check the new version and answer again."
                else if (e.message?.contains("Nothing is waiting") == true)
                    "Nothing is waiting at this gate any more."
                else "Already answered on another device."
                502 -> "Villiers could not show what would be sent. Try again in a minute."
                // For example, a message of {"error":"too long"} gives "Could not send: too
                // long.". Without that field, substringAfter keeps the whole message and
                // substringBefore cuts it at its first quote; a null message gives "check your
                // answer".
                422 -> {
                    // Show the server's reason from the body's "error" field.
                    val detail = e.message?.substringAfter("\"error\":\"")?.substringBefore('"') ?: "check your answer"
                    "Could not send: $detail."
                }
                else -> "Could not send ($code). Try again."
            }
            // Only 404 and 409, whose lines say the gate is gone or has already changed, trigger a
            // list refresh.
            if (code == 404 || code == 409) vm.refreshGates()
            sending.value = false
        } catch (e: Exception) {
            // Any other failure: the answer is kept and sending is enabled again.
            error.value = "Could not reach the server after several tries. Your answer is kept: tap SEND to try again."
            // Unlike the API error path, no error haptic plays here; the form stays open with its
            // text and attachments intact.
            sending.value = false
        }
    }
}

/**
 * A question with its options as tappable rows (the recommended one marked), then the
 * [otherLabel] row that opens a free-text answer with [composer]'s attach button and its staged
 * files. Ctrl/⌘+Enter in the text submits.
 */
@Composable
private fun QuestionBody(
    item: QuestionItem,
    selected: List<String>,
    otherAnswer: String,
    otherAnswerVisible: Boolean,
    enabled: Boolean,
    onToggle: (String) -> Unit,
    onOtherChange: () -> Unit,
    onSetOther: (String) -> Unit,
    onSubmit: () -> Unit,
    recommended: String?,
    otherLabel: String,
    otherHint: String,
    composer: OtherComposer,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(item.question, color = Seq1.display(0.9f), style = mono(12, FontWeight.SemiBold).copy(lineHeight = 17.sp))
        item.options.forEach { o ->
            val on = o.label in selected
            // Each option is a radio-role row whose tap calls onToggle with the label, leaving
            // select or clear to the caller; rows are disabled while enabled is false.
            Column(
                Modifier.fillMaxWidth()
                    .background(if (on) Seq1.teal.copy(alpha = 0.12f) else Seq1.display(0.02f), RowShape)
                    .border(1.dp, if (on) Seq1.teal else Seq1.display(0.15f), RowShape)
                    .clickable(enabled = enabled, role = Role.RadioButton) { onToggle(o.label) }
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(o.label, Modifier.weight(1f), color = if (on) Seq1.teal else Seq1.display(0.85f), style = mono(12, FontWeight.Bold))
                    // RECOMMENDED appears only when the label equals recommended exactly; a null
                    // never matches.
                    if (o.label == recommended) Text("RECOMMENDED", color = Seq1.teal, style = mono(9, FontWeight.Bold, Track.widest))
                }
                if (o.description.isNotBlank()) Text(o.description, color = Seq1.display(0.55f), style = mono(10).copy(lineHeight = 15.sp))
            }
        }
        // When closed, only the otherLabel link shows, and its tap calls onOtherChange to open the
        // box. When open, the staged files are listed first, then the text field with the attach
        // icon.
        if (!otherAnswerVisible) {
            Text(
                otherLabel, color = Seq1.display(0.5f), style = mono(11),
                modifier = Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onOtherChange).padding(vertical = 8.dp),
            )
        } else {
            // Each staged file is listed by name and humanSize on one ellipsized line.
            composer.staged.forEach { a ->
                Text("${a.name} · ${humanSize(a.size)}", color = Seq1.display(0.6f), style = mono(10), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onSetOther receives every edit, so the caller decides how typing affects the
                // pick.
                BasicTextField(
                    value = otherAnswer,
                    onValueChange = onSetOther,
                    enabled = enabled,
                    textStyle = mono(12).copy(color = Seq1.display(0.9f), lineHeight = 17.sp),
                    cursorBrush = SolidColor(Seq1.teal),
                    modifier = Modifier.weight(1f).tracksTextFocus()
                        .border(1.dp, Seq1.display(0.15f), RowShape)
                        .padding(10.dp)
                        .onPreviewKeyEvent { e ->
                            val submit = e.type == KeyEventType.KeyDown && e.key == Key.Enter && (e.isMetaPressed || e.isCtrlPressed)
                            // Ctrl+Enter or ⌘+Enter on key down submits, and returning true
                            // consumes the event so no newline is typed. Plain Enter and key-up
                            // events return false and reach the field.
                            if (submit) onSubmit()
                            submit
                        },
                    decorationBox = { field ->
                        Box {
                            // The hint is drawn only while the text is empty, beneath the field in
                            // the same Box.
                            if (otherAnswer.isEmpty()) Text(otherHint, color = Seq1.display(0.3f), style = mono(12))
                            field()
                        }
                    },
                )
                // The attach icon appears only when an attach handle exists; it dims and disables
                // while an upload is busy or the form is disabled.
                composer.attach?.let { a ->
                    Icon(
                        Ic.attach, "Attach a file", tint = Seq1.display(if (a.busy) 0.2f else 0.5f),
                        modifier = Modifier.size(32.dp).clickable(enabled = enabled && !a.busy, onClick = a.open).padding(8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Facts are shown as a two-column table: the upper-cased label in a fixed 120dp column, and the
 * value filling the rest, selectable for copying.
 */
@Composable
private fun GateFacts(facts: List<GateFact>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.03f), RowShape)
            .border(1.dp, Seq1.display(0.1f), RowShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        facts.forEach { f ->
            Row(Modifier.fillMaxWidth()) {
                Text(
                    f.label.uppercase(), style = mono(9, tracking = Track.widest),
                    color = Seq1.display(0.45f),
                    modifier = Modifier.width(120.dp).padding(top = 2.dp),
                )
                SelectionContainer(Modifier.weight(1f)) {
                    factValue(f)
                }
            }
        }
    }
}

/**
 * Values go through LinkedText like the rest of the gate's body text.
 */
@Composable
private fun factValue(f: GateFact) {
    // monospace, so a fact reads as data
    LinkedText(f.value, mono(11).copy(lineHeight = 16.sp), Seq1.display(0.85f))
}

/**
 * Shows a gate's contract exactly as SealText builds it. Below it comes a button that opens the
 * attachment URL or, when only a name is known, a line saying the link is unavailable.
 */
@Composable
private fun ContractPreview(c: GateContract) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.04f), CardShape)
            .border(1.dp, Seq1.display(0.12f), CardShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "EXACTLY WHAT WILL BE SENT",
            color = Seq1.display(0.5f),
            style = mono(9, FontWeight.Bold, Track.widest),
        )
        // The full contract body, selectable so it can be copied.
        SelectionContainer {
            BodyText(
                SealText.contractBody(c),
                color = Seq1.display(0.92f),
                style = mono(11).copy(lineHeight = 16.sp),
            )
        }
        // A blank URL counts as absent. The let block returns Unit, never null, so the elvis
        // fallback runs only when there is no usable URL, and a missing or blank name there shows
        // nothing at all.
        c.attachment_url?.takeIf { it.isNotBlank() }?.let { url ->
            Box(
                Modifier
                    .border(1.dp, Seq1.teal.copy(alpha = 0.6f), RowShape)
                    .clickable(
                        onClickLabel = "Open the attached file",
                        role = Role.Button,
                        onClick = { Platform.host.openUrl(url) },
                    )
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null attachment name shows as OPEN PDF.
                Text(
                    "OPEN ${(c.attachment_name ?: "PDF").uppercase()}",
                    color = Seq1.teal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = mono(10, FontWeight.Bold, Track.widest),
                )
            }
        } ?: c.attachment_name?.takeIf { it.isNotBlank() }?.let {
            Text(
                "Attachment: $it (link unavailable, pull to refresh)",
                color = Seq1.amber300,
                style = mono(10),
            )
        }
    }
}

/** The sealed text of a gate's contract: exactly what will be sent. */
private object SealText {
    /** The To and Subject lines (each only when set), a blank line, then the body. */
    fun contractBody(c: GateContract): String {
        val head = listOfNotNull(
            c.to.takeIf { it.isNotBlank() }?.let { "To: $it" },
            c.subject.takeIf { it.isNotBlank() }?.let { "Subject: $it" },
        ).joinToString("\n")
        // For example, to "Finance" with a blank subject gives "To: Finance", a blank line, then
        // the body; with both blank, head is empty and the body is returned alone.
        return if (head.isEmpty()) c.body else "$head\n\n${c.body}"
    }
}

/** Body copy with its links made tappable. */
@Composable
private fun BodyText(text: String, color: Color, style: TextStyle) {
    // LinkedText takes style before color, the reverse of this wrapper's parameter order.
    LinkedText(text, style, color)
}

// ─── Talk-it-through ──────────────────────────────────────────────────────────

/** Bordered row that opens a session for the gate, with an error line below when opening fails. */
@Composable
private fun TalkItThrough(
    vm: SessionsViewModel,
    g: Gate,
    onOpenSession: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Both flags are remembered per gate id, so a newly shown gate starts idle with no error.
    var opening by remember(g.id) { mutableStateOf(false) }
    var error by remember(g.id) { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Seq1.teal.copy(alpha = 0.5f), RowShape)
                    .clickable(
                        enabled = !opening,
                        onClickLabel = "Talk this gate through in a session",
                        role = Role.Button,
                    ) {
                        // opening disables the row until the call returns, and the previous error
                        // is cleared for the new attempt.
                        opening = true
                        error = null
                        scope.launch {
                            // On success the new session's id goes to onOpenSession; on failure
                            // the result message shows below the row. opening is reset in both
                            // branches.
                            when (val r = vm.talkGateThrough(g.id)) {
                                is SeqResult.Ok -> {
                                    opening = false
                                    onOpenSession(r.value.session)
                                }
                                is SeqResult.Err -> {
                                    opening = false
                                    error = r.message
                                }
                            }
                        }
                    }.heightIn(min = 40.dp)
                    .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // GateRules.talkLabel picks the row's text from the gate and the opening flag.
            Text(
                text = GateRules.talkLabel(g, opening),
                color = Seq1.teal,
                style = mono(size = 10, weight = FontWeight.Bold, tracking = Track.widest),
            )
        }
        error?.let {
            Text(text = it, color = Seq1.red300, style = mono(size = 10))
        }
    }
}
