/*
 * Draws one session's card in the list, plus the action bar beneath it. Colours come from the
 * selected, member and isNew flags and from the session's tone. The title, lamp and badges read
 * the StateFrame and the view model's clock, and every cell reports back through a
 * SessionsViewModel call. A pointer pass records the held Ctrl, Meta and Shift keys before the
 * card's click reads them, which decides between a pane toggle and a plain select. The close cell
 * pairs the view model's CloseStage taps with its own hold gesture, and local flags keep the tap
 * that follows a hold from counting.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptics
import net.midevio.kit.ui.Jet
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.ModelBadge
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.kit.ui.r4
import net.midevio.kit.ui.warmBreathe
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.StateFrame

private const val CLOSE_RESET_HOLD_MS = 3000L
private const val CLOSE_POST_HOLD_QUIET_MS = 800L

/**
 * Card for one session: a header row with title, badges, status lamp and age,
 * the original name when a label replaces it, a task or heal badge, and the
 * action bar.
 */
@Composable
fun SessionCard(
    vm: SessionsViewModel,
    s: SessionEntry,
    frame: StateFrame,
    selected: Boolean,
    isNew: Boolean,
    connected: Boolean,
    heal: HealTaskInfo?,
    closeStage: CloseStage?,
    forcedIdle: Boolean,
    dictation: Pair<String, DictatePhase>?,
    onDictate: (name: String) -> Unit,
    member: Boolean = false,
    paneNumber: Int? = null,
) {
    // Null when the frame has no task for this session; that decides both the tone below and which
    // badge the card shows.
    val task = frame.taskFor(s.name)
    val tone = toneFor(s, task != null)
    val customName = frame.labels[s.name]
    // A pulse only runs for new cards; every other card gets a steady 1, which the border formula
    // below never reads because its isNew branch is skipped.
    val glow = if (isNew) pulseAlpha(1100, 0.55f) else 1f

    // Overwritten by the pointer loop on each pointer event, so they hold the keys pressed at the
    // latest event before the click fires.
    var pickModifier by remember { mutableStateOf(false) }
    var pickTerminal by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Selected first, then pane member (dimmed selection tint), then
            // the new-card teal, then the tone's own background.
            .background(
                when {
                    selected -> tone.bgSelected
                    // Member cards keep the selected tint at 60% of its alpha, so a selected alpha
                    // of 0.2 becomes 0.12.
                    member -> tone.bgSelected.copy(alpha = tone.bgSelected.alpha * 0.6f)
                    isNew -> Seq1.teal(0.05f)
                    else -> tone.bg
                },
                R4
            )
            .border(
                1.dp,
                when {
                    // Border alpha follows the glow: a glow of 1 gives 0.9 and a glow of 0.55
                    // gives 0.675, so it never drops below 0.4.
                    isNew -> Seq1.teal.copy(0.5f * glow + 0.4f)
                    selected -> tone.borderSelected
                    member -> tone.borderSelected.copy(alpha = tone.borderSelected.alpha * 0.6f)
                    else -> tone.border
                },
                R4
            )
            // Records the keyboard modifiers held with the pointer so the
            // click below can tell a modifier-click from a plain one.
            .pointerInput(Unit) {
                // Waits on every pointer event, hovers and moves included, and never consumes one,
                // so the click handler below still gets the press.
                awaitPointerEventScope {
                    while (true) {
                        val keys = awaitPointerEvent().keyboardModifiers
                        pickModifier = keys.isCtrlPressed || keys.isMetaPressed
                        pickTerminal = keys.isShiftPressed
                    }
                }
            }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // The flags read here are the ones recorded by the pointer loop for this same
                // press.
                onCardClick(vm, s, pickModifier, pickTerminal)
            }
            .padding(14.dp)
    ) {
        // Header row: pane number or bullet, title, badges, status lamp, age.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (paneNumber != null) {
                // The card's pane number; teal on the selected card.
                Text(
                    paneNumber.toString(), color = if (selected) Seq1.teal else Seq1.display(0.45f),
                    style = mono(11),
                )
            } else {
                // Quiet bullet when the card has no pane number.
                Text("›", color = Seq1.display(0.3f), style = mono(11))
            }
            Spacer(Modifier.width(6.dp))
            // The title takes all leftover width, so badges, lamp and age keep their size and a
            // long title is cut with an ellipsis.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                CardTitle(vm, s, customName)
            }
            Spacer(Modifier.width(8.dp))
            NewBadge(isNew)
            // Model badge when the model has a known colour; otherwise a
            // harness tag for human sessions.
            val model = frame.models[s.name]
            // A model with no known colour falls through to the harness tag, and only when the
            // session name counts as human; otherwise nothing is shown.
            if (model != null && Seq1.modelColour(model) != null) {
                ModelBadge(model)
            } else if (SessionRules.isHuman(s.name)) {
                HarnessTag(s)
            }
            Spacer(Modifier.width(10.dp))
            StatusLamp(vm, s, frame, connected, forcedIdle, dictation)
            // The clock is collected here so the age label recomposes on each tick without the
            // rest of the card re-reading it.
            val now by vm.clock.collectAsStateWithLifecycle()
            // Fixed width so the lamps down the list stack on one column —
            // "2h ago" must not shove its own dot around.
            val ta = SessionRules.timeAgo(s.created, now)
            Text(ta, modifier = Modifier.width(56.dp).padding(start = 8.dp), color = Seq1.display(0.3f), style = mono(10), textAlign = TextAlign.End, maxLines = 1)
        }
        /* Original session name, shown only when a custom label replaces it
         * (heal- and pasn- names excepted). Hidden by alpha rather than
         * removed, so the card keeps its height either way. */
        val showOriginal = customName != null && customName != s.name &&
            !s.name.startsWith("heal-") && !s.name.startsWith("pasn-")
        // The text is always laid out, even when customName is null, so every card keeps the same
        // height.
        Text(
            s.name,
            modifier = Modifier
                .padding(start = 16.dp)
                .alpha(if (showOriginal) 1f else 0f),
            color = Seq1.display(0.3f), style = mono(9),
        )
        // Linked task badge, uppercased, in teal.
        if (task != null) {
            // Task info takes priority: a heal- session with a linked task shows the task badge
            // and never the heal one.
            TaskBadge(
                "${task.task_system}:${task.task_id}".uppercase(),
                Seq1.teal, uppercase = true,
            )
        } else if (heal != null && s.name.startsWith("heal-")) {
            // Heal notification badge for heal-* sessions, in amber.
            TaskBadge("${heal.system}: ${heal.title}", Seq1.amber400, uppercase = false, amber = true)
        }
        // Per-card actions, driven by the close stage and dictation state.
        ActionBar(vm, s, closeStage, dictation, onDictate)
    }
}

