package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel

// --- pure seams ---

/** Minimum length of an act reason, after trimming. */
const val ACT_REASON_MIN = 10

/** Map an acting-start failure to one readable line. Pure. */
fun actProblem(e: Throwable): String {
    // A null message falls through to the last branch as "Could not start: no answer". The checks
    // run in order and the first substring match wins.
    val m = e.message ?: "no answer"
    return when {
        m.contains("already_acting") -> "You are already acting as them."
        m.contains("reason_required") -> "Say why, in at least $ACT_REASON_MIN characters."
        m.contains("view_ended") -> "This view has ended."
        else -> "Could not start: $m"
    }
}

/** A whole-second readout for the acting countdown. Pure. */
fun countdown(untilSecs: Long, nowSecs: Long): String {
    // Negative time left is clamped to zero, so an expired time shows "0:00". For example, 125
    // seconds left gives "2:05".
    val left = (untilSecs - nowSecs).coerceAtLeast(0)
    return "%d:%02d".format(left / 60, left % 60)
}

/** The pill's short text: preview / support / "Acting - <countdown>". Pure. */
fun pillText(a: ViewAs.Active, nowSecs: Long): String =
    if (a.acting(nowSecs)) "Acting · ${countdown(a.actUntil, nowSecs)}"
    else if (a.mode == "support") "Support" else "Preview"

/** The mode line shown in the sheet. Pure. */
fun modeWords(a: ViewAs.Active, nowSecs: Long): String = when {
    // Acting is checked before the mode, so a support view that is acting shows the acting line.
    a.acting(nowSecs) ->
        "Acting as them · ${countdown(a.actUntil, nowSecs)} left · every action is logged"
    a.mode == "support" -> "Support · their own space, read-only"
    else -> "Preview · your box, through their access, read-only"
}

/**
 * The owner root, rebuilt whenever the view-as epoch changes, with the view-as
 * overlay on top.
 */
@Composable
fun RootScreen(app: AppHost) {
    val epoch by ViewAs.epoch.collectAsState()
    // The view model lives in the window's store, so it outlasts a re-rooting.
    val vm = viewModel { SessionsViewModel(app) }
    // Changing the epoch throws away the owner root's composed state and builds it fresh.
    key(epoch) { OwnerRootScreen(vm, app) }
    ViewAsHost(app)
}

@Composable
fun ViewAsHost(app: AppHost) {
    val v by ViewAs.state.collectAsState()
    // With no active view, nothing is drawn over the owner root.
    val active = v ?: return
    val scope = rememberCoroutineScope()
    // Seconds, to match expiresAt and actUntil. Keyed on viewId, so a new view starts from the
    // current time.
    var now by remember(active.viewId) { mutableStateOf(System.currentTimeMillis() / 1000) }

    // Tick for the countdown and go back once the view expires.
    LaunchedEffect(active.viewId) {
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis() / 1000
            // The loop stops after going back, so back is called only once for this view.
            if (now >= active.expiresAt) {
                ViewAs.back(app)
                break
            }
        }
    }
    // drop back to preview when an act expires
    LaunchedEffect(active.actUntil, now) {
        // An actUntil of 0 means not acting. Because `now` is a key, this check reruns on every
        // tick.
        if (active.actUntil != 0L && active.actUntil <= now) {
            // Only the act is cleared. The view itself stays open until it expires.
            ViewAs.state.value = ViewAs.state.value?.withAct(0)
        }
    }
    // system Back comes out of the other user's view
    PlatformBackHandler { scope.launch { ViewAs.back(app) } }

    Box(Modifier.fillMaxSize().background(Seq1.stone900).testTag("view-as-host")) {
        // Keyed on viewId so a new view rebuilds the principal root.
        key(active.viewId) {
            PrincipalRoot(app, { scope.launch { ViewAs.back(app) } }, true)
        }
        // a faint coloured edge so the operator never forgets whose box this is
        Box(
            Modifier.fillMaxSize().border(1.dp, active.colour(now).copy(alpha = 0.55f))
                .testTag("view-as-edge"),
        )
        ViewAsPill(app, active, now)
    }
}

