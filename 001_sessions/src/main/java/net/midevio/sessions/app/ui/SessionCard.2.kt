/*
 * Renders the parts of a session card: a title that can be edited in place, a detail block, and a
 * graphite inner tile that animates in and out. The title switches between plain text and a text
 * field. Edits are trimmed and passed to the view model's rename, and a blank result becomes null.
 * The detail block gets the cached step state, estimated total and percent from SessionRules, and
 * uses them to choose its kind and state labels. A fixture HoldCard for debugging is also
 * declared.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

/**
 * Grey for the uppercased id breadcrumb in the detail block.
 */
private val CARD_ID_COLOUR = Color(0xFF999999)
private val CARD_SPINNER_COLOUR = Color(0xFF999999)

/**
 * Shows the session title and turns it into a single-line editor when tapped. Pressing Done
 * commits the edit. Losing focus after having had it also commits. Escape consumes the key and
 * closes the editor without calling rename itself.
 */
@Composable
private fun CardTitle(vm: SessionsViewModel, s: SessionEntry, label: String?) {
    val display = SessionRules.title(s, label)
    // Sessions whose names start with either prefix get no click handler, so their title cannot
    // enter edit mode.
    val spinning = s.name.startsWith("heal-") || s.name.startsWith("pasn-")
    // Keyed on the session name, so a different session shown in this slot starts out not editing.
    var editing by remember(s.name) { mutableStateOf(false) }
    if (editing) {
        // Starts from the custom label, or from the raw name when there is none. This state leaves
        // composition when editing ends, so each new edit starts fresh.
        var text by remember { mutableStateOf(label ?: s.name) }
        val focus = remember { FocusRequester() }
        // onFocusChanged also fires once with the field's initial unfocused state. Without this
        // flag, that first call would commit and close the editor at once.
        var hadFocus by remember { mutableStateOf(false) }
        val style = mono(12, FontWeight.Bold, Track.wide).copy(color = Seq1.display)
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
                vm.rename(s.name, next.ifEmpty { null })
            }),
            modifier = Modifier.tracksTextFocus().fillMaxWidth().focusRequester(focus).onFocusChanged { f ->
                if (f.isFocused) hadFocus = true
                else if (hadFocus) { editing = false; vm.rename(s.name, text.trim().ifEmpty { null }) }
            }.onPreviewKeyEvent { ev ->
                if (ev.key == Key.Escape) { editing = false; true } else false
            }
        )
        // Runs once each time edit mode is entered, after the field exists. The focus it requests
        // sets hadFocus, which arms the commit-on-blur path.
        LaunchedEffect(Unit) { focus.requestFocus() }
    } else {
        // The display text comes from SessionRules.title, which is given both the session and the
        // optional label.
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

/** The card info layer: id breadcrumb plus the kind/state type line. */
@Composable
private fun CardDetail(s: SessionEntry, cached: List<Step>?) {
    val isSubagent = (s.isSubagent || s.isWrapped) && s.name.startsWith("agent-")
    // The step cache counts only if SessionRules accepts it for this name and last-active time.
    // The percent stays 0 unless that check passes and the cache is non-null.
    val ok = SessionRules.hasStepCache(s.name, s.lastActive, cached)
    val total = SessionRules.estimatedTotal(s.name, s.lastActive, cached, s.size)
    val pct = if (ok && cached != null) SessionRules.progressPct(cached, total) else 0
    // The kind depends on whether the cache is valid, not only on the subagent and wrapped flags.
    val kind = SessionRules.kindLabel(s.isSubagent, s.isWrapped, ok)

    Column(verticalArrangement = Arrangement.spacedBy(Seq1.stackS)) {
        Text(s.idBreadcrumb.uppercase(), style = MaterialTheme.typography.monoSm.copy(letterSpacing = Track.XS.sp), color = CARD_ID_COLOUR)
        // type line: structural COLORED DENSE medium; headline in RULE_COLOUR, state suffix inherits
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = RULE_COLOUR)) {
                    // Each kind maps to a fixed three-letter code shown in the rule colour.
                    append(when (kind) { SessionRules.Kind.SUB -> "SUB"; SessionRules.Kind.WRAP -> "WRA"; SessionRules.Kind.NORMAL -> "SES" })
                }
                append("  ·  ")
                // The state word uses the session tone colour, the same colour the whole line is
                // styled with. Only the kind code overrides it.
                withStyle(SpanStyle(color = Color(sessionToneRole(s)))) {
                    // Order matters. A valid cache at or above HEAL_COMPLETE_PCT shows COMPLETED
                    // even for a subagent. Without a valid cache, the subagent flag is checked
                    // before the wrapped flag, so a session with both shows AWAITING PARENT.
                    append(when {
                        ok && pct >= SessionRules.HEAL_COMPLETE_PCT -> "COMPLETED"
                        ok -> "STEPS"
                        s.isSubagent -> "AWAITING PARENT"
                        s.isWrapped -> "WRAPPED"
                        else -> "LISTENING"
                    })
                }
            },
            style = TypeRole.DenseMedium.style(), color = Color(sessionToneRole(s))
        )
    }
}

/**
 * Graphite inner tile drawn under a tinted session-state container. It fades in and
 * out with [tinted]; with [animateSize] it also expands/shrinks vertically.
 */
@Composable
private fun AreaCardBody(
    tinted: Boolean,
    modifier: Modifier = Modifier,
    animateSize: Boolean = false,
    content: @Composable () -> Unit,
) {
    // With animateSize, a 150 ms vertical expand or shrink runs alongside the fade. During the
    // exit animation the content is still drawn while tinted is already false, so the border falls
    // back to areaCardStroke as the tile fades out.
    AnimatedVisibility(
        visible = tinted,
        modifier = modifier,
        enter = fadeIn() + (if (animateSize) expandVertically(tween(150)) else EnterTransition.None),
        exit = fadeOut() + (if (animateSize) shrinkVertically(tween(150)) else ExitTransition.None),
    ) {
        // Body fills the shell bounds; the shell owns placement and sizing.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = Seq1.RectangularShape,
            color = Seq1.graphiteAt(Seq1.cardAreaAlpha),
            // The stroke matches the panel the card is laid over.
            border = BorderStroke(
                Seq1.hairlineWidth,
                if (tinted && !isTinAesthetic()) Seq1.stageTintFloorStep else Seq1.areaCardStroke,
            ),
        ) {
            // Composed only while the tile is visible or still animating out.
            content()
        }
    }
}

/** Bold while the card's tone is green. */
private val HoldCard.bold: Boolean
    get() = tone == Tone.GREEN
/** Debug fixture card with two pipeline runs. */
internal val FixtureHoldCard = HoldCard(
    ended = true,
    stepsUntilAverage = 0,
    label = "STEP",
    runs = listOf(
        GaugeRun(kind = RunKind.PIPELINE, fromPct = 30, toPct = 55),
        GaugeRun(kind = RunKind.PIPELINE, fromPct = 60, toPct = 85),
    ),
)
// The fixture's readout step.
private const val FIXTURE_DEPTH = 3
