/*
 * Shows one blocked-aircraft gate as a scrolling card with its text, one photo card per image and
 * the DISMISS and SEND buttons. The approved set, the sending flag, the error text and the dismiss
 * confirmation all live in PhotoReviewDetail and are keyed on the gate id. Each PhotoCard reports
 * a choice through onChoose, which adds or removes that image id from the set. send() then
 * launches one answerGate call, with either dismiss = true or the decisions from PhotoReviewRules.
 * On success it cleans up locally and reloads the gates; on failure it maps the HTTP status to a
 * message and keeps the choices.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptics
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateImage

/**
 * PhotoShape outlines each photo card; ToggleShape is shared by the choice toggles and both action
 * buttons.
 */
private val PhotoShape = RoundedCornerShape(12.dp)
private val ToggleShape = RoundedCornerShape(10.dp)

/** Photo review for a blocked-aircraft gate: each photo is shown inline with
 *  its own KEEP BLOCKED / APPROVE choice, and the choices are sent back as
 *  gate decisions. The gate can also be dismissed without answering. */
@Composable
fun PhotoReviewDetail(
    vm: SessionsViewModel,
    g: Gate,
    now: Long,
    modifier: Modifier,
    onDone: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the card leaves composition, which
    // also cancels any answerGate call still in flight.
    val scope = rememberCoroutineScope()

    // Ids of the images the user chose to approve.
    val approved = remember(g.id) { mutableStateOf(setOf<String>()) }
    // These states are keyed on g.id, so showing a different gate starts over with no approvals,
    // no error and no armed dismiss.
    val sending = remember(g.id) { mutableStateOf(false) }
    val error = remember(g.id) { mutableStateOf<String?>(null) }
    val confirmDismiss = remember(g.id) { mutableStateOf(false) }

    // ready only gates SEND: it is false while a request is in flight or when the gate has no
    // images, and dismissing does not check it.
    val ready = !sending.value && g.images.isNotEmpty()

    // Sends at most one request at a time; on failure sending is cleared, so the same call can be
    // repeated with the current choices.
    fun send(dismiss: Boolean) {
        // This blocks a second tap from starting a duplicate request before the first finishes.
        if (sending.value) return
        // Dismissing skips the ready check, so a gate with no images can still be dismissed.
        if (!dismiss && !ready) return
        sending.value = true
        // The previous error is cleared so a retry does not show a stale message while it is
        // running.
        error.value = null
        scope.launch {
            try {
                if (dismiss) {
                    vm.api.answerGate(g.id, null, null, dismiss = true)
                } else {
                    // Decisions are taken from the full image list and the approved set as they
                    // stand when SEND is tapped.
                    val decisions = PhotoReviewRules.decisions(g.images, approved.value)
                    vm.api.answerGate(g.id, null, null, photos = decisions)
                }
                // Success order: haptic, removal from GatesStore, toast, onDone, and only then
                // refreshGates.
                Haptics.success()
                GatesStore.remove(g.id)
                VoiceActions.showToast(
                    if (dismiss) "Dismissed in ${g.label}"
                    else "Photo review sent: ${PhotoReviewRules.summary(g.images, approved.value)}",
                )
                onDone()
                vm.refreshGates()
            } catch (e: ApiException) {
                Haptics.error()
                // For example, status 409 shows "Already answered on another device." and status
                // 500 falls through to "Could not send (500)". The approved set is never cleared
                // on failure, which keeps the "choices are kept" promise true.
                error.value = when (e.status) {
                    404 -> "This gate is no longer open."
                    409 -> "Already answered on another device."
                    502 -> "Villiers could not be reached. Your choices are kept: tap SEND to try again."
                    else -> "Could not send (${e.status}). Try again."
                }
                // A refresh runs only for 404 and 409, where the gate is gone or already answered
                // elsewhere; other statuses leave the gate list as it is.
                if (e.status == 404 || e.status == 409) vm.refreshGates()
                sending.value = false
            } catch (e: Exception) {
                error.value = "Could not reach the server after several tries. Your choices are kept: tap SEND to try again."
                sending.value = false
            }
        }
    }

    // The column scrolls because a gate with several photos can be taller than the screen.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SystemBadge(g.label, 26)
            Spacer(Modifier.width(8.dp))
            Text(
                text = g.label.uppercase(),
                color = Seq1.display(0.6f),
                style = mono(10, tracking = Track.widest),
                modifier = Modifier.weight(1f),
            )
            if (g.urgent) {
                Text("URGENT", color = Seq1.amber400, style = mono(9, FontWeight.Bold, Track.widest))
            }
            Spacer(Modifier.width(8.dp))
            // The waiting time is computed from raised_ms against the now passed in by the caller,
            // so it only changes when the caller recomposes with a new now.
            Text(GateRules.waited(g.raised_ms, now), color = Seq1.display(0.35f), style = mono(9, tracking = Track.widest))
        }
        // Headline, description and question are each optional; a blank field takes no space.
        if (g.headline.isNotBlank()) {
            Text(g.headline, color = Seq1.display(0.95f), style = mono(15, FontWeight.Bold).copy(lineHeight = 21.sp))
        }
        if (g.what_happened.isNotBlank()) {
            Text(g.what_happened, color = Seq1.display(0.7f), style = mono(11).copy(lineHeight = 17.sp))
        }
        if (g.question.isNotBlank()) {
            Text(g.question, color = Seq1.display(0.9f), style = mono(12, FontWeight.SemiBold).copy(lineHeight = 17.sp))
        }

        // Toggles rebuild the set immutably. For example, with {a}, approving b gives {a, b}, then
        // KEEP BLOCKED on a gives {b}. Removing an id that is not in the set leaves the set
        // unchanged.
        g.images.forEach { img ->
            PhotoCard(
                img = img,
                approved = approved.value.contains(img.id),
                enabled = !sending.value,
                onChoose = { approve ->
                    Haptics.light()
                    approved.value = if (approve) approved.value + img.id else approved.value - img.id
                },
            )
        }

        // The summary uses the same PhotoReviewRules.summary text as the success toast.
        if (g.images.isNotEmpty()) {
            Text(
                PhotoReviewRules.summary(g.images, approved.value),
                color = Seq1.display(0.5f),
                style = mono(10, tracking = Track.widest),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.End,
            )
        }
        error.value?.let { Text(it, color = Seq1.red300, style = mono(10)) }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The border turns amber while a dismiss is armed, to show that the next tap will send
            // it.
            Box(
                Modifier.border(1.dp, if (confirmDismiss.value) Seq1.amber400.copy(alpha = .6f) else Seq1.display(.2f), ToggleShape)
                    .clickable(enabled = !sending.value, onClickLabel = "Dismiss this review without answering", role = Role.Button) {
                        // Two-step dismiss: when there are images, the first tap only arms the
                        // confirmation and the second tap sends. With no images, one tap sends at
                        // once. Once armed, the confirmation stays armed for this gate.
                        if (g.images.isNotEmpty() && !confirmDismiss.value) confirmDismiss.value = true else send(dismiss = true)
                    }
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (confirmDismiss.value) "TAP AGAIN TO DISMISS" else "DISMISS",
                    color = if (confirmDismiss.value) Seq1.amber400 else Seq1.display(.6f),
                    style = mono(10, FontWeight.Bold, Track.widest),
                )
            }
            // SEND is shown only when there are photos to decide on; otherwise DISMISS is the only
            // action.
            if (g.images.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.background(if (ready) Seq1.teal else Seq1.display(.06f), ToggleShape)
                        .clickable(enabled = ready, role = Role.Button) { send(dismiss = false) }
                        .heightIn(min = 40.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (sending.value) "SENDING…" else "SEND",
                        color = if (ready) Seq1.stone900 else Seq1.display(.3f),
                        style = mono(10, FontWeight.Bold, Track.widest),
                    )
                }
            }
        }
    }
}

