package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

// Shared building blocks for the recovery screens.

/** The card shape: 12dp corners. */
val RecoverCardShape = RoundedCornerShape(12.dp)

/** The button shape: 8dp corners. */
val RecoverButtonShape = RoundedCornerShape(8.dp)

/** The height of recovery buttons and the minimum height of action rows. */
val RecoverButtonHeight = 40.dp

/**
 * The header every recovery step shares: a back icon, the title (one line,
 * ellipsized) and optional `trailing` content, with a 1dp hairline below.
 */
@Composable
fun RecoverHeader(
    title: String,
    backLabel: String,
    backTag: String,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding sits before background, so the stone fill starts below the status bar
    // inset and does not cover it.
    Column(modifier = Modifier.statusBarsPadding().fillMaxWidth().background(Seq1.stone900)) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 6.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The size comes before clickable and the padding after it, so the touch target is the
            // full 40dp while the icon draws in the inner 16dp (40 minus 2 × 12).
            Icon(
                Ic.left, contentDescription = backLabel,
                modifier = Modifier.size(40.dp).clickable { onBack() }.padding(12.dp).testTag(backTag),
                tint = Seq1.display(0.5f),
            )
            Text(
                title,
                modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = mono(12, tracking = Track.widest), color = Seq1.display(0.8f),
            )
            // The default trailing content is empty, so this row then adds no width.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = trailing,
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.08f)))
    }
}

/**
 * A card with a teal mono title, an optional `chip` after the title, then the
 * card's content. The [tag] is the card's test tag.
 */
@Composable
fun RecoverCard(
    title: String,
    tag: String,
    modifier: Modifier = Modifier,
    chip: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Seq1.display(0.03f), RecoverCardShape)
            .border(1.dp, Seq1.display(0.1f), RecoverCardShape)
            .padding(16.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = mono(11, FontWeight.Bold, Track.widest), color = Seq1.teal,
            )
            // With no chip, the weighted title takes the whole row.
            chip?.invoke()
        }
        content()
    }
}

/**
 * A decision row: the text (weight 1, end padding) followed by a button. The row's
 * minimum height is [RecoverButtonHeight].
 */
@Composable
fun RecoverActionRow(
    modifier: Modifier = Modifier,
    text: @Composable RowScope.() -> Unit,
    button: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = RecoverButtonHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row takes weight 1, so the button keeps its own width and the text gets
        // what is left, less the 12dp gap.
        Row(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            text()
        }
        button()
    }
}

/**
 * A bordered recovery button coloured by [tone]. While disabled it ignores clicks
 * and its state description reads "unavailable".
 */
@Composable
fun RecoverButton(
    label: String,
    tag: String,
    tone: Tone = Tone.Main,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The click lambda reads these holders at click time, so a click after a recomposition always
    // sees the latest enabled flag and handler.
    val nowEnabled by rememberUpdatedState(enabled)
    val nowOnClick by rememberUpdatedState(onClick)
    // The first value is the text and border colour, the second the fill. Disabled is checked
    // first, so it overrides every tone, and any tone other than Main or Danger gets the neutral
    // look.
    val content = when {
        !enabled -> Seq1.display(0.3f) to Color.Transparent
        tone == Tone.Main -> Seq1.teal to Seq1.teal.copy(alpha = 0.10f)
        tone == Tone.Danger -> Seq1.amber300 to Seq1.amber400.copy(alpha = 0.14f)
        else -> Seq1.display(0.7f) to Color.Transparent
    }
    // The clickable stays attached even while disabled and only the guarded lambda skips the call,
    // so the button stays focusable and can report "unavailable". Padding comes last, so the 16dp
    // sides sit inside the click area.
    Box(
        modifier = Modifier
            .testTag(tag)
            .background(content.second, RecoverButtonShape)
            .border(1.dp, content.first.copy(alpha = if (enabled) 0.6f else 0.25f), RecoverButtonShape)
            .clickable(onClickLabel = label.lowercase(), role = Role.Button) { if (nowEnabled) nowOnClick() }
            .semantics { stateDescription = if (enabled) "" else "unavailable" }
            .height(RecoverButtonHeight)
            .widthIn(min = 92.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            maxLines = 1,
            style = mono(10, FontWeight.Bold, Track.widest), color = content.first,
        )
    }
}

/**
 * A quiet text link. The [onClick] sits on the label, so the click area is the
 * text itself.
 */
@Composable
fun RecoverLink(label: String, tag: String, onClick: () -> Unit) {
    // The padding follows clickable, so the 6dp above and below the label is clickable as well.
    Text(
        label,
        modifier = Modifier
            .clickable(onClickLabel = label.lowercase(), role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp)
            .testTag(tag),
        style = mono(10, FontWeight.Bold, Track.widest), color = Seq1.display(0.5f),
    )
}

/**
 * A status area at least 30dp tall that shows one status line (up to two lines,
 * ellipsized).
 */
@Composable
fun StatusSlot(line: String, tag: String, color: Color = Seq1.display(0.5f)) {
    // The 30dp minimum keeps the slot's height when the line is empty or short, so content below
    // does not shift as the status changes.
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp), contentAlignment = Alignment.TopStart) {
        Text(line, modifier = Modifier.testTag(tag), maxLines = 2, overflow = TextOverflow.Ellipsis, style = mono(11), color = color)
    }
}

/**
 * An amber "PREVIEW" chip in a thin amber frame, tagged [tag]; [warning] is its
 * content description.
 */
@Composable
fun PreviewChip(tag: String, warning: String) {
    Text(
        "PREVIEW",
        modifier = Modifier
            .border(1.dp, Seq1.amber400.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp)
            .testTag(tag)
            .semantics { contentDescription = warning },
        style = mono(9, FontWeight.Bold, Track.widest), color = Seq1.amber300,
    )
}

/**
 * A 6dp dot followed by a mono 9 bold state word, both in [colour].
 */
@Composable
fun StateDot(word: String, colour: Color, modifier: Modifier = Modifier) {
    // With the 84dp minimum and End arrangement, short words right-align, so dots in a column of
    // rows line up at the same edge.
    Row(
        modifier = modifier.widthIn(min = 84.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3dp corner radius on a 6dp box makes a full circle.
        Box(Modifier.size(6.dp).background(colour, RoundedCornerShape(3.dp)))
        Spacer(Modifier.width(6.dp))
        Text(
            word,
            maxLines = 1,
            style = mono(9, FontWeight.Bold, Track.widest), color = colour,
        )
    }
}

/**
 * A static 3dp progress bar; [fraction] is clamped to 0..1.
 */
@Composable
fun RecoverProgress(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(Seq1.display(0.1f), RoundedCornerShape(2.dp)),
    ) {
        // The fill width is a share of the track. For example, 0.25 fills a quarter, and 1.4 is
        // clamped to 1 for a full bar.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(3.dp)
                .background(Seq1.teal, RoundedCornerShape(2.dp)),
        )
    }
}
