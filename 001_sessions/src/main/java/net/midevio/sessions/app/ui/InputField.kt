package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.app.KeyboardPresence
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

private val ControlSize = 36.dp
private val ControlIcon = 18.dp
private val ComposerShape = RoundedCornerShape(22.dp)

/** Toggle recording on/off (the mic tap action). */
fun toggleComposerMic(session: String) {
    val a = Recorder.active.value
    // Stops only when the active recording is a draft for this same session. Any other state,
    // including a recording for another target, goes to Recorder.start.
    if (a?.purpose == Purpose.DRAFT && a.target == session) Recorder.stop()
    else Recorder.start(Purpose.DRAFT, session)
}

/** Starts a draft recording unless one is already running; returns whether it started. */
fun startComposerMic(session: String): Boolean {
    // Any active recording blocks the start, whatever its purpose or target.
    if (Recorder.active.value != null) return false
    Recorder.start(Purpose.DRAFT, session)
    return true
}

/**
 * The draft composer — one box with the attach, camera, mic and send buttons
 * inside it. Enter sends, image paste and the pane arrows are handled in the
 * field's preview key handler. [attach], when supplied, adds a paperclip button
 * (and a camera button when it offers one); a pending [hasAttachment] lets you
 * send with no words.
 */
@Composable
fun InputField(
    session: String,
    text: String,
    onText: (String) -> Unit,
    palette: InputPalette,
    showMic: Boolean,
    send: () -> Unit,
    region: Region,
    attach: ComposerAttach? = null,
    hasAttachment: Boolean = false,
    sendButton: Boolean = false,
    embedded: Boolean = false,
    placeholder: String? = "send message…",
) {
    val active by Recorder.active.collectAsStateWithLifecycle()
    // rememberUpdatedState keeps the remembered SendOnEnter calling the newest send lambda, not
    // the one captured on first composition.
    val latestSend by rememberUpdatedState(send)
    // Remembered without keys, so one filter instance survives recompositions; only latestSend
    // changes underneath it.
    val enter = remember { SendOnEnter { latestSend() } }
    val transcribingSet by VoiceActions.transcribing.collectAsStateWithLifecycle()
    val dictation by VoiceActions.dictation.collectAsStateWithLifecycle()
    // Either signal counts as transcribing: the session in the transcribing set, or a dictation
    // pair of (this session, BUSY).
    val transcribingHere = session in transcribingSet || dictation == session to DictatePhase.BUSY
    val recordingHere = active?.purpose == Purpose.DRAFT && active?.target == session

    // Focus target for the auto-focus and the pane hand-offs below.
    val focus = remember { FocusRequester() }
    // A lambda, not a value, so each call reads Shortcuts.selected at that moment. No selection
    // counts as focused, and a "term:" prefix on the session is stripped before comparing.
    val isFocusedPane = remember(session) {
        {
            val selected = Shortcuts.selected.value
            selected == null || selected == session.removePrefix("term:")
        }
    }

    // Auto-focus on first appearance when the keyboard is present, this
    // region is active and this pane is the selected one. Runs only on first
    // composition. PaneFocus.requests then refocuses on a hand-off event.
    LaunchedEffect(Unit) {
        if (KeyboardPresence.present.value && ActiveRegion.wide && ActiveRegion.region.value == region && isFocusedPane()) {
            // requestFocus can throw when the requester is not attached yet; such a failure is
            // ignored instead of crashing.
            runCatching { focus.requestFocus() }
        }
    }
    // Keyed on region and session, so the collector restarts with the new region or the new
    // session's focus check when either changes.
    LaunchedEffect(region, session) {
        PaneFocus.requests.collect { target -> if (isFocusedPane() && target == region) runCatching { focus.requestFocus() } }
    }

    // Embedded composers skip the navigation-bar and outer padding. Otherwise the end padding also
    // clears LocalFabInset.
    val pad = if (embedded) Modifier else Modifier
        .navigationBarsPadding()
        .padding(start = 8.dp, top = 6.dp, end = 8.dp + LocalFabInset.current, bottom = 6.dp)
    Row(
        // A single bordered box; the controls are buttons inside it. Recording
        // tints the whole box red.
        Modifier
            .fillMaxWidth()
            .then(pad)
            .background(if (recordingHere) Seq1.red500.copy(alpha = 0.06f) else Color.Transparent, ComposerShape)
            .border(1.dp, if (recordingHere) Seq1.red400.copy(alpha = 0.4f) else palette.line, ComposerShape),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(Modifier.weight(1f)) {
            ForceImeAction(ImeAction.Send) {
                val style = mono(10).copy(color = palette.text, lineHeight = 14.sp)
                val keyboard = KeyboardOptions(imeAction = ImeAction.Send)
                val onSend = KeyboardActions(onSend = { send() })
                // pasteImage gets the key first; paneKey runs only when the paste did not consume
                // it. Returning true keeps the event from the field.
                val keyHandler = Modifier.tracksTextFocus().focusRequester(focus).fillMaxWidth().onPreviewKeyEvent { e ->
                    pasteImage(e, attach) || paneKey(e, text, region)
                }
                BasicTextField(text, { value: String ->
                    val next = enter.filter(text, value)
                    if (next != null) onText(next)
                }, keyHandler, singleLine = false, maxLines = 6, textStyle = style, keyboardOptions = keyboard, keyboardActions = onSend, cursorBrush = SolidColor(palette.cursor), decorationBox = { inner ->
                    // recording / transcribing show in the placeholder slot; otherwise the caller's placeholder.
                    Box(Modifier.heightIn(min = ControlSize).padding(start = 14.dp, end = if (showMic) 2.dp else 14.dp, top = 8.dp, bottom = 10.dp), contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the text is empty. inner() is drawn
                        // after it, so the field sits on top.
                        if (text.isEmpty()) Text(
                            when { recordingHere -> "recording…"; transcribingHere -> "transcribing…"; else -> placeholder.orEmpty() },
                            color = palette.placeholder, style = mono(10),
                        )
                        inner()
                    }
                })
            }
        }
        // attach
        if (attach != null) Box(Modifier.size(ControlSize).clickable(enabled = !attach.busy, onClickLabel = "Attach file", role = Role.Button, onClick = { attach.open() }), contentAlignment = Alignment.Center) {
            if (attach.busy) Box(Modifier.size(9.dp).alpha(pulseAlpha(1000, 0.4f)).background(palette.mic, CircleShape))
            else Icon(Ic.attach, "Attach file", Modifier.size(ControlIcon), palette.mic)
        }
        if (attach?.camera != null) {
            Box(Modifier.size(ControlSize).clickable(enabled = !attach.busy, onClickLabel = "Take photo", role = Role.Button, onClick = { attach.camera() }), contentAlignment = Alignment.Center) {
                Icon(Ic.camera, "Take photo", Modifier.size(ControlIcon), palette.mic)
            }
        }

        // actions
        val canSend = sendButton && (text.isNotBlank() || hasAttachment) && !(attach?.busy ?: false)
        if (showMic) Box(Modifier.size(ControlSize).clickable(
            onClickLabel = if (recordingHere) "Stop recording" else "Tap to record",
            role = Role.Button,
            onClick = { toggleComposerMic(session) },
        ), contentAlignment = Alignment.Center) {
            when {
                recordingHere -> RecordingDot(Recorder.level.collectAsLevel())
                transcribingHere -> CircularProgressIndicator(modifier = Modifier.size(16.dp), color = palette.mic, strokeWidth = 1.5.dp)
                else -> Icon(Ic.mic, "Tap to record", Modifier.size(ControlIcon), palette.mic)
            }
        }
        // Enter and exit expand and shrink from the End edge and scale from 0.4, so the button
        // grows out of the right side.
        AnimatedVisibility(
            visible = canSend,
            enter = expandHorizontally(spring(dampingRatio = 0.72f, stiffness = 520f), Alignment.End) + fadeIn(tween(120)) + scaleIn(spring(dampingRatio = 0.60f, stiffness = 520f), 0.4f),
            exit = shrinkHorizontally(spring(dampingRatio = 0.90f, stiffness = 600f), Alignment.End) + fadeOut(tween(90)) + scaleOut(tween(110), 0.4f),
        ) {
            Box(Modifier.size(ControlSize).clickable(role = Role.Button, onClickLabel = "Send") { send() }, contentAlignment = Alignment.Center) {
                Box(Modifier.size(30.dp).background(palette.cursor, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(Ic.send, "Send", Modifier.size(ControlIcon), Color.Black.copy(alpha = 0.85f))
                }
            }
        }
    }
}

/** A swelling dot that breathes with the live input level. */
@Composable
private fun RecordingDot(level: Float) {
    val swell by animateFloatAsState(level, tween(75), label = "micSwell")
    Box(contentAlignment = Alignment.Center) {
        // Halo: swell 0 gives scale 1 and alpha 0.18; swell 1 gives scale 2.1 and alpha 0.68.
        // Core: 0.8 up to 0.92 over the same range.
        Box(Modifier.size(16.dp).scale(1f + swell * 1.1f).alpha(0.18f + swell * 0.5f).background(Seq1.red400, CircleShape))
        Box(Modifier.size(16.dp).scale(0.8f + swell * 0.12f).background(Seq1.red400, CircleShape))
    }
}

/** ⌘V / Ctrl+V an image from the clipboard into the composer. Plain text is left for the field. */
internal fun pasteImage(e: KeyEvent, attach: ComposerAttach?): Boolean {
    if (attach == null || e.type != KeyEventType.KeyDown) return false
    if (e.key != Key.V || !(e.isMetaPressed || e.isCtrlPressed)) return false
    // With no image on the clipboard this returns false, so the field does its own text paste.
    val file = Platform.host.clipboardImage() ?: return false
    attach.upload(listOf(file))
    return true
}

/**
 * Hardware key-down handling for the draft box: Ctrl/Meta+Up/Down extends the
 * panes (Shift is passed along) unless the draft spans several lines; plain
 * arrows go through [boxArrow].
 */
internal fun paneKey(e: KeyEvent, text: String, region: Region): Boolean {
    // Only hardware key-downs are handled; anything else reaches the field untouched.
    if (e.type != KeyEventType.KeyDown || !e.isHardwareKey) return false
    // alt+arrow is left to the text field
    if (e.isAltPressed) return false
    if (e.isCtrlPressed || e.isMetaPressed) {
        // Up maps to -1 and Down to 1. Any other key with Ctrl/Meta falls through to the field.
        val dir = when (e.key) { Key.DirectionUp -> -1; Key.DirectionDown -> 1; else -> return false }
        // In a multi-line draft, Ctrl/Meta+Up/Down is left to the field for caret movement.
        if (text.contains('\n')) return false
        Shortcuts.emit(Shortcut.ExtendPanes(dir, e.isShiftPressed)); return true
    }
    // shift+arrow isn't a plain box arrow
    if (e.isShiftPressed) return false
    val w = boxArrow(e.key, text, region) ?: return false
    Shortcuts.emit(w)
    return true
}

/**
 * Maps a plain arrow in the draft box to a pane shortcut:
 *  - ←/→ only while the draft is empty
 *  - ↑/↓ only for a single-line draft; in the chat region ↑ goes to the
 *    messages and ↓ is not mapped
 */
fun boxArrow(k: Key, text: String, region: Region): Shortcut? {
    val chat = region == Region.CHAT
    return when (k) {
        // Left and right leave the pane only when the draft is empty, so they still move the caret
        // within any text.
        Key.DirectionLeft  -> if (text.isEmpty()) Shortcut.PaneLeft else null
        Key.DirectionRight -> if (text.isEmpty()) Shortcut.PaneRight else null
        // In the chat region Up goes to the messages; elsewhere it is the generic Up. A multi-line
        // draft keeps Up for the caret.
        Key.DirectionUp    -> if (!text.contains('\n')) if (chat) Shortcut.ToMessages else Shortcut.Up else null
        Key.DirectionDown  -> if (!text.contains('\n') && !chat) Shortcut.Down else null
        else -> null
    }
}