/**
 * Shows the session's title and switches to an inline rename field when the title is tapped; heal-
 * and pasn- sessions can't be renamed because their title gets no click handler.
 */
@Composable
private fun CardTitle(vm: SessionsViewModel, s: SessionEntry, label: String?) {
    val display = SessionRules.title(s, label)
    val spinning = s.name.startsWith("heal-") || s.name.startsWith("pasn-")
    // Keyed on the session name, so if this slot is reused for another session an edit in progress
    // is dropped rather than moved to it.
    var editing by remember(s.name) { mutableStateOf(false) }
    if (editing) {
        // Starts from the current label, or from the raw name when there is none, and is created
        // again on each new edit.
        var text by remember { mutableStateOf(label ?: s.name) }
        val focus = remember { FocusRequester() }
        // The field reports unfocused before the focus request lands; without this flag that first
        // event would save and close the edit at once.
        var hadFocus by remember { mutableStateOf(false) }
        val style = mono(12, FontWeight.Bold, Track.wide).copy(color = Seq1.display)
        // Edits are saved on Done or when focus is lost after being held, and discarded on Escape.
        // Text that is blank once trimmed sets the label back to the session's name (the view
        // model's rename does that).
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            textStyle = style,
            cursorBrush = SolidColor(Seq1.teal),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                editing = false
                val next = text.trim()
                vm.rename(s.name, next)
            }),
            modifier = Modifier.tracksTextFocus().fillMaxWidth().focusRequester(focus).onFocusChanged { f ->
                if (f.isFocused) hadFocus = true
                // Only while still editing: Done and Escape end the edit first, and the field's
                // focus loss as it leaves must not send (or resend) the text.
                else if (hadFocus && editing) { editing = false; vm.rename(s.name, text.trim()) }
            }.onPreviewKeyEvent { ev ->
                if (ev.key == Key.Escape) { editing = false; true } else false
            }
        )
        // Runs once per edit because the field enters composition with each new edit.
        LaunchedEffect(Unit) { focus.requestFocus() }
    } else {
        Text(
            text = display,
            style = mono(12, FontWeight.Bold, Track.wide),
            color = titleColour(s),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = if (spinning) Modifier else Modifier.clickable { editing = true }
        )
    }
}

