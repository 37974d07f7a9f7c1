/*
 * Shows a session's pending question or plan as a card docked over the bottom of the chat, and the
 * marker it leaves once answered. cardContent reads the state frame and AnsweredQuestions, drops
 * ids already answered, and hands the rest to QuestionCard. QuestionCard keeps its picks, plan
 * feedback and busy flag in local state, and every button goes through its submit helper. submit
 * records each outcome in AnsweredQuestions, and that list feeds back into cardContent, which then
 * hides the card. QuestionSplit lays the card over the content and reports the card's height so
 * the content can pad clear of it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.QuestionPick
import net.midevio.sessions.core.SessionsApi

/**
 * [content] fills the box and [card] is docked over its bottom edge; the card's measured height
 * goes to [onCardHeightPx], so the content can pad its end clear of it.
 */
@Composable
internal fun QuestionSplit(
    modifier: Modifier,
    card: @Composable () -> Unit,
    hasQuestion: Boolean,
    onCardHeightPx: (Int) -> Unit,
    content: @Composable () -> Unit,
) {
    // content is drawn first, so the docked card draws on top of it.
    Box(modifier) {
        content()
        if (hasQuestion) {
            // onSizeChanged fires on the first layout and on every later size change, so the
            // reported height follows a card that grows or shrinks as options are picked.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { onCardHeightPx(it.height) }) {
                card()
            }
        }
    }
}

/**
 * The session's pending question or plan from the state frame, as a card; nothing once it is
 * answered here (the frame drops it when the engine has the answer).
 */
@Composable
internal fun cardContent(vm: SessionsViewModel, session: String) {
    val frame by vm.state.collectAsStateWithLifecycle()
    val answered by AnsweredQuestions.items.collectAsStateWithLifecycle()
    // The elvis return covers three cases: no frame yet, no question for this session, or a
    // question whose id is already answered.
    val q = frame?.questions?.get(session)?.takeIf { it.id !in answered } ?: return
    // Keying on the id gives each new question a fresh busy flag, picks map and feedback; without
    // it, picks stored by index would carry over to the next question.
    key(q.id) { QuestionCard(vm.api, session, q) }
}

/**
 * A pending question: pick the options and SEND (POST /api/questions/answer), or a plan: APPROVE
 * or REVISE with what to change. IN TERMINAL releases it to be answered in the terminal itself.
 * Each outcome is marked in [AnsweredQuestions], which hides the card and puts a marker in the chat.
 */