@Composable
private fun PhotoCard(img: GateImage, approved: Boolean, enabled: Boolean, onChoose: (Boolean) -> Unit) {
    // The bitmap is null until it has loaded, and the placeholder box is shown until then.
    val bitmap = rememberChatBitmap(img.url)
    Column(
        Modifier.fillMaxWidth()
            .background(Seq1.display(.03f), PhotoShape)
            .border(1.dp, if (approved) Seq1.teal.copy(alpha = .6f) else Seq1.display(.10f), PhotoShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (bitmap != null) {
            // coerceAtLeast(1) prevents a divide by zero. A 1200×800 photo gives 1.5. A 100×1000
            // photo gives 0.1, which is clamped to 0.3, and 4.0 is the upper clamp. The height is
            // also capped at 360 dp.
            val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
            Image(
                bitmap = bitmap,
                contentDescription = img.caption.ifBlank { "Blocked aircraft photo" },
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .aspectRatio(aspect.coerceIn(0.3f, 4f))
                    .clip(RoundedCornerShape(8.dp)),
            )
        } else {
            Box(
                Modifier.fillMaxWidth().heightIn(min = 140.dp)
                    .background(Seq1.display(.05f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("Loading photo…", color = Seq1.display(.4f), style = mono(10))
            }
        }
        if (img.caption.isNotBlank()) {
            Text(img.caption, color = Seq1.display(.65f), style = mono(10).copy(lineHeight = 15.sp))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // KEEP BLOCKED is selected whenever the id is not in the approved set, so it is the
            // starting state for every photo.
            Toggle(
                label = "KEEP BLOCKED",
                selected = !approved,
                onClick = { onChoose(false) },
                enabled = enabled,
                modifier = Modifier.weight(1f),
            )
            // When can_approve is false there is no APPROVE toggle, so this card can never add
            // that image id to the set.
            if (img.can_approve) {
                Toggle(
                    label = "APPROVE",
                    selected = approved,
                    onClick = { onChoose(true) },
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Text(
                    "Cannot be restored automatically",
                    color = Seq1.display(.4f),
                    style = mono(9),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).padding(top = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun Toggle(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The toggles carry the RadioButton role because each pair holds exactly one selected choice.
    // Tapping the option that is already selected sends the same value again, and adding or
    // removing that id changes nothing.
    Box(
        modifier.background(if (selected) Seq1.teal.copy(alpha = .15f) else Seq1.display(.02f), ToggleShape)
            .border(1.dp, if (selected) Seq1.teal else Seq1.display(.15f), ToggleShape)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Seq1.teal else Seq1.display(.55f),
            style = mono(10, FontWeight.Bold, Track.widest),
        )
    }
}