@Composable
private fun BoxScope.ViewAsPill(app: AppHost, v: ViewAs.Active, now: Long) {
    val scope = rememberCoroutineScope()
    // These are keyed on viewId, so a new view opens with the sheet closed, the confirm step off
    // and the reason empty.
    var sheet by remember(v.viewId) { mutableStateOf(false) }
    var confirmAct by remember(v.viewId) { mutableStateOf(false) }
    var reason by remember(v.viewId) { mutableStateOf("") }
    var problem by remember(v.viewId) { mutableStateOf("") }
    var busy by remember(v.viewId) { mutableStateOf(false) }
    // Not keyed on viewId, so the dragged position carries over to the next view.
    var drag by remember { mutableStateOf(IntOffset.Zero) }
    val c = v.colour(now)
    // This is the label up to its first space. A label without a space is used whole, and a blank
    // one becomes "them".
    val first = v.label.substringBefore(' ').ifBlank { "them" }

    Box(
        Modifier.align(Alignment.BottomStart).navigationBarsPadding()
            .padding(start = 14.dp, bottom = 18.dp)
            .offset { drag }
            // the pill can be dragged out of the way
            .pointerInput(Unit) { detectDragGestures { ch, d -> ch.consume(); drag += IntOffset(d.x.toInt(), d.y.toInt()) } }
            .border(2.dp, c, RoundedCornerShape(24.dp))
            .background(Seq1.stone950, RoundedCornerShape(24.dp))
            .combinedClickable(
                onClick = { sheet = true },
                onLongClick = { scope.launch { ViewAs.back(app) } }, // one-hand fail-safe
            )
            .padding(start = 5.dp, end = 12.dp, top = 5.dp, bottom = 5.dp)
            // Screen readers hear whose view this is and what tap and hold do.
            .semantics {
                contentDescription = "Viewing as ${v.label}. Tap for options, hold to go back to you."
            }
            .testTag("view-as-pill"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(26.dp).background(c, CircleShape), Alignment.Center) {
                Text(v.initials, Modifier.testTag("view-as-initials"), color = Seq1.stone950,
                    style = mono(10, FontWeight.Bold))
            }
            Text(pillText(v, now), Modifier.testTag("view-as-pill-text"), color = c,
                style = mono(11, FontWeight.Bold))
        }
    }

    // the other-user sheet
    if (sheet) {
        // scrim; a tap outside dismisses
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickable { sheet = false; confirmAct = false }
            .testTag("view-as-scrim"))

        Column(
            Modifier.align(Alignment.BottomCenter).widthIn(max = 520.dp).fillMaxWidth()
                .navigationBarsPadding()
                .background(Seq1.stone900, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .border(1.dp, c.copy(alpha = 0.6f), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(enabled = false) {} // a disabled click target over the scrim
                .padding(16.dp).testTag("view-as-sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Viewing as ${v.label}", Modifier.testTag("view-as-title"),
                color = Seq1.display(0.9f), style = mono(13, FontWeight.Bold))
            Text(modeWords(v, now), Modifier.testTag("view-as-mode"), color = c, style = mono(11))

            // The confirm step replaces the normal sheet contents rather than adding to them.
            if (!confirmAct) {
                PButton("← BACK TO ME", "view-as-back", colour = Seq1.teal) { sheet = false; scope.launch { ViewAs.back(app) } }
                // The act button is hidden while an act is running.
                if (!v.acting(now)) {
                    val label = "ACT AS ${first.uppercase()}…"
                    PButton(label, "view-as-act", colour = ViewAs.ACTING) {
                        confirmAct = true; problem = ""
                    }
                }
                Text("Tip: hold the pill to go straight back.", color = Seq1.display(0.45f), style = mono(10))
            } else {
                Text("Act as $first?", color = Seq1.display(0.9f), style = mono(13, FontWeight.Bold))
                Text(
                    "You will be able to send and close chats as $first. It is logged with your reason, " +
                        "and ends after 15 minutes or when you go back.",
                    color = Seq1.display(0.7f), style = mono(11),
                )
                PField(reason, { reason = it }, "Reason, e.g. they asked me to fix a stuck chat", "view-as-reason")
                // the last start failure, as one specific line
                if (problem.isNotBlank()) {
                    Text(problem, Modifier.testTag("view-as-problem"), color = Seq1.amber300, style = mono(11))
                }
                PButton("ACT AS ${first.uppercase()}", "view-as-act-confirm",
                    enabled = !busy && reason.trim().length >= ACT_REASON_MIN, colour = ViewAs.ACTING) {
                    busy = true
                    scope.launch {
                        // A null result means the act window opened. On failure the sheet stays on
                        // the confirm step with the reason kept, so the operator can correct it and
                        // retry.
                        val p = ViewAs.act(app, reason)
                        busy = false // cleared in every terminal state
                        if (p == null) { confirmAct = false; sheet = false; problem = "" } else problem = p
                    }
                }
                // This leaves the confirm step but keeps the sheet open.
                PButton("STAY READ-ONLY", "view-as-stay", colour = Seq1.display(0.6f)) { confirmAct = false; problem = "" }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