@Composable
private fun QuestionCard(api: SessionsApi, session: String, q: PendingQuestion) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Picked option labels, by question index.
    val picks = remember { mutableStateMapOf<Int, List<String>>() }
    var feedback by remember { mutableStateOf("") }

    // Runs one request. A 404 or 409 means the question is gone (closed in the terminal or answered
    // elsewhere) and is marked so; other failures leave the card answerable.
    fun submit(summary: String, rows: List<Pair<String, String>>, call: suspend () -> Unit) {
        // busy is set before the launch, so a second tap in the same frame returns here and cannot
        // send a second request.
        if (busy) return
        busy = true
        scope.launch {
            try {
                call()
                // Reached only when the call returns without throwing.
                AnsweredQuestions.mark(q.id, session, summary, rows)
            } catch (e: ApiException) {
                // Every ApiException is passed to markClosed with its status; only statuses other
                // than 404 and 409 also show a toast.
                AnsweredQuestions.markClosed(q.id, session, e.status)
                if (e.status != 404 && e.status != 409) VoiceActions.showToast("Answer not sent: ${e.message}")
            } catch (e: Exception) {
                // Other exceptions only show a toast and mark nothing, so the card stays up and
                // can be answered again.
                VoiceActions.showToast("Answer not sent: ${e.message}")
            }
            busy = false
        }
    }

    Column(Modifier.fillMaxWidth().background(Seq1.stone900)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.teal(0.35f)))
        // The 360dp cap with its own scroll lets a long plan or a long option list scroll inside
        // the card, so the card never grows taller than that.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (q.isPlan) {
                Text("PLAN", color = Seq1.teal, style = mono(9, tracking = Track.widest))
                LinkedText(q.input.plan, mono(11).copy(lineHeight = 16.sp), Seq1.display(0.85f))
                // The decoration draws the placeholder only while feedback is empty and always
                // calls inner(), so the typed text and cursor still draw.
                BasicTextField(
                    feedback, { feedback = it },
                    Modifier.fillMaxWidth().tracksTextFocus().border(1.dp, Seq1.display(0.15f), r4).padding(horizontal = 10.dp, vertical = 8.dp),
                    textStyle = mono(11).copy(color = Seq1.display(0.92f)),
                    cursorBrush = SolidColor(Seq1.teal),
                    decorationBox = { inner ->
                        if (feedback.isEmpty()) Text("what to change…", color = Seq1.display(0.35f), style = mono(11))
                        inner()
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CardButton("APPROVE", !busy) { submit("Plan approved", emptyList()) { api.decidePlan(q.id, true) } }
                    CardButton("REVISE", !busy) {
                        // Feedback is trimmed first: "  shorter  " sends "shorter" and records the
                        // row Revise: shorter, while blank feedback sends null and records no row.
                        val f = feedback.trim()
                        submit("Revision requested", if (f.isEmpty()) emptyList() else listOf("Revise" to f)) {
                            api.decidePlan(q.id, false, f.ifEmpty { null })
                        }
                    }
                    // Uses the same submit path, so releasing the plan also marks it answered and
                    // hides the card.
                    CardButton("IN TERMINAL", !busy) {
                        submit("Answered in the terminal", emptyList()) { releasePlanQuestion(api, q) }
                    }
                }
            } else {
                val items = q.input.questions
                items.forEachIndexed { i, item ->
                    if (item.header.isNotEmpty()) {
                        Text(item.header.uppercase(), color = Seq1.teal, style = mono(9, tracking = Track.widest))
                    }
                    LinkedText(item.question, mono(12).copy(lineHeight = 17.sp), Seq1.display(0.92f))
                    item.options.forEach { o ->
                        val picked = picks[i].orEmpty()
                        val on = o.label in picked
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (on) Seq1.teal(0.14f) else Seq1.display(0.04f), r4)
                                .border(1.dp, if (on) Seq1.teal(0.6f) else Seq1.display(0.12f), r4)
                                .clickable(enabled = !busy, onClickLabel = o.label, role = Role.Checkbox) {
                                    // One pick per question unless it allows several.
                                    picks[i] = when {
                                        // Single-select replaces the list with the tapped label,
                                        // even one already on, so tapping again never clears it.
                                        !item.multiSelect -> listOf(o.label)
                                        // Multi-select toggles: with [A] picked, tapping B gives
                                        // [A, B] and then tapping A gives [B].
                                        on -> picked - o.label
                                        else -> picked + o.label
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            if (o.image_url.isNotEmpty()) OptionPicture(o.image_url, o.label)
                            Column(Modifier.weight(1f)) {
                                Text(o.label, color = Seq1.display(0.92f), style = mono(11, FontWeight.Bold))
                                if (o.description.isNotEmpty()) {
                                    Text(o.description, color = Seq1.display(0.55f), style = mono(10))
                                }
                            }
                        }
                    }
                }
                // Every question needs a pick before the answers go.
                val ready = items.isNotEmpty() && items.indices.all { picks[it].orEmpty().isNotEmpty() }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // SEND stays disabled until ready: at least one question, and a pick for each.
                    CardButton("SEND", ready && !busy) {
                        // Each row is labelled with the header, or the question text when there is
                        // no header; header Colour with picks Red and Blue gives Colour: Red,
                        // Blue.
                        val rows = items.mapIndexed { i, item -> item.header.ifEmpty { item.question } to picks[i].orEmpty().joinToString(", ") }
                        // Answers are keyed by question text, so toMap keeps only the last of two
                        // questions with identical text.
                        val answers = items.mapIndexed { i, item -> item.question to QuestionPick(picks[i].orEmpty()) }.toMap()
                        // The summary joins the row values with "; ", e.g. "Red, Blue; Yes".
                        submit(rows.joinToString("; ") { it.second }, rows) { api.answerQuestion(q.id, answers) }
                    }
                    // Available even before any pick; it releases the question to the terminal
                    // rather than sending answers.
                    CardButton("IN TERMINAL", !busy) {
                        submit("Answered in the terminal", emptyList()) { releaseCardQuestion(api, q) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CardButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, clickable ignores taps and the dimmed border and text show that.
    Text(
        label,
        color = if (enabled) Seq1.teal else Seq1.display(0.3f),
        style = mono(10, FontWeight.Bold, Track.widest),
        modifier = Modifier
            .border(1.dp, if (enabled) Seq1.teal(0.6f) else Seq1.display(0.15f), r4)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/** The marker an answered question leaves in the chat: when, and what was answered. */
@Composable
internal fun AnsweredCard(a: AnsweredQuestions.Answered) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(Seq1.display(0.04f), r4)
            .border(1.dp, Seq1.display(0.10f), r4)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The header line shows when the answer was recorded, formatted by clockTime from a.at.
        Text("ANSWERED · ${clockTime(a.at)}", color = Seq1.teal, style = mono(9, tracking = Track.widest))
        // The summary appears only when there are no rows, and not at all when it is null; with
        // rows, each row is shown instead.
        if (a.rows.isEmpty()) {
            a.summary?.let { Text(it, color = Seq1.display(0.8f), style = mono(11)) }
        }
        a.rows.forEach { (label, value) ->
            Text("$label: $value", color = Seq1.display(0.8f), style = mono(11))
        }
    }
}
