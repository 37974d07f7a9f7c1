/*
 * Shows the detail view for one gate and collects the user's response to it. Photo-review gates go
 * to their own view; every other gate gets a header, its narrative, facts, previews, an answer
 * card and collapsible details. Per-gate state is remembered under g.id, so opening a different
 * gate starts with a clean form. An option tap, typed text, a voice draft or an attachment each
 * feeds picked, other or staged. send() then calls vm.answerGate or vm.dismissGate in a coroutine
 * and runs onDone only if that call succeeds.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.QuestionOption

/**
 * Detail surface for one gate. What happened is shown above the response form;
 * the raw details stay collapsed until the user reveals them.
 */
@androidx.compose.runtime.Composable
private fun GateDetail(vm: SessionsViewModel, g: Gate, now: Long, modifier: Modifier, onDone: () -> Unit, onOpenSession: (String) -> Unit) {
    // Photo reviews return here, so none of the answer state below is created for them.
    if (g.isPhotoReview) {
        // Photo reviews get their own detail view, with the talk-it-through entry above it.
        Column(modifier) {
            TalkItThrough(vm, g, onOpenSession, Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
            PhotoReviewDetail(vm, g, now, Modifier.weight(1f).fillMaxWidth(), onDone)
        }
        return
    }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Every remember is keyed on g.id, so switching to another gate drops the previous gate's
    // choice, text, error and confirm state.
    val picked = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val other = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf("") }
    // Action gates open the note field at once, because they have no decision to pick first.
    val otherOpen = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(g.isAction) }
    val showDetails = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(false) }
    // While true, the form controls are disabled and send() refuses a second answer, which blocks
    // double submission.
    val sending = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(false) }
    val error = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Arms the two-tap dismiss for question gates; the first tap only sets this flag.
    val confirmDismiss = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateOf(false) }
    // Attachments staged for the custom answer, using the composer plumbing shared with chat (ChatAttach.kt).
    val staged = androidx.compose.runtime.remember(g.id) { androidx.compose.runtime.mutableStateListOf<Attachment>() }
    // A blank question is replaced by a fallback prompt that depends on whether the gate is an
    // action or a question.
    val question = g.question.ifBlank { if (g.isAction) "Nothing to decide. Add a note if it helps." else "What would you like to do?" }
    // Converts the gate's options into the shared question model so QuestionBody can render them;
    // the option label doubles as the value stored in picked.
    val item = QuestionItem(question = question, options = g.options.map { QuestionOption(it.label, it.reason, it.image_url) })
    // One key ties together the attachment composer, the draft state and incoming voice drafts for
    // this gate.
    val composerKey = "gate:${g.id}"
    // A new attachment opens the custom field and clears any picked option, so the answer becomes
    // a custom one.
    val attach = rememberComposerAttach(vm.api, Region.LIST, composerKey) { att ->
        staged.add(att); otherOpen.value = true; picked.value = null
    }
    // Voice drafts addressed to this gate's composer key fill in the custom answer.
    androidx.compose.runtime.LaunchedEffect(g.id) {
        // Keeps collecting until g.id changes or the view leaves composition; drafts meant for
        // other composers are ignored.
        VoiceActions.drafts.collect { voice ->
            if (voice.composerKey == composerKey) {
                // The transcript replaces any typed text rather than appending to it.
                other.value = voice.transcript
                otherOpen.value = true
                picked.value = null
            }
        }
    }
    // Send is enabled by the message that will actually be sent, staged attachments included.
    val answerText = messageWithAttachments(staged, other.value)
    // Ready needs no send in flight, a picked option or non-blank text, and no busy upload. For
    // example, no option, blank text and no attachments gives false. A null attach counts as not
    // busy.
    val ready = !sending.value && (picked.value != null || answerText.isNotBlank()) && attach?.busy != true
    // Answering requires ready. Dismissing only requires that nothing is being sent, so a gate can
    // be dismissed with an empty form.
    fun send(dismiss: Boolean = false) {
        if (!dismiss && !ready) return
        if (dismiss && sending.value) return
        // Sending is set before the coroutine starts, so a fast second tap is rejected by the
        // guards above.
        sending.value = true; error.value = null
        scope.launch {
            runCatching {
                if (dismiss) {
                    vm.dismissGate(g.id)
                } else {
                    // The picked label goes as a list of zero or one item, together with the text.
                    // On action gates picking an option keeps the note, so both can be sent
                    // together.
                    vm.answerGate(g.id, listOfNotNull(picked.value), answerText)
                }
                // onDone runs inside runCatching, so an exception it throws is also reported as a
                // failed send. On success sending stays true and the form remains locked.
                onDone()
            }.onFailure {
                // On failure sending is reset, which enables the controls again so the user can
                // retry.
                sending.value = false
                error.value = if (dismiss) "Could not dismiss." else "Could not send."
            }
        }
    }

    androidx.compose.foundation.layout.Column(
        modifier.verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(16.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        // The label's weight(1f) pushes the urgency tag and waited time to the right edge.
        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            net.midevio.sessions.app.ui.SystemBadge(g.label, 26)
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            Text(g.label.uppercase(), modifier = Modifier.weight(1f), color = Seq1.display(0.6f), style = mono(10, letterSpacing = Track.widest))
            if (g.urgent) Text("URGENT", color = Seq1.amber400, style = mono(9, weight = androidx.compose.ui.text.font.FontWeight.Bold, letterSpacing = Track.widest))
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            // How long the gate has been waiting.
            Text(GateRules.waited(g.raised_ms, now), color = Seq1.display(0.35f), style = mono(9, letterSpacing = Track.widest))
        }
        // The headline, narrative and due line are each drawn only when they have content.
        if (g.headline.isNotBlank()) Text(g.headline, color = Seq1.display(0.95f), style = mono(15, weight = androidx.compose.ui.text.font.FontWeight.Bold).copy(lineHeight = 21.sp))
        if (g.what_happened.isNotBlank()) androidx.compose.foundation.text.selection.SelectionContainer { LinkedText(g.what_happened, color = Seq1.display(0.8f), style = mono(13).copy(lineHeight = 18.sp)) }
        // Signing targets found in the gate's own words.
        net.midevio.sessions.app.ui.InlineSignCards(g.what_happened + "\n" + g.details)
        // Due date; amber once it is close.
        GateRules.due(g, now)?.let { Text(it, color = if (GateRules.dueSoon(g, now)) Seq1.amber400 else Seq1.display(0.6f), style = mono(10, weight = androidx.compose.ui.text.font.FontWeight.Bold, letterSpacing = Track.widest)) }
        // The facts block is skipped entirely when the gate has none.
        if (g.facts.isNotEmpty()) GateFacts(g.facts)
        // Preview buttons for what the gate refers to.
        GateRules.previewTargets(g).forEach { target -> PreviewButton(target) }
        // While the gate is relaying, both the talk-it-through entry and the answer card are
        // hidden.
        if (!g.isRelaying) TalkItThrough(vm, g, onOpenSession)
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
                // The single picked label is wrapped as a list because QuestionBody takes a
                // selection list.
                val selected = listOfNotNull(picked.value)
                val otherAnswer = other.value; val otherVisible = otherOpen.value; val enabled = !sending.value
                // Tapping the selected label again clears it. Picking an option on a question gate
                // also closes and clears the custom text and attachments, so only one kind of
                // answer is sent. Typing non-blank text clears the option.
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
                        draftKey = composerKey,
                        attach = attach,
                        attachments = staged,
                    ),
                )
                // Shows the failure message set by send(); it is cleared at the start of the next
                // attempt.
                error.value?.let { Text(it, color = Seq1.red300, style = mono(10)) }
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The border turns amber once the first tap has armed the dismiss, as a cue
                    // that the next tap will act.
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
                        // Action gates always read NO REPLY NEEDED, since they dismiss on the
                        // first tap.
                        Text(
                            if (g.isAction) "NO REPLY NEEDED" else if (confirmDismiss.value) "TAP AGAIN TO DISMISS" else "DISMISS",
                            color = if (confirmDismiss.value) Seq1.amber400 else Seq1.display(0.6f),
                            style = mono(10, weight = androidx.compose.ui.text.font.FontWeight.Bold, letterSpacing = Track.widest),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Both the colour and the clickability follow ready, so the button looks and
                    // acts disabled until there is something to send.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.background(if (ready) Seq1.teal else Seq1.display(0.06f), RowShape)
                            .clickable(enabled = ready, role = Role.Button) { send() }.heightIn(min = 40.dp).padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (sending.value) "SENDING…" else "SEND", color = if (ready) Seq1.stone900 else Seq1.display(0.3f), style = mono(10, weight = androidx.compose.ui.text.font.FontWeight.Bold, letterSpacing = Track.widest)) }
                }
            }
        }
        // Details start collapsed, and the toggle only appears when there is detail text to
        // reveal.
        if (g.details.isNotBlank()) {
            Text(if (showDetails.value) "▾ DETAILS" else "▸ DETAILS", modifier = Modifier.clickable(role = Role.Button) { showDetails.value = !showDetails.value }.padding(vertical = 8.dp), color = Seq1.display(0.5f), style = mono(10, letterSpacing = Track.widest))
            if (showDetails.value) androidx.compose.foundation.text.selection.SelectionContainer { LinkedText(g.details, color = Seq1.display(0.7f), style = mono(12).copy(lineHeight = 17.sp)) }
        }
    }
}