@Composable
private fun NewBadge(isNew: Boolean) {
    // Only the fade-out has a fixed 300 ms tween; the fade-in uses the default spec.
    AnimatedVisibility(isNew, enter = fadeIn(), exit = fadeOut(tween(300))) {
        Column {
            Spacer(Modifier.width(5.dp))
            val c = Seq1.teal400
            Box(
                Modifier.background(c.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            ) {
                Text("new", color = c, fontFamily = Jet, fontSize = 8.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Picks one lamp by priority: this session's dictation phase, then a sustained disconnect, then
 * working, blocked and finally idle.
 */
@Composable
private fun StatusLamp(
    vm: SessionsViewModel,
    s: SessionEntry, frame: StateFrame, connected: Boolean, forcedIdle: Boolean,
    dictation: Pair<String, DictatePhase>?,
) {
    // Don't flash "not connected" on transient disconnects: it shows only
    // after a sustained (~1.5 s) disconnect.
    var showDisconnected by remember { mutableStateOf(false) }
    // Keyed on connected, so reconnecting within 1500 ms cancels the pending delay and the
    // disconnected lamp never shows.
    LaunchedEffect(connected) {
        if (connected) showDisconnected = false else { delay(1500); showDisconnected = true }
    }
    // Dictation for this session takes over the lamp.
    val dp = dictation?.takeIf { it.first == s.name }?.second
    // A dictation running for a different session has dp null and leaves this lamp on its usual
    // states.
    when {
        dp == DictatePhase.RECORDING -> Lamp(Seq1.amber400, warmBreathe(), label = "recording")
        dp == DictatePhase.BUSY -> Lamp(Seq1.green400, pulseAlpha(500), label = "sending dictation")
        dp == DictatePhase.ERROR -> Lamp(Seq1.red400, pulseAlpha(400), spike = true, label = "dictation failed")
        showDisconnected -> Lamp(Seq1.amber400, pulseAlpha(), spike = true, rays = true, label = "not connected")
        // A working lamp sits in a 6 dp clickable box so a tap can force the session idle; once
        // forcedIdle is set, the card drops to the blocked or idle lamp.
        frame.isWorking(s.name) && !forcedIdle -> Box(Modifier.size(6.dp).clickable(onClickLabel = "Force idle") { vm.forceIdle(s.name) }) {
            Lamp(Seq1.teal, pulseAlpha(), label = "working")
        }
        // Checked only when the session isn't shown as working, so a session that is both working
        // and blocked shows the working lamp.
        frame.isBlocked(s.name) -> Lamp(Seq1.amber400, rays = true, label = "waiting for you")
        else -> Lamp(Seq1.teal, filled = true, label = "idle")
    }
}

// Small badge for a session's task: a tinted, bordered row with a coloured
// dot and a single-line monospaced label.
@Composable
private fun TaskBadge(
  text: String,
  accent: Color,
  uppercase: Boolean,
  amber: Boolean = false,
) {
  // The accent colour sets every part: background at 5%, border at 30%, dot at 60% and text at 70%
  // alpha.
  Row(
    modifier =
      Modifier.padding(top = 6.dp)
        .fillMaxWidth()
        .background(accent.copy(alpha = 0.05f), R4)
        .border(1.dp, accent.copy(alpha = 0.3f), R4)
        .padding(horizontal = 8.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier
        .size(4.dp)
        .background(accent.copy(alpha = 0.6f), CircleShape)
    )
    Spacer(Modifier.width(4.dp))
    // Locale.ROOT keeps the uppercasing the same whatever the device's language.
    Text(
      text = if (uppercase) text.uppercase(Locale.ROOT) else text,
      style =
        mono(
          9,
          tracking = if (amber) Track.wide else Track.widest,
        ),
      color = accent.copy(alpha = 0.7f),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

// Bottom row of a session card: chat/dictate or terminal cell, optional login and
// rate-limit cells, then mosh and close, separated by thin dividers.
@Composable
private fun ActionBar(
    vm: SessionsViewModel,
    s: SessionEntry,
    closeStage: CloseStage?,
    dictation: Pair<String, DictatePhase>?,
    onDictate: (String) -> Unit,
) {
    // One colour is shared by the outer border and every divider, so they always match.
    val divider = Seq1.display(0.08f)
    // IntrinsicSize.Min gives the row the height of its tallest cell, which the dividers'
    // fillMaxHeight needs to span the full bar.
    Row(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .border(1.dp, divider, r4),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only names that pass isClaudeN get the CHAT and DICTATE pair; all other sessions get one
        // TERM cell in their place.
        val human = SessionRules.isClaudeN(s.name)
        if (human) ChatHoldCell(vm, s) else Cell(Ic.terminal, "TERM", Seq1.teal(0.6f)) { vm.openTerminal(s.name) }
        if (human) {
            Div(divider)
            DictateCell(s, dictation, onDictate)
        }
        // Each optional cell grows and shrinks sideways so the cells next to it slide over rather
        // than jump.
        AnimatedVisibility(
            visible = s.loginUrl != null,
            enter = expandHorizontally() + fadeIn(),
            exit = shrinkHorizontally() + fadeOut(),
        ) {
            Div(divider)
            // The URI handler is captured here because the click lambda is not a composable and
            // cannot read composition locals.
            val uriHandler = LocalUriHandler.current
            // loginUrl is read again at click time, so a URL cleared after the cell appeared opens
            // nothing.
            Cell(Ic.key, "LOGIN", Seq1.teal(0.85f)) {
                Haptics.success(); s.loginUrl?.let { uriHandler.openUri(it) }
            }
        }
        // LIMIT and WAKE both follow rateLimited, so they always appear and vanish together.
        AnimatedVisibility(
            visible = s.rateLimited,
            enter = expandHorizontally() + fadeIn(),
            exit = shrinkHorizontally() + fadeOut(),
        ) {
            Div(divider)
            Cell(Ic.clock, "LIMIT", Seq1.ERR) { Haptics.success(); vm.openRateLimit() }
        }
        // A rate-limited card also offers WAKE: the relay dispatches a wake to every session.
        AnimatedVisibility(
            visible = s.rateLimited,
            enter = expandHorizontally() + fadeIn(),
            exit = shrinkHorizontally() + fadeOut(),
        ) { WakeAllRow(divider, vm) }
        // MOSH and CLOSE are always present, each behind its own divider.
        Div(divider)
        MoshCell(vm, s)
        Div(divider)
        CloseCell(vm, s, closeStage)
    }
}

/**
 * A 1 dp vertical line; it spans the bar only because the parent row sets an intrinsic height.
 */
@Composable
fun Div(c: Color) =
    Box(Modifier.width(1.dp).fillMaxHeight().background(c))

// Wake-all cell of the action bar, behind a divider; shows SENT after a successful wake.
@Composable
private fun AnimatedVisibilityScope.WakeAllRow(
    divider: Color,
    vm: SessionsViewModel,
) {
    // Its own row, so its divider and cell animate in and out as one unit.
    Row(Modifier.fillMaxHeight()) {
        Div(divider)
        // Remembered inside the AnimatedVisibility content, so the flag is dropped whenever that
        // content leaves composition and WAKE shows again on the next rate limit.
        var sent by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // A fixed 72 dp width in place of the default weight, so this cell doesn't take an equal
        // share of the bar.
        Cell(
            if (sent) Ic.check else Ic.zap,
            if (sent) "SENT" else "WAKE",
            Seq1.Amber400.copy(alpha = 0.7f),
            Modifier.width(72.dp),
            onClick = {
                vm.wakeAll { ok ->
                    if (ok) {
                        // The result arrives in a callback, so the state write goes through the
                        // composition's scope; a failed wake leaves the cell on WAKE.
                        scope.launch {
                            sent = true
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shared icon-and-label button for the action bar; the default weight(1f) splits the width evenly
 * among cells that keep it.
 */
@Composable fun RowScope.Cell(
    icon: ImageVector?, label: String, colour: Color,
    modifier: Modifier = Modifier.weight(1f), bg: Color = Color.Transparent,
    iconContent: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    description: String = label,
    onClick: () -> Unit,
) {
    // One source drives both hover tracking and the click ripple, so both react to the same
    // pointer.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val hoverOn = hovered && enabled
    // Hover raises the icon and label alpha by 0.35, capped at 1: 0.6 becomes 0.95 and 0.85
    // becomes 1.
    val iconColour = if (hoverOn) colour.copy(alpha = (colour.alpha + 0.35f).coerceAtMost(1f)) else colour
    // The teal hover wash is drawn only when no explicit bg was given, so a cell's state colour
    // isn't replaced on hover.
    Column(
        modifier = modifier.fillMaxHeight().background(if (hoverOn && bg == Color.Transparent) Seq1.teal(0.05f) else bg)
            .hoverable(source)
            .clickable(source, ripple(), enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = description }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 16 dp box, so a custom iconContent such as the dictation dot or spinner keeps
        // the label where it sits with a plain icon.
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            if (iconContent != null) iconContent() else if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = iconColour)
        }
        Text(label, style = mono(9, tracking = Track.widest), color = iconColour)
    }
}

// Chat cell driven by a raw gesture loop on the session, keyed by its name.
@Composable
private fun RowScope.ChatHoldCell(vm: SessionsViewModel, s: SessionEntry) {
    // Has no hover, ripple or clickable; the gesture loop below is its only input handling.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .pointerInput(s.name, remember(vm, s) {
                PointerInputEventHandler {
                    awaitEachGesture {
                        awaitFirstDown()
                        // waitForUpOrCancellation returns null when the gesture is cancelled or
                        // consumed elsewhere, so chat opens only on a completed tap.
                        if (waitForUpOrCancellation() != null) vm.openChat(s.name)
                    }
                }
            })
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Ic.chat, "Open chat", Modifier.size(16.dp), tint = Seq1.teal(0.6f))
        Text("CHAT", color = Seq1.teal(0.6f), style = mono(9, tracking = Track.widest))
    }
}

@Composable
private fun RowScope.DictateCell(
    s: SessionEntry,
    dictation: Pair<String, DictatePhase>?,
    onDictate: (String) -> Unit,
) {
    // Only one dictation runs at a time, named by the pair's first value; this cell reacts to its
    // phase only when that name is this session's.
    val mine = dictation?.first == s.name
    val phase = if (mine) dictation?.second else null
    // While another session is dictating, this cell is greyed and disabled so a second recording
    // can't start.
    val otherArmed = dictation != null && !mine
    // Collected on every card, but only a recording cell passes it on to the dot.
    val level = Recorder.level.collectAsStateWithLifecycle().value
    val colour = when {
        otherArmed -> Seq1.display(0.20f)
        phase == DictatePhase.RECORDING -> Seq1.red400.copy(alpha = 0.9f)
        phase == DictatePhase.ERROR -> Seq1.red400.copy(alpha = 0.7f)
        else -> Seq1.teal(0.6f)
    }
    val background = if (phase == DictatePhase.RECORDING) Seq1.red500.copy(alpha = 0.05f) else Color.Transparent
    // Recording swaps the mic icon for the level dot and busy swaps it for a spinner; other phases
    // keep the plain mic.
    val blob: (@Composable () -> Unit)? = when (phase) {
        DictatePhase.RECORDING -> {
            { dictateDot(level) }
        }
        DictatePhase.BUSY -> {
            { CircularProgressIndicator(Modifier.size(12.dp), color = Seq1.teal(0.6f), strokeWidth = 1.5.dp) }
        }
        else -> null
    }
    // Busy disables the cell, so a tap can't interrupt transcription; a recording cell stays
    // enabled so a tap can stop it.
    val enabled = !otherArmed && phase != DictatePhase.BUSY
    val description = when (phase) {
        DictatePhase.RECORDING -> "Stop recording"
        DictatePhase.BUSY -> "Transcribing"
        else -> if (otherArmed) "Dictate (another session is recording)" else "Tap to dictate"
    }
    // Remembered on onDictate and s so the lambda passed to Cell stays the same between
    // recompositions at the same level.
    val onClick = remember(onDictate, s) {
        { onDictate(s.name) }
    }
    Cell(
        Ic.mic,
        "DICTATE",
        colour,
        bg = background,
        iconContent = blob,
        enabled = enabled,
        description = description,
        onClick = onClick,
    )
}

/** A red dot in the dictation cell, with a ring behind it that grows and fades in with the input level. */
@Composable
private fun dictateDot(level: Float) {
    // The ring is drawn first and the solid dot on top, so only the part of the ring outside the
    // dot shows.
    Box(contentAlignment = Alignment.Center) {
        // Level 0 gives scale 1 and alpha 0.25, hidden behind the dot; level 1 gives scale 2.4 and
        // alpha 0.8.
        Box(
            Modifier
                .size(12.dp)
                .scale(1f + level * 1.4f)
                .alpha(0.25f + level * 0.55f)
                .background(Seq1.red400, CircleShape),
        )
        Box(Modifier.size(12.dp).background(Seq1.red400, CircleShape))
    }
}

/**
 * MOSH-COPY cell. On click: copy the session's mosh command to the clipboard,
 * hand it to the view model and show "COPIED" briefly (check icon + teal tint).
 */
@Composable
private fun RowScope.MoshCell(vm: SessionsViewModel, s: SessionEntry) {
    // Local only: the COPIED state isn't shared with other cards and isn't kept once the card
    // leaves composition.
    var copied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val iconVector = if (copied) Ic.check else Ic.copy
    val label = if (copied) "COPIED" else "MOSH"
    val tint = if (copied) Seq1.teal else Seq1.display(0.3f)
    val bgDone = if (copied) Seq1.teal(0.1f) else Color.Transparent
    // Remembered on s, scope and vm, so the click reads the current session's command.
    val onClick: () -> Unit = remember(s, scope, vm) {
        {
            // The command is built and copied at click time, so the clipboard write happens before
            // either coroutine runs.
            val cmd = SessionRules.moshCommand(s)
            copyToClipboard(cmd)
            // Runs in its own coroutine under runCatching, so a failing record call neither blocks
            // nor cancels the COPIED feedback.
            scope.launch { runCatching { vm.recordMoshCopy(cmd) } }
            // Shows COPIED for 1500 ms, then returns to MOSH.
            scope.launch {
                copied = true
                delay(1500)
                copied = false
            }
        }
    }
    Cell(
        icon = iconVector,
        label = label,
        colour = tint,
        bg = bgDone,
        onClick = onClick,
    )
}

/**
 * CLOSE cell. A tap advances the close stage; holding the cell force-closes
 * the session and sets a short cooldown during which the following tap is swallowed.
 */
@Composable
private fun RowScope.CloseCell(vm: SessionsViewModel, s: SessionEntry, stage: CloseStage?) {
    // The stage comes from the view model; a null stage means no close in progress and shows the
    // plain CLOSE cell.
    val (label, tint, bgDone) = when (stage) {
        null -> Triple("CLOSE", Seq1.display(0.3f), Color.Transparent)
        CloseStage.ARMED -> Triple("SURE?", Seq1.red400, Seq1.red400.copy(alpha = 0.1f))
        // The tint alpha follows warmBreathe: a value of 1 gives 0.9 and a value of 0 gives 0.2.
        CloseStage.CLOSING -> Triple("CLOSING", Seq1.teal(0.7f * warmBreathe() + 0.2f), Seq1.teal(0.05f))
        CloseStage.FORCE -> Triple("KILL?", Seq1.red300, Seq1.red400.copy(alpha = 0.2f))
    }
    // resetting drives the HOLD… label for the rest of a fired hold; quietUntil, when nonzero,
    // tells the next tap to be ignored.
    var resetting by remember { mutableStateOf(false) }
    var holdFired by remember { mutableStateOf(false) }
    var quietUntil by remember { mutableStateOf(0L) }

    // The hold detector is passed in as the cell's modifier, so it sits outside the clickable that
    // Cell adds.
    val holdModifier = Modifier
        .weight(1f)
        .pointerInput(s.name) {
            // Each new gesture clears the flags first, so a swallow left from an earlier hold
            // never reaches this press.
            awaitEachGesture {
                holdFired = false
                quietUntil = 0L
                // requireUnconsumed = false lets the hold start even when the cell's clickable has
                // already consumed the down.
                val down = awaitFirstDown(requireUnconsumed = false)
                val downAt = down.uptimeMillis
                val pointerId = down.id
                var fired = false
                while (true) {
                    // The Final pass sees each event after the clickable has handled it, so the
                    // hold never blocks the clickable's own tap tracking.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // Ends the gesture if this pointer vanishes from the event, as well as on
                    // release below.
                    val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                    if (!change.pressed) break
                    val elapsed = change.uptimeMillis - downAt
                    if (fired) {
                        change.consume()
                    } else if (elapsed >= 500L) {
                        // fired keeps the force close to one per press; later events are only
                        // consumed.
                        fired = true
                        holdFired = true
                        // Sets quietUntil to a nonzero value; the click handler checks only
                        // whether it is nonzero, not the time.
                        quietUntil = change.uptimeMillis + 600L
                        change.consume()
                        resetting = true
                        // runCatching keeps a failing force close from ending the gesture loop, so
                        // resetting is still cleared on release.
                        runCatching { vm.forceClose(s) }
                    }
                }
                // Reached on release or when the pointer is lost, which puts the label and colour
                // back to the stage's own.
                resetting = false
            }
        }
    // Reads quietUntil through its state delegate, so remembering on vm and s alone still sees the
    // latest value.
    val onClick = remember(vm, s) {
        {
            // A tap that comes after a hold only clears the flag; the close stage isn't advanced.
            if (quietUntil > 0L) {
                quietUntil = 0L
            } else {
                vm.recordCloseTap(s)
            }
        }
    }
    // While a hold has fired, its amber HOLD… label overrides whatever the close stage shows.
    Cell(
        modifier = holdModifier,
        icon = Ic.x,
        label = if (resetting) "HOLD…" else label,
        colour = if (resetting) Seq1.amber400 else tint,
        bg = bgDone,
        onClick = onClick,
    )
}

// ─── Helpers ────────────────────────────────────────────────────────────────

fun copyToClipboard(text: String) {
    // Passes straight to the platform host, so clipboard behaviour depends on the platform.
    Platform.host.copyToClipboard(text)
}

// The card for one session. A click selects it; with the pane modifier picked
// on a wide layout it toggles the session's pane instead.
private fun onCardClick(
    vm: SessionsViewModel,
    s: SessionEntry,
    pickModifier: Boolean,
    pickTerminal: Boolean,
) {
    // Every card click counts as user activity, whatever it ends up doing.
    vm.userActivity()
    // Shift alone does nothing special: without Ctrl or Meta, or on a narrow layout, the click
    // just selects the session.
    if (pickModifier && ActiveRegion.wide) vm.togglePane(s.name, pickTerminal)
    else vm.select(s.name)
}
